/*
 * Shows a full-screen cashier dialog on the UI thread and blocks the calling thread until the user
 * confirms a wallet, the dialog is dismissed, or 120 seconds pass. It returns the pick as a JSON
 * object with provider_key and, when present, method_key. The wallet list comes from a strictly
 * checked config or, when the config is null or empty, a default Alipay and WeChat Pay pair. The
 * product and amount stored by setDisplay are used by the next choose call and shown only if they
 * are under 120 seconds old. The static active field holds the showing dialog so that dismiss can
 * close it from elsewhere.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorronex.sdk.cn.account.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native cashier dialog that lets the user pick a wallet before the payment order is created. */
final class NativeWalletChoice {
    /**
     * One selectable entry; after validation provider is "alipay" or "wechat-pay", and method is
     * null when the config used no method_key.
     */
    static final class Wallet {
        final String provider;
        final String method;
        final String name;
        final String remark;
        final boolean recommended;

        Wallet(String provider, String method, String name, String remark, boolean recommended) {
            this.provider = provider;
            this.method = method;
            this.name = name;
            this.remark = remark;
            this.recommended = recommended;
        }
    }

    private static final class Display {
        final String product;
        final long amount;
        /**
         * Milliseconds from the monotonic nanoTime clock, compared in choose against a 120000 ms
         * freshness window.
         */
        final long created = System.nanoTime() / 1_000_000L;

        Display(String product, long amount) {
            this.product = product;
            this.amount = amount;
        }
    }

    /**
     * Written by setDisplay and cleared by choose, so each stored product and amount pair is
     * offered to at most one dialog.
     */
    private static volatile Display display;
    /**
     * Set and cleared on the UI thread; dismiss and the 45-second timer close a dialog only while
     * it is still this value.
     */
    private static volatile Dialog active;

    /**
     * Every structural or value mismatch becomes one Failure with code
     * payment_choice_config_invalid, so callers cannot tell which rule failed.
     */
    private static Wallet[] wallets(JSONObject config) throws NativePaymentHttpClient.Failure {
        if (config == null || config.length() == 0) {
            return new Wallet[] {
                new Wallet("alipay", null, "支付宝", "", true),
                new Wallet("wechat-pay", null, "微信支付", "", false)
            };
        }
        try {
            // The config must hold exactly one key, wallets, whose value is an array of 1 to 4
            // entries.
            if (config.length() != 1 || !(config.opt("wallets") instanceof JSONArray)) throw new Exception();
            JSONArray source = config.getJSONArray("wallets");
            if (source.length() < 1 || source.length() > 4) throw new Exception();
            Wallet[] copy = new Wallet[source.length()];
            Set<String> seen = new HashSet<String>();
            Boolean methodMode = null;
            for (int i = 0; i < source.length(); i++) {
                JSONObject wallet = source.getJSONObject(i);
                boolean hasMethod = wallet.has("method_key");
                // Either every entry has method_key or none does; mixing fails on the first entry
                // that differs.
                if (methodMode != null && methodMode != hasMethod) throw new Exception();
                methodMode = hasMethod;
                // Exact key counts mean any extra key fails: four required keys, plus method_key
                // when the entries use it.
                if (wallet.length() != (hasMethod ? 5 : 4)
                    || !wallet.has("provider_key")
                    || !wallet.has("display_name")
                    || !wallet.has("display_remark")
                    || !wallet.has("recommended")) throw new Exception();
                String provider = wallet.getString("provider_key");
                String name = wallet.getString("display_name");
                Object remarkValue = wallet.opt("display_remark");
                Object recommendedValue = wallet.opt("recommended");
                String method = hasMethod ? wallet.getString("method_key") : null;
                // A JSON null remark reads as an empty string; any other non-string value fails
                // the cast and lands in the catch.
                String remark = remarkValue == JSONObject.NULL ? "" : (String) remarkValue;
                // Duplicates are keyed on provider plus method, so with no methods two alipay
                // entries both key as "alipay:null" and the second is rejected. Lengths count code
                // points: name 1 to 40, remark up to 120, and neither may contain control
                // characters.
                if ((!"alipay".equals(provider) && !"wechat-pay".equals(provider))
                    || (hasMethod && !NativePaymentMethod.valid(provider, method))
                    || !seen.add(provider + ":" + method)
                    || name.length() < 1 || name.codePointCount(0, name.length()) > 40
                    || remark.codePointCount(0, remark.length()) > 120
                    || name.matches("(?s).*\\p{Cntrl}.*")
                    || remark.matches("(?s).*\\p{Cntrl}.*")
                    || !(recommendedValue instanceof Boolean)) throw new Exception();
                copy[i] = new Wallet(provider, method, name, remark, (Boolean) recommendedValue);
            }
            return copy;
        } catch (Exception exception) {
            throw new NativePaymentHttpClient.Failure("payment_choice_config_invalid");
        }
    }

    /**
     * Accepts a product of 1 to 190 UTF-16 units without control characters and an amount in minor
     * units from 1 to 10,000,000,000; any other input clears the stored display instead of keeping
     * an older one.
     */
    static void setDisplay(String product, long amount) {
        if (product != null && product.length() >= 1 && product.length() <= 190
                && !product.matches("(?s).*\\p{Cntrl}.*")
                && amount > 0 && amount <= 10_000_000_000L) {
            display = new Display(product, amount);
        } else display = null;
    }

    static void dismiss(Activity activity) {
        // Reads and clears active on the UI thread before dismissing, so the dismiss listener
        // finds active already null.
        activity.runOnUiThread(() -> {
            Dialog current = active;
            active = null;
            if (current != null) current.dismiss();
        });
    }

    static JSONObject choose(Activity activity, JSONObject config) throws NativePaymentHttpClient.Failure {
        return choose(activity, config, null);
    }

    /**
     * When labels is given it supplies all text; otherwise strings resolve for the default
     * locale's language and fall back to the source string.
     */
    static JSONObject choose(Activity activity, JSONObject config, NativeAccountHttpClient.Config labels) throws NativePaymentHttpClient.Failure {
        final Function<String, String> label = value -> {
            if (labels != null) return labels.label(value);
            String language = NativeSdkStrings.language(Locale.getDefault());
            String translated = NativeSdkStrings.resolve(language, value);
            return translated == null ? value : translated;
        };
        long started = System.nanoTime() / 1_000_000L;
        // Config validation runs before any UI work, so a bad config throws without showing the
        // dialog.
        Wallet[] wallets = wallets(config);
        Display display = NativeWalletChoice.display;
        // Cleared up front, so the values are not reused even if the dialog never appears.
        NativeWalletChoice.display = null;
        // Released once by confirm, by any dismissal, by a finishing activity or by a UI setup
        // exception; only confirm sets chosen, which decides success.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Wallet> chosen = new AtomicReference<Wallet>();
        AtomicReference<Dialog> dialog = new AtomicReference<Dialog>();
        AtomicReference<AlertDialog> picker = new AtomicReference<AlertDialog>();
        activity.runOnUiThread(() -> {
            // With a finishing or destroyed activity the latch is released with no choice, and the
            // caller gets payment_cancelled.
            if (activity.isFinishing() || activity.isDestroyed()) {
                latch.countDown();
                return;
            }
            try {
                Dialog modal = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
                dialog.set(modal);
                active = modal;
                modal.requestWindowFeature(Window.FEATURE_NO_TITLE);
                modal.setContentView(R.layout.mch_act_pay);
                // Passes every non-empty TextView text in the layout through label before the
                // specific fields below are overwritten.
                translate(modal.getWindow().getDecorView(), label);
                // Amounts are minor units; for example 12345 is formatted as "123.45", and
                // Locale.CHINA keeps the decimal separator a dot.
                boolean hasDisplay = display != null
                    && (System.nanoTime() / 1_000_000L) - display.created < 120_000L;
                String amount = hasDisplay
                    ? String.format(Locale.CHINA, "%.2f", display.amount / 100.0)
                    : label.apply("以游戏订单为准");
                ((TextView) modal.findViewById(R.id.tv_real_price)).setText(amount);
                ((TextView) modal.findViewById(R.id.tv_wupin_name)).setText(hasDisplay
                    ? display.product : label.apply("游戏商品"));
                ((TextView) modal.findViewById(R.id.tv_mch_pice)).setText(hasDisplay ? amount + " CNY" : amount);
                modal.findViewById(R.id.layout_coupon).setVisibility(View.GONE);
                TextView remarkText = modal.findViewById(R.id.btn_mch_remark);
                modal.findViewById(R.id.btn_saoma_pay).setVisibility(View.GONE);
                // Some sections are hidden through the parent of a known child, so the whole row
                // disappears, not just the text.
                View ptbBalance = (View) modal.findViewById(R.id.txt_mch_ptb_balance).getParent();
                ptbBalance.setVisibility(View.GONE);
                View bbBalance = (View) modal.findViewById(R.id.txt_mch_bb_balance).getParent();
                bbBalance.setVisibility(View.GONE);
                View ptb = (View) modal.findViewById(R.id.layout_ptb).getParent();
                ptb.setVisibility(View.GONE);
                View bind = (View) modal.findViewById(R.id.layout_bind_ptb).getParent();
                bind.setVisibility(View.GONE);
                ((TextView) modal.findViewById(R.id.txt_pay_timer)).setText(label.apply("确认后创建支付订单"));
                // The first recommended wallet becomes the initial selection; if none is
                // recommended, index 0 is used.
                int initialChosen = 0;
                for (int i = 0; i < wallets.length; i++) if (wallets[i].recommended) {
                    initialChosen = i;
                    break;
                }
                final Wallet[] current = { wallets[initialChosen] };
                final View al = modal.findViewById(R.id.layout_al);
                final View wx = modal.findViewById(R.id.layout_wx);
                final TextView alText = modal.findViewById(R.id.txt_alipy_pay);
                final TextView wxText = modal.findViewById(R.id.txt_wx_pay);
                Wallet alipay = null;
                Wallet wechat = null;
                // The last wallet of each provider wins here and drives row visibility, row text
                // and the recommend badge, while refresh later shows whichever entry is current.
                for (Wallet wallet : wallets) {
                    if ("alipay".equals(wallet.provider)) alipay = wallet;
                    else wechat = wallet;
                }
                ((View) al.getParent()).setVisibility(alipay == null ? View.GONE : View.VISIBLE);
                ((View) wx.getParent()).setVisibility(wechat == null ? View.GONE : View.VISIBLE);
                if (alipay != null) alText.setText(label.apply(alipay.name));
                if (wechat != null) wxText.setText(label.apply(wechat.name));
                modal.findViewById(R.id.mch_img_recommend_zfb)
                    .setVisibility(alipay != null && alipay.recommended ? View.VISIBLE : View.GONE);
                modal.findViewById(R.id.mch_img_recommend_wx)
                    .setVisibility(wechat != null && wechat.recommended ? View.VISIBLE : View.GONE);
                // Highlights the current wallet's row in dark grey (51) and dims the other (153),
                // and rewrites only the selected row's label with its method suffix, so the other
                // row keeps its last text.
                final Runnable refresh = () -> {
                    boolean alipaySelected = "alipay".equals(current[0].provider);
                    al.setSelected(alipaySelected);
                    wx.setSelected(!alipaySelected);
                    alText.setTextColor(Color.rgb(alipaySelected ? 51 : 153, alipaySelected ? 51 : 153, alipaySelected ? 51 : 153));
                    wxText.setTextColor(Color.rgb(alipaySelected ? 153 : 51, alipaySelected ? 153 : 51, alipaySelected ? 153 : 51));
                    Wallet item = current[0];
                    String remark = item.remark;
                    if (alipaySelected) alText.setText(label.apply(item.name) + methodLabel(item.method));
                    else wxText.setText(label.apply(item.name) + methodLabel(item.method));
                    remarkText.setText(remark);
                    // An empty remark hides the remark view.
                    remarkText.setVisibility(remark.isEmpty() ? View.GONE : View.VISIBLE);
                };
                refresh.run();
                // A row with one wallet is selected directly; with several wallets for that
                // provider a list dialog opens, and its tapped index maps back into options in the
                // same order.
                View.OnClickListener select = view -> {
                    String provider = view == al ? "alipay" : "wechat-pay";
                    List<Wallet> options = new ArrayList<Wallet>();
                    for (Wallet wallet : wallets) if (provider.equals(wallet.provider)) options.add(wallet);
                    if (options.size() == 1) {
                        current[0] = options.get(0);
                        refresh.run();
                        return;
                    }
                    String[] labels2 = new String[options.size()];
                    for (int i = 0; i < labels2.length; i++) {
                        labels2[i] = label.apply(options.get(i).name) + methodLabel(options.get(i).method);
                    }
                    AlertDialog method = new AlertDialog.Builder(activity)
                        .setTitle(label.apply("选择支付方式"))
                        .setItems(labels2, (ignored, index) -> {
                            current[0] = options.get(index);
                            refresh.run();
                        })
                        .create();
                    // Keeps the newest list dialog so the modal's dismiss listener can close it
                    // too.
                    picker.set(method);
                    method.show();
                };
                if (alipay != null) al.setOnClickListener(select);
                if (wechat != null) wx.setOnClickListener(select);
                modal.findViewById(R.id.btn_mch_pay).setOnClickListener(view -> {
                    // compareAndSet lets confirm take effect only once, so repeated taps cannot
                    // change the answer after the latch is released.
                    if (chosen.compareAndSet(null, current[0])) {
                        view.setEnabled(false);
                        ((TextView) view).setText(label.apply(
                            "wechat-pay".equals(current[0].provider) ? "正在打开微信支付…" : "正在打开支付宝…"));
                        al.setEnabled(false);
                        wx.setEnabled(false);
                        // After confirm, cancel and back are disabled so the dialog stays up
                        // during the next step; it closes through an outside dismiss call, or
                        // after 45 seconds if it is still the active dialog.
                        modal.setCancelable(false);
                        modal.findViewById(R.id.btn_mch_back).setEnabled(false);
                        ((TextView) modal.findViewById(R.id.txt_pay_timer)).setText(label.apply("安全核验中，请稍候"));
                        latch.countDown();
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (active == modal) dismiss(activity);
                        }, 45_000);
                    }
                });
                modal.findViewById(R.id.btn_mch_back).setOnClickListener(view -> modal.cancel());
                // Any dismissal, including back or cancel, releases the latch; without a confirmed
                // wallet the caller gets payment_cancelled.
                modal.setOnDismissListener(ignored -> {
                    if (active == modal) active = null;
                    AlertDialog open = picker.getAndSet(null);
                    if (open != null) open.dismiss();
                    latch.countDown();
                });
                modal.show();
                // The layout is set after show so that the window fills the screen.
                modal.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                NativePaymentTiming.mark("cashier_visible", started);
                // Starts a one-time WebView warm-up while the user decides.
                NativeWalletWarmup.prepare(activity);
            } catch (Throwable ignored) {
                latch.countDown();
            }
        });
        try {
            // Succeeds only if the latch is released within 120 seconds and a wallet was
            // confirmed; a timeout and a release without a choice both give payment_cancelled,
            // while an interrupt goes to payment_choice_failed.
            if (latch.await(120, TimeUnit.SECONDS) && chosen.get() != null) {
                JSONObject out = new JSONObject().put("provider_key", chosen.get().provider);
                if (chosen.get().method != null) out.put("method_key", chosen.get().method);
                return out;
            }
            throw new NativePaymentHttpClient.Failure("payment_cancelled");
        } catch (NativePaymentHttpClient.Failure failure) {
            throw failure;
        } catch (Throwable ignored) {
            throw new NativePaymentHttpClient.Failure("payment_choice_failed");
        } finally {
            // On failure paths the dialog is closed here, but a confirmed dialog stays showing for
            // the caller's next step.
            activity.runOnUiThread(() -> {
                Dialog open = dialog.get();
                if (chosen.get() == null && open != null && open.isShowing()) open.dismiss();
            });
        }
    }

    /**
     * Depth-first walk over the view tree that relabels every non-empty TextView.
     */
    private static void translate(View view, Function<String, String> label) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            if (!value.isEmpty()) text.setText(label.apply(value));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) translate(group.getChildAt(i), label);
        }
    }

    /**
     * Methods "wechat_app" and "alipay_app" get an App suffix, any other non-null method is
     * labelled Web, and null adds nothing.
     */
    private static String methodLabel(String method) {
        if (method == null) return "";
        return "wechat_app".equals(method) || "alipay_app".equals(method) ? " (App)" : " (Web)";
    }
}
