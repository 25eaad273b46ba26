/*
 * Runs a WeChat H5 payment. launch checks the launch data, registers a latch under a random id,
 * starts this activity on the UI thread and blocks the worker for at most 180 seconds. The
 * activity loads only a validated cashier URL with the given Referer and hands the wallet link to
 * the WeChat app. It finishes on back or on return from the wallet, and onDestroy releases the
 * worker. The result always carries code "unknown" and is unverified, leaving the outcome to the
 * server.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** WebView cashier for WeChat H5 payments. */
public final class NativeWechatH5Activity extends Activity {
    /**
     * Latches of open cashier sessions, keyed by request id. An activity whose id is absent here
     * refuses to start.
     */
    private static final ConcurrentHashMap<String, CountDownLatch> pending = new ConcurrentHashMap<>();
    /**
     * Monotonic milliseconds at construction, used as the base for every timing mark.
     */
    private final long opened = System.nanoTime() / 1_000_000L;
    private WebView web;
    private String id;
    private boolean left;
    private boolean firstPage;

    /** Opens the bounded cashier and blocks this payment worker until that id closes. */
    public static JSONObject launch(Activity activity, JSONObject request, String nativeOrderId) throws Exception {
        JSONObject data = request.getJSONObject("body").getJSONObject("data");
        JSONObject launch = data.getJSONObject("launch");
        Object amount = data.opt("amount_minor");
        String url = launch.getString("payload");
        String referer = launch.getString("referer");
        // The order id, market, environment, currency, flags and format must all match. The amount
        // must be an Integer or Long above zero, so 1.5 or 0 is rejected.
        if (!nativeOrderId.equals(data.opt("native_order_id")) || !"cn".equals(data.opt("market"))
                || !"production".equals(data.opt("environment")) || !"CNY".equals(data.opt("currency"))
                || !(amount instanceof Integer) && !(amount instanceof Long) || ((Number) amount).longValue() <= 0
                || !Boolean.TRUE.equals(data.opt("merchant_checkout_prepared"))
                || !Boolean.FALSE.equals(data.opt("payment_completed"))
                || !Boolean.FALSE.equals(data.opt("fulfillment_authorized"))
                || !"wechat_h5_url".equals(launch.opt("format"))
                || !valid(url) || !origin(referer)) throw new Exception();
        final String requestId = UUID.randomUUID().toString();
        final CountDownLatch latch = new CountDownLatch(1);
        pending.put(requestId, latch);
        // If startActivity throws, the latch is released so the worker does not wait the full 180
        // seconds.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(activity, NativeWechatH5Activity.class);
                intent.putExtra("id", requestId); intent.putExtra("url", url); intent.putExtra("referer", referer);
                activity.startActivity(intent);
            } catch (Throwable ignored) { latch.countDown(); }
        });
        // Returns when the activity is destroyed or after 180 s, whichever comes first. The id is
        // removed either way, so a later activity carrying it finishes at once.
        try { latch.await(180, TimeUnit.SECONDS); } finally { pending.remove(requestId); }
        return new JSONObject().put("native_order_id", nativeOrderId).put("provider_key", "wechat-pay")
                .put("source", "client").put("verification", "unverified").put("status", "requires_server_reconciliation")
                .put("provider_code", "unknown").put("payment_completed", false).put("fulfillment_authorized", false);
    }

    /**
     * Allows only https on wx.tenpay.com with the exact checkmweb path, and a query is allowed.
     * User info, an explicit port, a fragment and control characters are all rejected, and the URL
     * may be at most 4096 characters.
     */
    private static boolean valid(String value) {
        try { Uri uri = Uri.parse(value); return value.length() <= 4_096 && !value.matches("(?s).*\\p{Cntrl}.*")
                && "https".equals(uri.getScheme()) && "wx.tenpay.com".equals(uri.getHost())
                && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getFragment() == null
                && "/cgi-bin/mmpayweb-bin/checkmweb".equals(uri.getPath()); }
        catch (Throwable ignored) { return false; }
    }
    /**
     * The origin must be https with a host, at most 255 characters, and have a path of exactly
     * "/", so a trailing slash is required. User info, a port, a query and a fragment are all
     * rejected.
     */
    private static boolean origin(String value) {
        try { Uri uri = Uri.parse(value); return value.length() <= 255 && "https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getQuery() == null && uri.getFragment() == null
                && "/".equals(uri.getPath()); }
        catch (Throwable ignored) { return false; }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getStringExtra("id");
        String url = getIntent().getStringExtra("url"), referer = getIntent().getStringExtra("referer");
        // ConcurrentHashMap rejects null keys, hence "" for a missing id. An intent that did not
        // come from a live launch, or that carries values failing the same checks, finishes
        // immediately.
        if (!pending.containsKey(id == null ? "" : id) || !valid(url == null ? "" : url) || !origin(referer == null ? "" : referer)) { finish(); return; }
        web = new WebView(this); setContentView(web); NativePaymentTiming.mark("wechat_webview_created", opened);
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageCommitVisible(WebView view, String url) {
                if (!firstPage) { firstPage = true; NativePaymentTiming.mark("cashier_first_page", opened); }
            }
            // TLS errors cancel the load instead of proceeding.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error) { handler.cancel(); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String target) {
                return navigate(target);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigate(request.getUrl().toString());
            }
        });
        Map<String, String> headers = new HashMap<>(); headers.put("Referer", referer); web.loadUrl(url, headers);
    }

    private boolean navigate(String target) {
        try { Uri uri = Uri.parse(target);
            if ("weixin".equals(uri.getScheme()) && "wap".equals(uri.getHost())
                    && "/pay".equals(uri.getPath()) && uri.getUserInfo() == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri); intent.setPackage("com.tencent.mm"); startActivity(intent);
                NativePaymentTiming.mark("wechat_wallet_launched", opened); left = true; return true; }
            return !"https".equals(uri.getScheme()) || !"wx.tenpay.com".equals(uri.getHost()) || uri.getUserInfo() != null
                    || uri.getPort() != -1; }
        catch (Throwable ignored) { return true; }
    }
    /**
     * Once the wallet link has been opened, coming back here ends the session.
     */
    @Override protected void onResume() { super.onResume(); if (left) finish(); }
    @Override public void onBackPressed() { finish(); }
    /**
     * Releasing the latch here covers every way the activity ends: back, return from the wallet,
     * or a system finish. The WebView is stopped and destroyed before super runs.
     */
    @Override public void onDestroy() { CountDownLatch latch = pending.get(id == null ? "" : id); if (latch != null) latch.countDown();
        if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
