/*
 * Opens a payment URL in a full-screen WebView activity, hands payment-app links to the installed
 * apps, and then asks the server whether the order was paid. pay stores the callback, payinfo and
 * platform order id in static fields and starts H5PayActivity. These fields are the only link
 * between the two, so a later pay call replaces whatever was pending before. The activity polls
 * through queryOrderStatus when the return page is reached or when it resumes after being left. A
 * paid answer ends in completeSuccess, while leaving with back ends in cancel. Both clear the
 * shared state before calling the callback.
 */
package com.weldatra.platform.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldatra.sdk.channel.PayCallback;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;

import java.util.HashMap;
import java.util.Map;

public final class H5PayHandler {
    /**
     * Any URL containing this path, whether it is about to load or has finished loading, starts
     * status polling instead of being shown.
     */
    private static final String RETURN_PATH = "/sdkh5/pay/pay_success";
    private static final String EXTRA_URL = "mch_h5_pay_url";
    private static final String EXTRA_ORDER_ID = "mch_h5_order_id";
    private static final String EXTRA_WECHAT = "mch_h5_wechat";
    /**
     * Set by pay and cleared by completeSuccess or cancel. They are volatile because pay and the
     * network callbacks can touch them from different threads.
     */
    private static volatile PayCallback pendingCallback;
    private static volatile Payinfo pendingPayinfo;
    private static volatile String pendingOrderId;

    private H5PayHandler() {}

    public static void pay(Activity activity, Payinfo payinfo, String platformOrderId, String paymentUrl, boolean wechat, PayCallback callback) {
        // A null callback makes the call a silent no-op. A blank order id or URL fails at once
        // without opening the activity.
        if (activity == null || callback == null || isBlank(platformOrderId) || isBlank(paymentUrl)) {
            if (callback != null) callback.onFailure("H5 支付订单参数不完整");
            return;
        }
        pendingCallback = callback;
        pendingPayinfo = payinfo;
        pendingOrderId = platformOrderId;
        Intent intent = new Intent(activity, H5PayActivity.class);
        intent.putExtra(EXTRA_URL, paymentUrl);
        intent.putExtra(EXTRA_ORDER_ID, platformOrderId);
        intent.putExtra(EXTRA_WECHAT, wechat);
        activity.startActivity(intent);
    }

    /**
     * Reads the current pending order id. If it is blank, for example after completeSuccess or
     * cancel has cleared it, the answer is false and the listener is called at once on the
     * caller's thread.
     */
    static void queryOrderStatus(StatusListener listener) {
        String orderId = pendingOrderId;
        if (isBlank(orderId)) {
            listener.onResult(false);
            return;
        }
        SdkApi.paymentStatus(orderId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String body) {
                boolean paid = false;
                try {
                    JsonObject root = new Gson().fromJson(body, JsonObject.class);
                    // The order counts as paid only if ret is 0 and data.paid is true. For
                    // example, {"ret":0,"data":{"paid":true}} gives true, while ret 1, a missing
                    // paid field or unparsable JSON gives false.
                    if (root != null && root.has("ret") && root.get("ret").getAsInt() == 0 && root.has("data")) {
                        paid = root.getAsJsonObject("data").has("paid") && root.getAsJsonObject("data").get("paid").getAsBoolean();
                    }
                } catch (Exception ignored) {
                }
                boolean finalPaid = paid;
                new Handler(Looper.getMainLooper()).post(() -> listener.onResult(finalPaid));
            }

            @Override
            public void onFailure(String error) {
                // A network failure is reported the same way as an unpaid order, so the poll loop
                // simply tries again.
                new Handler(Looper.getMainLooper()).post(() -> listener.onResult(false));
            }
        });
    }

    /**
     * The callback and payinfo are copied and the state is cleared before the callback runs, so a
     * new pay started from inside onSuccess is not wiped. Without a payinfo, the reported order id
     * is an empty string.
     */
    static void completeSuccess() {
        PayCallback callback = pendingCallback;
        Payinfo info = pendingPayinfo;
        clear();
        if (callback != null) callback.onSuccess(info != null ? info.getCpOrderId() : "");
    }

    /**
     * Same order as completeSuccess: clear first, then notify, so a callback that starts another
     * payment keeps its own state.
     */
    static void cancel() {
        PayCallback callback = pendingCallback;
        clear();
        if (callback != null) callback.onCancel();
    }

    private static void clear() {
        pendingCallback = null;
        pendingPayinfo = null;
        pendingOrderId = null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    interface StatusListener {
        void onResult(boolean paid);
    }

    /**
     * Shows the payment page and decides the result by polling. resumedFromPayment marks that the
     * user has left the screen, pollCount caps the number of status queries, and completed stops a
     * second success.
     */
    public static class H5PayActivity extends Activity {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private WebView webView;
        private boolean resumedFromPayment;
        private int pollCount;
        private boolean completed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String url = getIntent().getStringExtra(EXTRA_URL);
            boolean wechat = getIntent().getBooleanExtra(EXTRA_WECHAT, false);
            // Without a URL there is nothing to show, so the activity closes before building any
            // views.
            if (isBlank(url)) {
                finish();
                return;
            }
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // The bar is 6 px high, and the WebView's weight of 1 fills the rest.
            root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6));
            webView = new WebView(this);
            root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(root);

            // JavaScript, DOM storage and script-opened windows are enabled for the payment page
            // to work.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Both overloads send every navigation through loadPaymentUrl, which always returns
            // true. The WebView therefore never follows a link by itself, and each page load is
            // issued explicitly by loadPaymentUrl.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return loadPaymentUrl(request.getUrl().toString(), wechat);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return loadPaymentUrl(url, wechat);
                }

                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    // Also catches the return page when it is reached without going through
                    // shouldOverrideUrlLoading, such as after a server redirect.
                    if (loadedUrl.contains(RETURN_PATH)) pollPaymentResult();
                }
            });
            loadPaymentUrl(url, wechat);
        }

        /**
         * Handles three cases in order. The return path starts polling and is not shown. Payment
         * app schemes are started as external intents. Every other URL is loaded in the WebView.
         */
        private boolean loadPaymentUrl(String url, boolean wechat) {
            if (url.contains(RETURN_PATH)) {
                pollPaymentResult();
                return true;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Payment app schemes are handed off to the installed app instead of the WebView; an
            // intent: link is parsed into the intent it describes.
            if ("weixin".equalsIgnoreCase(scheme) || "alipays".equalsIgnoreCase(scheme)
                    || "alipay".equalsIgnoreCase(scheme) || "intent".equalsIgnoreCase(scheme)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if ("intent".equalsIgnoreCase(scheme)) {
                        // The BROWSABLE category is added and the component and selector are
                        // cleared, so the parsed intent can only resolve to activities that accept
                        // browser links, not to a component named inside the URL.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    startActivity(intent);
                    // Marks that the user left for an app, so the next onResume polls for the
                    // result. If no app can handle the link, the exception is ignored and the URL
                    // is still treated as handled.
                    resumedFromPayment = true;
                } catch (Exception ignored) {
                }
                return true;
            }
            // WeChat H5 pages get a fixed Referer header on each load they go through here.
            if (wechat) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", "https://pay.example/");
                webView.loadUrl(url, headers);
            } else {
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Any trip away from the screen counts, not only hand-offs to a payment app. The flag
            // is never reset, so every later resume polls again.
            resumedFromPayment = true;
        }

        @Override
        protected void onResume() {
            super.onResume();
            if (resumedFromPayment) pollPaymentResult();
        }

        /**
         * Each call adds one to pollCount and runs one status query after 1.2 s. An unpaid answer
         * calls this method again until the count reaches 10. The count is shared by all triggers
         * (return page, resume), so the activity makes at most 10 queries in its lifetime, about
         * 12 s of polling if they run back to back. Overlapping triggers can start parallel
         * chains, and completed keeps only the first paid answer.
         */
        private void pollPaymentResult() {
            if (completed || pollCount >= 10) return;
            pollCount++;
            handler.postDelayed(() -> queryOrderStatus(paid -> {
                if (paid && !completed) {
                    completed = true;
                    completeSuccess();
                    finish();
                } else if (!completed && pollCount < 10) {
                    pollPaymentResult();
                }
            }), 1200L);
        }

        @Override
        public void onBackPressed() {
            // Back first walks the WebView history. Only leaving the activity counts as a cancel,
            // and not after success.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
            if (!completed) cancel();
            super.onBackPressed();
        }

        @Override
        protected void onDestroy() {
            // The WebView is destroyed here so it does not outlive the activity.
            if (webView != null) webView.destroy();
            super.onDestroy();
        }
    }
}
