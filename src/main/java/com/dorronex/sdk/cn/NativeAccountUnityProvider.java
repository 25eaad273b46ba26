/*
 * Gates a NativeAccountProvider behind a startup consent dialog for calls that come from the Unity
 * bridge. invoke first checks that the activity is alive and that the provider name matches. It
 * answers consent.present, sdk.init and lifecycle.exit itself, and forwards every other method
 * only after consent is stored in shared preferences. That consent is stored under a SHA-256 key
 * built from the profile's document URLs and versions. presentPrivacy downloads the agreement HTML
 * on a worker thread, then shows a dialog whose titles open each document in a WebView. Login and
 * refresh results, and logout, are passed to an optional session observer, and destroy settles any
 * pending consent and closes open dialogs.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorronex.sdk.bridge.UnifiedSdkBridge;
import com.dorronex.sdk.bridge.UnifiedSdkUnityBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Dialog, WebView, cancelPrivacy and loadingProtocols state is written inside main-handler posts
 * and dialog or span callbacks.
 */
public final class NativeAccountUnityProvider implements UnifiedSdkUnityBridge.Provider {
    /**
     * The activity is held weakly; a cleared reference makes invoke and presentPrivacy fail with
     * account_activity_unavailable.
     */
    private final WeakReference<Activity> owner; private final Handler main = new Handler(Looper.getMainLooper()); private final NativeAccountProvider accounts;
    /**
     * active is set to false only by destroy, and callbacks that arrive after that report
     * account_activity_unavailable instead of their own result.
     */
    private final NativeAccountUnityProfile profile; private final String privacyKey; private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * loadingProtocols stays true from the start of a download until its dialog is shown or the
     * flow ends, so a second consent.present meanwhile gets account_privacy_busy; cancelPrivacy
     * holds the pending flow's rejection so destroy can settle it.
     */
    private AlertDialog privacyDialog; private AlertDialog documentDialog; private WebView documentView; private Runnable cancelPrivacy; private boolean loadingProtocols;
    private Consumer<JSONObject> sessionObserver;

    public NativeAccountUnityProvider(Activity activity, NativeAccountUnityProfile profile) {
        if (activity == null || profile == null) throw new IllegalArgumentException("account_profile_invalid");
        owner = new WeakReference<>(activity); this.profile = profile;
        accounts = new NativeAccountProvider(profile.account, activity, profile.terms);
        try {
            // Each document URL and version is part of the hashed text, so changing any of them
            // produces a new key and the consent prompt appears again, because the new key is not
            // yet stored.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((profile.account.baseUrl + "\n" + profile.account.applicationId + "\n" + profile.account.distributionId + "\n" + profile.privacyVersion + "\n" + profile.privacyUrl + "\nstartup-three-documents-v1\n" + profile.terms.termsVersion + "\n" + profile.terms.termsUrl + "\n" + profile.thirdPartySdkVersion + "\n" + profile.thirdPartySdkUrl).getBytes(StandardCharsets.UTF_8));
            // Masking with 0xFF turns signed bytes into 0..255, so a byte of -1 prints as "ff";
            // the 32 digest bytes give a 64-character key.
            StringBuilder text = new StringBuilder(); for (byte value : digest) text.append(String.format(Locale.ROOT, "%02x", value & 0xFF)); privacyKey = text.toString();
        } catch (Exception failure) { throw new IllegalArgumentException("account_profile_invalid"); }
    }

    public void setSessionObserver(Consumer<JSONObject> observer) { sessionObserver = observer; }

    /**
     * The observer is told null, meaning no session; nothing happens once the provider is
     * destroyed.
     */
    public void clearLocalSessionAfterFactorMutation() {
        if (!active.get()) return; accounts.clearLocalSessionAfterFactorMutation();
        Consumer<JSONObject> observer = sessionObserver; if (observer != null) observer.accept(null);
    }

    /**
     * Login data goes to the observer unchanged, refresh data is first converted with
     * NativeAccountResponses.session, and logout sends null; a failing conversion is swallowed so
     * the caller still gets its success.
     */
    private void observe(String method, JSONObject payload, JSONObject data) {
        if (sessionObserver == null) return;
        if ("account.present_login".equals(method) || ("account.request".equals(method) && "refresh".equals(payload.optString("operation")))) {
            try {
                sessionObserver.accept("account.present_login".equals(method) ? data : NativeAccountResponses.session(data, profile.account));
            } catch (Exception ignored) { }
        } else if ("account.request".equals(method) && "logout".equals(payload.optString("operation"))) sessionObserver.accept(null);
    }

    private boolean consented(Activity activity) {
        return activity.getSharedPreferences("unified_cn_unity_privacy", Activity.MODE_PRIVATE).getBoolean(privacyKey, false);
    }

    /**
     * The checks run in order: a live activity, then the provider name, then the three local
     * methods, then stored consent before anything reaches the account provider.
     */
    @Override public void invoke(String provider, String method, JSONObject payload, UnifiedSdkUnityBridge.Callback callback) {
        Activity activity = owner.get();
        if (!active.get() || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            callback.failure("account_activity_unavailable"); return;
        }
        if (!"native_account_cn".equals(provider)) { callback.failure("account_provider_invalid"); return; }
        if ("consent.present".equals(method)) {
            // consent.present accepts only an empty payload.
            if (payload.length() != 0) callback.failure("account_fields_invalid"); else presentPrivacy(callback);
            return;
        }
        if ("sdk.init".equals(method)) {
            try {
                // sdk.init reports ready without checking consent and always with
                // gameplay_authorized false.
                if (payload.length() != 0) callback.failure("account_fields_invalid"); else callback.success(new JSONObject().put("status", "ready").put("gameplay_authorized", false));
            } catch (Exception failure) { callback.failure("account_profile_invalid"); }
            return;
        }
        // The activity is finished on the main thread and the callback is not invoked for this
        // method.
        if ("lifecycle.exit".equals(method)) { main.post(() -> activity.finish()); return; }
        if (!consented(activity)) { callback.failure("account_privacy_required"); return; }
        // Before a login attempt the observer is told null; a successful login then delivers the
        // new data through observe.
        if (sessionObserver != null && "account.present_login".equals(method)) sessionObserver.accept(null);
        accounts.invoke(provider, method, payload, new UnifiedSdkBridge.Callback() {
            @Override public void success(JSONObject data) {
                // If destroy ran while the request was pending, the success becomes a failure and
                // the observer is not updated.
                if (!active.get()) callback.failure("account_activity_unavailable");
                else { observe(method, payload, data); callback.success(data); }
            }
            @Override public void failure(String code) { callback.failure(active.get() ? code : "account_activity_unavailable"); }
        });
    }

    private void presentPrivacy(UnifiedSdkUnityBridge.Callback callback) {
        main.post(() -> {
            Activity activity = owner.get();
            if (!active.get() || activity == null || activity.isFinishing() || activity.isDestroyed()) { callback.failure("account_activity_unavailable"); return; }
            if (consented(activity)) { consentSuccess(callback); return; }
            // Only one consent flow may be open, whether it is still downloading or already
            // showing a dialog.
            if (privacyDialog != null || loadingProtocols) { callback.failure("account_privacy_busy"); return; }
            loadingProtocols = true;
            AtomicBoolean completed = new AtomicBoolean();
            // finish runs at most once per attempt, even though buttons, cancel, dismiss and
            // destroy can each call it; for example, "agree" then the automatic dismiss calls
            // finish(true) then finish(false), and the second call is ignored.
            Consumer<Boolean> finish = accepted -> {
                if (!completed.compareAndSet(false, true)) return;
                loadingProtocols = false; cancelPrivacy = null;
                // Consent succeeds only if the preference write returned true and the provider is
                // still active; every other case reports consent_rejected.
                if (Boolean.TRUE.equals(accepted) && active.get()) consentSuccess(callback); else callback.failure("consent_rejected");
            };
            cancelPrivacy = () -> finish.accept(false);
            // titles and documentUrls are index-aligned, with two entries, or three when a
            // third-party SDK list URL is set.
            String[] titles = profile.thirdPartySdkUrl == null
                    ? new String[]{"用户协议", "隐私协议"}
                    : new String[]{"用户协议", "隐私协议", "第三方SDK列表"};
            String[] documentUrls = profile.thirdPartySdkUrl == null
                    ? new String[]{profile.terms.termsUrl, profile.privacyUrl}
                    : new String[]{profile.terms.termsUrl, profile.privacyUrl, profile.thirdPartySdkUrl};
            // The documents are fetched one after another on a worker thread, and the first
            // failure abandons them all and shows the retry dialog.
            new Thread(() -> {
                try {
                    String[] documents = new String[documentUrls.length];
                    for (int index = 0; index < documentUrls.length; index++) documents[index] = fetchProtocol(documentUrls[index]);
                    main.post(() -> {
                        // If destroy already completed the flow, finish(false) here is a no-op; if
                        // only the activity is gone, it rejects the flow.
                        if (completed.get() || !active.get() || activity.isFinishing() || activity.isDestroyed()) { finish.accept(false); return; }
                        loadingProtocols = false; showStartupConsent(activity, titles, documentUrls, documents, finish);
                    });
                } catch (Exception failure) {
                    main.post(() -> {
                        if (completed.get() || !active.get() || activity.isFinishing() || activity.isDestroyed()) { finish.accept(false); return; }
                        loadingProtocols = false; privacyDialog = new AlertDialog.Builder(activity).setTitle("协议加载失败")
                                .setMessage("当前无法获取协议，请检查网络后重试。").setNegativeButton("退出", (dialog, which) -> { finish.accept(false); activity.finish(); })
                                .setPositiveButton("重试", (dialog, which) -> { completed.set(true); cancelPrivacy = null; privacyDialog = null; presentPrivacy(callback); }).create();
                        // Backing out of the error dialog counts as a rejection and closes the
                        // activity.
                        privacyDialog.setCanceledOnTouchOutside(false); privacyDialog.setOnCancelListener(dialog -> { finish.accept(false); activity.finish(); });
                        privacyDialog.setOnDismissListener(dialog -> privacyDialog = null); privacyDialog.show();
                    });
                }
            }, "UnifiedPublicProtocols").start();
        });
    }

    private void consentSuccess(UnifiedSdkUnityBridge.Callback callback) {
        try { callback.success(new JSONObject().put("status", "accepted").put("version", profile.privacyVersion)); }
        catch (Exception failure) { callback.failure("account_privacy_unavailable"); }
    }

    /**
     * A page is accepted only with status 200 and a text/html content type, and it must be
     * non-empty and at most 262,144 bytes; redirects are not followed, so any 3xx status fails;
     * every failure throws a plain Exception for the caller to handle.
     */
    private static String fetchProtocol(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000); connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new Exception();
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("text/html")) throw new Exception();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096]; int read;
                // The size is checked before writing: with 260,000 bytes buffered, a further
                // 4,096-byte read gives 264,096, which is over the limit and throws.
                while ((read = input.read(buffer)) != -1) { if (output.size() + read > 262_144) throw new Exception(); output.write(buffer, 0, read); }
            }
            if (output.size() == 0) throw new Exception();
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally { connection.disconnect(); }
    }

    /**
     * The message names every title in 《》 brackets, and each bracketed title becomes a link to its
     * prefetched document.
     */
    private void showStartupConsent(Activity activity, String[] titles, String[] urls, String[] documents, Consumer<Boolean> finish) {
        int padding = dp(activity, 24);
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(padding, padding, padding, padding);
        StringBuilder message = new StringBuilder("欢迎使用本游戏。请您阅读并同意");
        for (String title : titles) message.append("《").append(title).append("》");
        message.append("。我们将在获得您的同意后提供游戏服务。");
        SpannableString text = new SpannableString(message);
        for (int index = 0; index < titles.length; index++) {
            // indexOf finds the first occurrence, which is the bracketed title because the fixed
            // text contains no 《; opened copies the loop index for the inner class.
            String label = "《" + titles[index] + "》"; int start = message.indexOf(label); int opened = index;
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) { showProtocolDocument(activity, titles[opened], urls[opened], documents[opened]); }
                @Override public void updateDrawState(TextPaint paint) { paint.setColor(Color.rgb(0, 137, 123)); paint.setUnderlineText(false); }
            }, start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView link = new TextView(activity); link.setTextSize(16); link.setLineSpacing(dp(activity, 4), 1); link.setText(text);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; the transparent
        // highlight hides the tap background.
        link.setMovementMethod(LinkMovementMethod.getInstance()); link.setHighlightColor(Color.TRANSPARENT);
        layout.addView(link, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView notice = new TextView(activity); notice.setText("请仔细阅读上述协议。点击协议名称可查看完整内容。"); notice.setTextSize(13); notice.setTextColor(Color.DKGRAY); notice.setPadding(0, dp(activity, 16), 0, 0);
        layout.addView(notice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
        privacyDialog = new AlertDialog.Builder(activity).setTitle("用户协议与隐私政策").setView(scroll)
                .setNegativeButton("不同意并退出", (dialog, which) -> { finish.accept(false); activity.finish(); })
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    // Commit synchronously; consent is granted only if the
                    // write succeeded.
                    Boolean accepted = activity.getSharedPreferences("unified_cn_unity_privacy", Activity.MODE_PRIVATE)
                            .edit().putBoolean(privacyKey, true).commit();
                    finish.accept(accepted);
                })
                .setOnCancelListener(dialog -> { finish.accept(false); activity.finish(); }).create();
        privacyDialog.setCanceledOnTouchOutside(false);
        // Any dismissal that did not go through a button, such as the one from destroy, ends the
        // flow as a rejection unless it has already finished.
        privacyDialog.setOnDismissListener(dialog -> { privacyDialog = null; finish.accept(false); }); privacyDialog.show();
    }

    /**
     * Only one document dialog can be open; taps while it is showing are ignored.
     */
    private void showProtocolDocument(Activity activity, String title, String url, String html) {
        if (documentDialog != null) return; documentView = new WebView(activity);
        // The page is static: JavaScript, file access and content access are off, and returning
        // true below blocks every link navigation.
        documentView.getSettings().setJavaScriptEnabled(false); documentView.getSettings().setAllowFileAccess(false); documentView.getSettings().setAllowContentAccess(false);
        documentView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String target) { return true; }
        });
        documentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 520)));
        // The document URL is used as the base URL, so relative references in the HTML resolve
        // against it.
        documentView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        documentDialog = new AlertDialog.Builder(activity).setTitle(title).setView(documentView)
                .setPositiveButton("关闭", null).create();
        // Dismissal destroys the WebView and clears both fields, so the next tap can open a fresh
        // one.
        documentDialog.setOnDismissListener(dialog -> { documentDialog = null; if (documentView != null) { documentView.destroy(); documentView = null; } });
        documentDialog.setCanceledOnTouchOutside(false); documentDialog.show();
    }

    /**
     * Converts dp to pixels; for example, 24 dp at density 2.75 gives round(66.0) = 66.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * active is cleared first so in-flight account callbacks fail with
     * account_activity_unavailable; the UI cleanup is posted because dialogs belong to the main
     * thread, and running cancelPrivacy answers a pending consent callback with consent_rejected.
     */
    public void destroy() {
        active.set(false);
        accounts.onHostDestroyed();
        owner.clear();
        UnifiedSdkUnityBridge.unregister(this);
        main.post(() -> {
            Runnable cancel = cancelPrivacy;
            if (cancel != null) cancel.run();
            if (documentDialog != null) documentDialog.dismiss();
            if (privacyDialog != null) privacyDialog.dismiss();
        });
    }
}
