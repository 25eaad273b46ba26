/*
 * Runs a WAP checkout in a restricted WebView inside its own Activity, and blocks the calling
 * thread until a four-digit code or "unknown" comes back. launch checks the gateway and return
 * URLs, publishes one Pending in the static current slot, starts the Activity on the UI thread and
 * waits on its latch for up to 180 seconds. onCreate claims that Pending by id. navigate sends
 * each main-frame load to one of four outcomes: completion, the PayTask interceptor, a wallet
 * launch, or a block. complete, back press and onDestroy release the latch.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeAlipayWapActivity extends Activity {
  /**
   * Shared between the thread waiting in launch and the Activity. code is volatile because the UI
   * thread writes it and the launch thread reads it after await.
   */
  private static final class Pending {
    final String id = UUID.randomUUID().toString();
    final CountDownLatch done = new CountDownLatch(1);
    final String url;
    final String returnUrl;
    volatile String code = "unknown";

    Pending(String url, String returnUrl) {
      this.url = url;
      this.returnUrl = returnUrl;
    }
  }

  /**
   * Holds at most one checkout at a time, guarded by the class lock. launch both sets it and
   * clears it.
   */
  private static Pending current;
  private final long opened = System.nanoTime() / 1_000_000L;
  /**
   * Set once the SDK accepts a URL, so later alipay.com navigations are cancelled instead of being
   * handed over again.
   */
  private final AtomicBoolean intercepting = new AtomicBoolean();
  private WebView web;
  private PayTask payTask;
  private Pending pending;
  private boolean firstPage;

  /**
   * Blocks on work it posts to the UI thread, so it must not be called from that thread. It throws
   * when a URL check fails or another checkout is active.
   */
  public static String launch(Activity activity, String url) throws Exception {
    Uri uri = Uri.parse(url);
    if (!"https".equals(uri.getScheme())
        || !"openapi.alipay.com".equals(uri.getHost())
        || !"/gateway.do".equals(uri.getPath())
        || uri.getUserInfo() != null
        || uri.getFragment() != null
        || (uri.getPort() != -1 && uri.getPort() != 443)
        || !"alipay.trade.wap.pay".equals(uri.getQueryParameter("method"))) {
      throw new Exception();
    }
    String returnUrl = uri.getQueryParameter("return_url");
    Uri returnUri = returnUrl == null ? null : Uri.parse(returnUrl);
    // navigate later compares URLs against this exact return_url string, so it must have no query
    // or fragment.
    if (returnUri == null
        || !"https".equals(returnUri.getScheme())
        || returnUri.getHost() == null
        || returnUri.getUserInfo() != null
        || returnUri.getQuery() != null
        || returnUri.getFragment() != null
        || !"/unified-sdk/payment/return".equals(returnUri.getPath())) {
      throw new Exception();
    }
    Pending pending = new Pending(url, returnUrl);
    synchronized (NativeAlipayWapActivity.class) {
      // Rejecting the new checkout leaves the first waiting caller's Pending in place.
      if (current != null) throw new Exception();
      current = pending;
    }
    activity.runOnUiThread(
        () -> {
          // Releasing the latch here lets launch return "unknown" at once instead of waiting the
          // full 180 seconds.
          if (activity.isFinishing() || activity.isDestroyed()) {
            pending.done.countDown();
            return;
          }
          try {
            activity.startActivity(
                new Intent(activity, NativeAlipayWapActivity.class)
                    .putExtra("checkout_id", pending.id));
          } catch (Exception exception) {
            pending.done.countDown();
          }
        });
    try {
      // A timeout looks the same as a result: code is returned as it stands, which is "unknown"
      // unless complete ran.
      pending.done.await(180, TimeUnit.SECONDS);
      return pending.code;
    } finally {
      synchronized (NativeAlipayWapActivity.class) {
        // The identity check clears only this call's own entry.
        if (current == pending) current = null;
      }
    }
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    synchronized (NativeAlipayWapActivity.class) {
      // If launch has already cleared the slot, or the Intent's id belongs to another checkout,
      // the Activity finishes without touching any Pending.
      pending = current;
    }
    if (pending == null
        || !pending.id.equals(getIntent().getStringExtra("checkout_id"))) {
      finish();
      return;
    }
    payTask = new PayTask(this);
    web = new WebView(this);
    setContentView(web);
    NativePaymentTiming.mark("alipay_webview_created", opened);
    WebSettings settings = web.getSettings();
    // JavaScript and DOM storage are turned on. File and content access, mixed content and
    // automatic windows are turned off.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    web.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // Every permission request from the page, such as camera or microphone, is refused.
            request.deny();
          }
        });
    web.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageCommitVisible(WebView view, String url) {
            // Only the first committed page is timed.
            if (!firstPage) {
              firstPage = true;
              NativePaymentTiming.mark("cashier_first_page", opened);
            }
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return navigate(url);
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are cancelled without any check. Only main-frame URLs reach
            // navigate.
            if (!request.isForMainFrame()) return true;
            return navigate(request.getUrl().toString());
          }

          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled and never continues past a certificate error; the checkout
            // ends with code 4000.
            handler.cancel();
            complete("4000");
          }

          @Override
          public void onReceivedError(
              WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors on subresources are ignored. Only a main-frame failure ends the checkout.
            if (request.isForMainFrame()) complete("4000");
          }
        });
    // Downloads are dropped silently.
    web.setDownloadListener((a, b, c, d, e) -> {});
    web.loadUrl(pending.url);
  }

  /**
   * Returning true cancels the WebView's own load. It returns false only when the SDK refuses an
   * alipay.com URL, and then the page loads normally.
   */
  private boolean navigate(String url) {
    // Null, longer than 16384 characters, or containing a control character: the load is cancelled
    // but the checkout stays open.
    if (url == null || url.length() > 16_384 || url.matches("(?s).*\\p{Cntrl}.*")) return true;
    if (url.equals(pending.returnUrl) || url.startsWith(pending.returnUrl + "?")) {
      complete("unknown");
      return true;
    }
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    String scheme = uri.getScheme();
    if ("https".equals(scheme)
        && host != null
        && (host.equals("alipay.com") || host.endsWith(".alipay.com"))
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443)) {
      // While an interception is in progress, further alipay.com loads are dropped.
      if (intercepting.get()) return true;
      boolean accepted =
          payTask.payInterceptorWithUrl(
              url,
              true,
              result -> {
                String status = result == null ? "unknown" : result.getResultCode();
                // The SDK callback may arrive off the UI thread, so complete is posted back to it.
                runOnUiThread(() -> complete(status));
              });
      if (accepted) {
        intercepting.set(true);
        NativePaymentTiming.mark("alipay_intercept_accepted", opened);
      }
      return accepted;
    }
    try {
      // For intent: URIs only the data Uri is checked. Other schemes keep the parsed uri.
      if ("intent".equals(scheme)) uri = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getData();
      if (uri != null
          && "alipays".equals(uri.getScheme())
          && "platformapi".equals(uri.getHost())
          && "/startapp".equals(uri.getPath())) {
        startActivity(
            new Intent(Intent.ACTION_VIEW, uri)
                .setPackage("com.eg.android.AlipayGphone"));
        NativePaymentTiming.mark("alipay_wallet_launched", opened);
        return true;
      }
    } catch (Exception exception) {
      complete("4000");
      return true;
    }
    // Any other scheme or host is cancelled silently, and the page stays where it is.
    return true;
  }

  private void complete(String code) {
    if (pending != null) {
      // A code that is not four digits is stored as "unknown". Each later call overwrites code,
      // but the latch counts down only once.
      pending.code = code != null && code.matches("[0-9]{4}") ? code : "unknown";
      pending.done.countDown();
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back press ends the checkout with 6001 instead of going back in the WebView's history.
    complete("6001");
  }

  @Override
  protected void onDestroy() {
    if (web != null) {
      web.stopLoading();
      // Detaching the client first keeps late callbacks from reaching navigate or complete after
      // the view is destroyed.
      web.setWebViewClient(null);
      web.destroy();
      web = null;
    }
    // If no result was set, this still releases launch, which then returns the code unchanged. It
    // has no effect when the latch is already zero.
    if (pending != null) pending.done.countDown();
    super.onDestroy();
  }
}
