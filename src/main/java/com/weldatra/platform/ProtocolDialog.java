/*
 * Runs the consent flow for the user agreement, privacy policy and third-party SDK list. A flag
 * saved in SharedPreferences skips it entirely; otherwise the three documents are fetched one
 * after another, each with up to three attempts, and the consent dialog appears only once all
 * three have arrived. Fetch results are moved to the UI thread before any dialog is built.
 * Agreeing, refusing, cancelling, quitting or a finishing activity all report through finish to
 * the listener, while a failed fetch also offers a retry that restarts the whole chain from the
 * first document.
 */
package com.weldatra.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldatra.sdk.channel.ChannelConfig;
import com.weldatra.sdk.channel.ChannelDispatcher;
import com.weldatra.sdk.config.ConfigLoader;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;

final class ProtocolDialog {
    private static final String TAG = "WeldaTraProtocol";
    private static final String PREFERENCES = "weldatra_protocol";
    private static final String KEY_AGREED = "privacy_agreed";
    /**
     * Counts every request, the first included, so each document is requested at most three times.
     */
    private static final int MAX_REQUEST_ATTEMPTS = 3;
    /**
     * Wait between a failed attempt and the next, posted on the main looper.
     */
    private static final long RETRY_DELAY_MS = 500L;
    /**
     * Color of the clickable document names in the consent text.
     */
    private static final int LINK_COLOR = Color.rgb(0, 137, 123);

    private ProtocolDialog() {
    }

    static void show(final Activity activity, final ProtocolListener listener) {
        // A missing or finishing activity counts as a refusal, so the listener still gets an
        // answer.
        if (activity == null || activity.isFinishing()) {
            finish(listener, false);
            return;
        }
        // Once agreed, later calls report true at once without any network request.
        if (hasAgreed(activity)) {
            Log.i(TAG, "用户已同意协议，跳过重复弹窗");
            finish(listener, true);
            return;
        }

        // gameId may be "" when no channel config exists; the requests are still made with it.
        final String gameId = initializeApiForProtocol(activity);
        // The three fetches are nested so each starts only after the previous one succeeded; a
        // failure at any level stops the chain and names the missing document.
        requestProtocol(gameId, "user", 1, new ProtocolCallback() {
            @Override
            public void onSuccess(final ProtocolContent userProtocol) {
                requestProtocol(gameId, "privacy", 1, new ProtocolCallback() {
                    @Override
                    public void onSuccess(final ProtocolContent privacyProtocol) {
                        requestProtocol(gameId, "third_party_sdk", 1, new ProtocolCallback() {
                            @Override
                            public void onSuccess(final ProtocolContent sdkProtocol) {
                                // Fetch callbacks are not assumed to be on the UI thread, so all
                                // dialog work is posted there.
                                activity.runOnUiThread(() -> showConsent(activity, listener,
                                        userProtocol, privacyProtocol, sdkProtocol));
                            }

                            @Override
                            public void onFailure(String message) {
                                activity.runOnUiThread(() -> showMissing(activity, listener, "第三方SDK目录", message));
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        activity.runOnUiThread(() -> showMissing(activity, listener, "隐私协议", message));
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                activity.runOnUiThread(() -> showMissing(activity, listener, "用户协议", message));
            }
        });
    }

    private static String initializeApiForProtocol(Activity activity) {
        ChannelConfig config = ChannelDispatcher.get().getChannelConfig();
        // Fall back to the config packaged in assets when the channel config has no API base URL.
        if (config == null || TextUtils.isEmpty(config.getApiBaseUrl())) {
            config = ConfigLoader.loadFromAssets(activity.getApplicationContext());
        }
        // With neither config, the error is logged and an empty id returned; ApiClient is left as
        // it was.
        if (config == null) {
            Log.e(TAG, "协议加载失败：未找到渠道配置");
            return "";
        }
        // The assets config may also lack a base URL; then ApiClient is not re-initialized, but
        // the game id is still returned.
        if (!TextUtils.isEmpty(config.getApiBaseUrl())) {
            ApiClient.get().init(config.getApiBaseUrl(), config.getGameKey());
        } else {
            Log.e(TAG, "协议加载失败：渠道配置缺少 api_base_url");
        }
        return config.getGameId();
    }

    private static void requestProtocol(final String gameId, final String type,
                                        final int attempt, final ProtocolCallback callback) {
        SdkApi.getProtocol(type, gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String body) {
                // A body that arrives but is unusable, such as a non-zero ret or empty content, is
                // retried like a network failure.
                ProtocolContent content = parse(body);
                if (content != null) {
                    callback.onSuccess(content);
                } else {
                    // Only the body length goes into the message, not the body itself.
                    retryOrFail(gameId, type, attempt, callback,
                            "响应格式无效，长度=" + (body == null ? 0 : body.length()));
                }
            }

            @Override
            public void onFailure(String message) {
                retryOrFail(gameId, type, attempt, callback, "网络请求失败：" + message);
            }
        });
    }

    private static void retryOrFail(final String gameId, final String type, final int attempt,
                                    final ProtocolCallback callback, String message) {
        Log.w(TAG, "获取" + type + "协议失败，第" + attempt + "次：" + message);
        // Worked case: attempt 1 fails, attempt 2 is posted 500 ms later, and when attempt 3 fails
        // 3 >= 3 holds, so the callback fails with the last message.
        if (attempt >= MAX_REQUEST_ATTEMPTS) {
            callback.onFailure(message);
        } else {
            // A new main-looper Handler per retry; the next request is made from the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    requestProtocol(gameId, type, attempt + 1, callback), RETRY_DELAY_MS);
        }
    }

    private static void showConsent(final Activity activity, final ProtocolListener listener,
                                    final ProtocolContent userProtocol,
                                    final ProtocolContent privacyProtocol,
                                    final ProtocolContent sdkProtocol) {
        // The documents may land after the activity has gone; no dialog can be shown then.
        if (activity.isFinishing() || activity.isDestroyed()) {
            finish(listener, false);
            return;
        }
        int padding = dp(activity, 24);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(activity);
        message.setTextSize(16);
        message.setLineSpacing(dp(activity, 4), 1);
        message.setText(createConsentText(activity, userProtocol, privacyProtocol, sdkProtocol));
        // LinkMovementMethod makes the ClickableSpans respond to taps, and the transparent
        // highlight hides the tap tint.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setHighlightColor(Color.TRANSPARENT);
        root.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tip = new TextView(activity);
        tip.setText("请仔细阅读上述协议。点击协议名称可查看完整内容。");
        tip.setTextSize(13);
        tip.setTextColor(Color.DKGRAY);
        tip.setPadding(0, dp(activity, 16), 0, 0);
        root.addView(tip, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The scroll view lets long text fit on small screens inside the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);

        // Refusing and cancelling, e.g. with the back key, both report false; only the positive
        // button stores the agreement.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setView(scroll)
                .setNegativeButton("不同意并退出", (d, which) -> finish(listener, false))
                .setPositiveButton("同意并继续", (d, which) -> {
                    // The flag is stored before the listener runs, so a show call made from inside
                    // onFinish already skips the dialog.
                    rememberAgreement(activity);
                    finish(listener, true);
                })
                .setOnCancelListener(d -> finish(listener, false))
                .create();
        showWithoutOutsideCancel(dialog);
    }

    private static SpannableString createConsentText(final Activity activity,
                                                     final ProtocolContent userProtocol,
                                                     final ProtocolContent privacyProtocol,
                                                     final ProtocolContent sdkProtocol) {
        // Each label linked below must appear in this text exactly as written, or its link is
        // skipped.
        String text = "欢迎使用本游戏。请您阅读并同意《用户协议》《隐私协议》《第三方SDK目录》。我们将在获得您的同意后提供游戏服务。";
        SpannableString spannable = new SpannableString(text);
        addProtocolLink(spannable, "《用户协议》", activity, userProtocol);
        addProtocolLink(spannable, "《隐私协议》", activity, privacyProtocol);
        addProtocolLink(spannable, "《第三方SDK目录》", activity, sdkProtocol);
        return spannable;
    }

    private static void addProtocolLink(SpannableString spannable, String label,
                                        final Activity activity, final ProtocolContent content) {
        // Only the first occurrence is linked; e.g. 《用户协议》 starts at index 15 and is 6 characters
        // long, so its span covers 15 to 21.
        int start = spannable.toString().indexOf(label);
        if (start < 0) {
            return;
        }
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showDocument(activity, content);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(LINK_COLOR);
                paint.setUnderlineText(false);
            }
        }, start, start + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Opens over the consent dialog without closing it, so the user can read and come back.
     */
    private static void showDocument(Activity activity, ProtocolContent content) {
        WebView webView = new WebView(activity);
        // JavaScript stays off, so the server's HTML is only rendered.
        webView.getSettings().setJavaScriptEnabled(false);
        // Fixed at 520 dp high; longer documents scroll inside the WebView.
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 520)));
        webView.loadDataWithBaseURL(null, content.content, "text/html", "UTF-8", null);

        // Closing is the only button and, with no listener, it just dismisses this dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(content.title)
                .setView(webView)
                .setPositiveButton("关闭", null)
                .create();
        showWithoutOutsideCancel(dialog);
    }

    private static void showMissing(final Activity activity, final ProtocolListener listener,
                                    String name, String message) {
        Log.e(TAG, "无法获取" + name + "：" + message);
        // As in showConsent, a gone activity ends the flow as a refusal instead of showing a
        // dialog.
        if (activity.isFinishing() || activity.isDestroyed()) {
            finish(listener, false);
            return;
        }
        // Retry calls show again, so the saved flag is checked anew and all three documents are
        // refetched from the first.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(name + "加载失败")
                .setMessage("当前无法获取" + name + "，请检查网络后重试。")
                .setNegativeButton("退出", (d, which) -> finish(listener, false))
                .setPositiveButton("重试", (d, which) -> show(activity, listener))
                .setOnCancelListener(d -> finish(listener, false))
                .create();
        showWithoutOutsideCancel(dialog);
    }

    private static boolean hasAgreed(Activity activity) {
        // Reads false when the flag was never written, e.g. on first launch or after app data is
        // cleared.
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREED, false);
    }

    private static void rememberAgreement(Activity activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AGREED, true).apply();
    }

    private static void showWithoutOutsideCancel(AlertDialog dialog) {
        // Outside taps do not cancel, so the dialog ends only through a button or the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void finish(ProtocolListener listener, boolean agreed) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onFinish(agreed);
        }
    }

    private static ProtocolContent parse(String body) {
        try {
            JsonObject json = new Gson().fromJson(body, JsonObject.class);
            // Returns null unless ret is 0 and data is present; unparsable text, a non-object data
            // or a missing or empty content also give null, e.g.
            // {"ret":0,"data":{"content":"<p>x</p>"}} gives title "" and that content.
            if (json == null || !json.has("data") || !json.has("ret")
                    || json.get("ret").getAsInt() != 0) {
                return null;
            }
            JsonObject data = json.getAsJsonObject("data");
            String title = data.has("title") ? data.get("title").getAsString() : "";
            String content = data.has("content") ? data.get("content").getAsString() : "";
            return TextUtils.isEmpty(content) ? null : new ProtocolContent(title, content);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int dp(Activity activity, int value) {
        // Rounds dp to pixels, e.g. 24 dp at density 2.75 is 66 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * onFailure comes only after the last attempt has failed.
     */
    private interface ProtocolCallback {
        void onSuccess(ProtocolContent content);

        void onFailure(String message);
    }

    /**
     * Holds one fetched document; content is never empty, as parse returns null instead.
     */
    private static final class ProtocolContent {
        final String title;
        final String content;

        ProtocolContent(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }
}
