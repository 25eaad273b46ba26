/*
 * Shows a cashier screen with the order amount, two balances, up to four payment methods and a
 * 30-minute countdown, and passes the chosen method to a listener. launch stores the listener in
 * static fields keyed by a rising session number and puts that number in the intent. The activity
 * talks to the listener only while its session is still the pending one, so a newer launch
 * silences older screens. Submitting disables the UI and calls onPaymentSelected. The caller then
 * ends the screen with finishPayment or finishPaymentWithError. Back, the back button, timeout or
 * no usable methods call cancelPayment instead. The terminal flag lets only the first of these
 * endings run.
 */
package com.weldatra.platform.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldatra.platform.R;
import com.weldatra.sdk.cp.Payinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class MchPayActivity extends Activity {

    /**
     * onPaymentSelected receives this activity so the caller can close it with finishPayment or
     * finishPaymentWithError once the order is handled.
     */
    public interface PaymentSelectionListener {
        void onPaymentSelected(MchPayActivity activity, String payType);
        void onPaymentCancelled();
    }

    private static final String EXTRA_METHODS = "mch_payment_methods";
    private static final String EXTRA_SESSION = "mch_payment_session";
    private static final String EXTRA_PAYINFO = "mch_payinfo";
    private static final String EXTRA_PLATFORM_BALANCE = "mch_platform_balance";
    private static final String EXTRA_BIND_BALANCE = "mch_bind_balance";
    /**
     * The first session is 1. A pendingSession of 0 means no session is pending, and an activity
     * missing the extra gets -1, which matches none.
     */
    private static final AtomicLong SESSION_SEQUENCE = new AtomicLong();
    private static final Object SESSION_LOCK = new Object();
    /**
     * pendingListener and pendingSession are always read and written together under SESSION_LOCK.
     */
    private static PaymentSelectionListener pendingListener;
    private static long pendingSession;

    /**
     * These four arrays run in parallel by slot index, and methods.get(i) fills slot i. Only the
     * first four accepted methods get a slot.
     */
    private final int[] slotIds = {R.id.layout_al, R.id.layout_wx, R.id.layout_ptb, R.id.layout_bind_ptb};
    private final int[] iconIds = {R.id.btn_al_pay, R.id.btn_wx_pay, R.id.btn_ptb_pay, R.id.btn_bind_ptb_pay};
    private final int[] labelIds = {R.id.txt_alipy_pay, R.id.txt_wx_pay, R.id.txt_ptb_pay, R.id.txt_bind_ptb_pay};
    private final int[] recommendIds = {R.id.mch_img_recommend_zfb, R.id.mch_img_recommend_wx, R.id.mch_img_recommend_ptb, R.id.mch_img_recommend_bind};
    private final List<String> methods = new ArrayList<>();
    /**
     * Stays -1 until bindPaymentOptions selects slot 0.
     */
    private int selectedIndex = -1;
    private long session;
    private boolean terminal;
    private boolean processing;
    private TextView payButton;
    private CountDownTimer countDownTimer;

    public static void launch(Activity source, Payinfo payinfo, List<String> methods,
                              double platformBalance, double bindBalance, PaymentSelectionListener listener) {
        // Bad arguments are reported as a cancellation right away, and no screen is opened.
        if (source == null || payinfo == null || methods == null || methods.isEmpty() || listener == null) {
            if (listener != null) listener.onPaymentCancelled();
            return;
        }
        // Taking a new number replaces any earlier pending session. An older screen still open
        // then finds listener() returning null.
        long session = SESSION_SEQUENCE.incrementAndGet();
        synchronized (SESSION_LOCK) {
            pendingSession = session;
            pendingListener = listener;
        }
        Intent intent = new Intent(source, MchPayActivity.class);
        intent.putExtra(EXTRA_PAYINFO, payinfo);
        // The list is copied into an ArrayList because the intent extra requires that type.
        intent.putStringArrayListExtra(EXTRA_METHODS, new ArrayList<>(methods));
        intent.putExtra(EXTRA_SESSION, session);
        intent.putExtra(EXTRA_PLATFORM_BALANCE, platformBalance);
        intent.putExtra(EXTRA_BIND_BALANCE, bindBalance);
        source.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.view.Window paymentWindow = getWindow();
        paymentWindow.setStatusBarColor(android.graphics.Color.rgb(33, 177, 235));
        paymentWindow.setNavigationBarColor(android.graphics.Color.WHITE);
        setContentView(R.layout.mch_act_pay);
        session = getIntent().getLongExtra(EXTRA_SESSION, -1L);
        Payinfo payinfo = getIntent().getParcelableExtra(EXTRA_PAYINFO);
        ArrayList<String> returnedMethods = getIntent().getStringArrayListExtra(EXTRA_METHODS);
        // A null listener means another launch took over or the session was already cleared. The
        // screen closes without notifying anyone, and terminal makes later cancel or finish calls
        // no-ops.
        if (payinfo == null || returnedMethods == null || returnedMethods.isEmpty() || listener() == null) {
            Toast.makeText(this, "支付会话已失效，请重新发起支付", Toast.LENGTH_SHORT).show();
            terminal = true;
            finish();
            return;
        }
        // Keeps only supported values, drops repeats and keeps the server's order. For example,
        // wechat_app, foo, wechat_app, alipay_h5 becomes wechat_app, alipay_h5.
        for (String method : returnedMethods) {
            if (isSupported(method) && !methods.contains(method)) methods.add(method);
        }
        // If no method is usable, the payment is cancelled so the listener still hears about it.
        if (methods.isEmpty()) {
            Toast.makeText(this, "后台未启用可用支付方式", Toast.LENGTH_SHORT).show();
            cancelPayment();
            return;
        }

        bindOrderInfo(payinfo);
        bindPaymentOptions();
        bindActions();
        startPaymentTimer();
    }

    private void bindOrderInfo(Payinfo payinfo) {
        String productName = TextUtils.isEmpty(payinfo.getProductName()) ? "游戏商品" : payinfo.getProductName();
        // The amount is shown with two decimals, so 6 becomes "6.00".
        String amount = String.format(java.util.Locale.CHINA, "%.2f", payinfo.getAmount());
        ((TextView) findViewById(R.id.tv_real_price)).setText(amount);
        ((TextView) findViewById(R.id.tv_wupin_name)).setText(String.format(java.util.Locale.CHINA, "%s（价格：%s元）", productName, amount));
        ((TextView) findViewById(R.id.tv_mch_pice)).setText(amount + "元");
        findViewById(R.id.layout_coupon).setVisibility(View.GONE);
        // NaN is the default when an extra is missing, and formatBalance shows it, like a NaN
        // passed in by the caller, as "--".
        double platformBalance = getIntent().getDoubleExtra(EXTRA_PLATFORM_BALANCE, Double.NaN);
        double bindBalance = getIntent().getDoubleExtra(EXTRA_BIND_BALANCE, Double.NaN);
        TextView platformBalanceText = findViewById(R.id.txt_mch_ptb_balance);
        TextView bindBalanceText = findViewById(R.id.txt_mch_bb_balance);
        platformBalanceText.setText(formatBalance(platformBalance));
        bindBalanceText.setText(formatBalance(bindBalance));
        ((View) platformBalanceText.getParent()).setVisibility(View.VISIBLE);
        ((View) bindBalanceText.getParent()).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_mch_remark).setVisibility(View.GONE);
        findViewById(R.id.btn_saoma_pay).setVisibility(View.GONE);
    }

    private String formatBalance(double balance) {
        return Double.isNaN(balance) ? "--" : String.format(java.util.Locale.CHINA, "%.2f", balance);
    }

    private void bindPaymentOptions() {
        // The per-provider counts decide whether labels need the (APP) or (H5) suffix.
        int alipayCount = countProvider("alipay_");
        int wechatCount = countProvider("wechat_");
        for (int i = 0; i < slotIds.length; i++) {
            View slot = findViewById(slotIds[i]);
            // Unused slots hide their parent row, not just the slot itself.
            View row = (View) slot.getParent();
            ImageView recommend = findViewById(recommendIds[i]);
            if (i >= methods.size()) {
                row.setVisibility(View.GONE);
                continue;
            }
            String method = methods.get(i);
            row.setVisibility(View.VISIBLE);
            ImageView icon = findViewById(iconIds[i]);
            TextView label = findViewById(labelIds[i]);
            // The icon is chosen by prefix, and anything that is neither alipay_ nor wechat_
            // (platform_coin) gets the platform icon.
            icon.setBackgroundResource(method.startsWith("alipay_") ? R.drawable.mch_icon_alipay : method.startsWith("wechat_") ? R.drawable.mch_icon_wechat : R.drawable.mch_icon_platform);
            label.setText(paymentLabel(method, alipayCount, wechatCount));
            // The recommend badge appears only on the first method, which is also the one
            // preselected below.
            recommend.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            final int index = i;
            slot.setOnClickListener(v -> selectPayment(index));
        }
        selectPayment(0);
    }

    private void bindActions() {
        findViewById(R.id.btn_mch_back).setOnClickListener(v -> cancelPayment());
        payButton = findViewById(R.id.btn_mch_pay);
        payButton.setOnClickListener(v -> submitPayment());
    }

    private void selectPayment(int index) {
        // Ignored while an order is being placed or when the index has no method.
        if (processing || index < 0 || index >= methods.size()) return;
        selectedIndex = index;
        for (int i = 0; i < slotIds.length; i++) {
            boolean selected = i == index;
            findViewById(slotIds[i]).setSelected(selected);
            TextView label = findViewById(labelIds[i]);
            label.setTextColor(android.graphics.Color.parseColor(selected ? "#333333" : "#999999"));
        }
    }

    /**
     * The listener is looked up again here because a newer launch may have replaced it since
     * onCreate. If onPaymentSelected throws, the UI is re-enabled so the user can retry. If it
     * returns normally, processing stays on until the caller ends the screen.
     */
    private void submitPayment() {
        if (processing) return;
        if (selectedIndex < 0 || selectedIndex >= methods.size()) {
            Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
            return;
        }
        PaymentSelectionListener listener = listener();
        if (listener == null) {
            Toast.makeText(this, "支付会话已失效，请重新发起支付", Toast.LENGTH_SHORT).show();
            terminal = true;
            finish();
            return;
        }
        setProcessing(true);
        try {
            listener.onPaymentSelected(this, methods.get(selectedIndex));
        } catch (Exception e) {
            setProcessing(false);
            Toast.makeText(this, "支付启动失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void setProcessing(boolean active) {
        processing = active;
        if (payButton != null) {
            payButton.setEnabled(!active);
            payButton.setText(active ? "正在下单..." : "确认支付");
        }
        // Slots are disabled as well, and selectPayment also checks processing, so the choice
        // cannot change during an order.
        for (int id : slotIds) findViewById(id).setEnabled(!active);
    }

    private void startPaymentTimer() {
        TextView timer = findViewById(R.id.txt_pay_timer);
        // Counts down 30 minutes with one tick per second. For example, 1,799,000 ms left gives
        // 1799 s, shown as "00:29:59". The hour part is always 00. Timing out cancels the payment.
        countDownTimer = new CountDownTimer(30 * 60 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000L;
                timer.setText(String.format(java.util.Locale.CHINA, "00:%02d:%02d", seconds / 60L, seconds % 60L));
            }

            @Override
            public void onFinish() {
                Toast.makeText(MchPayActivity.this, "支付已超时", Toast.LENGTH_SHORT).show();
                cancelPayment();
            }
        }.start();
    }

    /**
     * Ends the screen without calling onPaymentCancelled and gives up the session. Repeated calls
     * do nothing.
     */
    public void finishPayment() {
        if (terminal) return;
        terminal = true;
        clearSession();
        finish();
    }

    public void finishPaymentWithError(String message) {
        if (!TextUtils.isEmpty(message)) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finishPayment();
    }

    /**
     * The listener is fetched before clearSession, because after clearing, listener() returns null
     * and onPaymentCancelled could not be reached.
     */
    private void cancelPayment() {
        if (terminal) return;
        terminal = true;
        PaymentSelectionListener listener = listener();
        clearSession();
        if (listener != null) listener.onPaymentCancelled();
        finish();
    }

    // Only the most recently launched session owns the pending listener.
    private PaymentSelectionListener listener() {
        // Reading under the lock pairs the session check with the listener it guards, matching the
        // paired write in launch.
        synchronized (SESSION_LOCK) {
            return pendingSession == session ? pendingListener : null;
        }
    }

    private void clearSession() {
        synchronized (SESSION_LOCK) {
            // Clears only while this screen still owns the session, so an older screen closing
            // does not remove a newer launch's listener.
            if (pendingSession == session) {
                pendingSession = 0L;
                pendingListener = null;
            }
        }
    }

    private int countProvider(String prefix) {
        int count = 0;
        for (String method : methods) if (method.startsWith(prefix)) count++;
        return count;
    }

    /**
     * The APP or H5 suffix is added only when the same provider appears more than once. For
     * example, alipay_app, alipay_h5 and wechat_app give "支付宝(APP)", "支付宝(H5)" and "微信". Any
     * method that is not alipay_ gets the WeChat base label.
     */
    private String paymentLabel(String method, int alipayCount, int wechatCount) {
        if ("platform_coin".equals(method)) return "平台币";
        boolean multiple = method.startsWith("alipay_") ? alipayCount > 1 : wechatCount > 1;
        String base = method.startsWith("alipay_") ? "支付宝" : "微信";
        return multiple ? base + (method.endsWith("_h5") ? "(H5)" : "(APP)") : base;
    }

    /**
     * These five values are the only methods kept from the launch list.
     */
    private boolean isSupported(String method) {
        return "alipay_app".equals(method) || "alipay_h5".equals(method) || "wechat_app".equals(method) || "wechat_h5".equals(method) || "platform_coin".equals(method);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through cancelPayment rather than the default back handling.
        cancelPayment();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onFinish from firing a cancel after the screen is gone.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }
}
