/*
 * Builds and runs a code-built account login dialog for the "cn" and "global" markets and reports
 * the outcome through the caller's UnifiedSdkBridge callback. The outer object holds
 * configuration, the local store, optional collaborators (social login, password recovery,
 * registration presentation, a login-action observer) and the single active Screen. present() runs
 * on the main looper, creates a Screen and starts it. The Screen owns the dialog and all form
 * state, sends every network call through the worker executor, and posts each result back to the
 * main handler before touching views. Collaborators must be installed while no Screen is active,
 * and a Screen ends only through finish(), which clears active so a later present() can run.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorronex.sdk.bridge.NativeAccountUiCompat;
import com.dorronex.sdk.bridge.NativePresentationScope;
import com.dorronex.sdk.bridge.StrictIsoClock;
import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * observeLoginActions and removeLoginActions enforce the main looper themselves; the other setters
 * only refuse to run while a Screen is active, and present, cancelPresentation and destroy post
 * their work to the main handler.
 */
public final class NativeAccountLoginUi {
    /**
     * providers() is read once, in setSocialLogin, and filtered by market there. login() is
     * started from a provider button or from a remembered provider choice and must answer on the
     * given callback; cancel() is called from finish when a Screen ends.
     */
    public interface SocialLogin {
        String[] providers();

        void login(Activity host, String provider, UnifiedSdkBridge.Callback callback);

        void cancel();
    }

    /**
     * present() is started from the recover button with the Screen busy; in the cn market a
     * NativeCnPasswordRecovery can also hand back the new credentials after success. cancel() is
     * called from finish.
     */
    public interface PasswordRecovery {
        void present(Activity host, UnifiedSdkBridge.Callback callback);

        void cancel();
    }

    /**
     * starting() is called just before a password, SMS or registration request or a social login
     * begins, with the Screen itself as the form, and only while that Screen is the active one;
     * anything it throws is swallowed.
     */
    public interface LoginActionObserver {
        void starting(Activity activity, Object form, String operation);
    }

    /**
     * enter() runs when global, non-email registration is shown; leave(false) runs when the mode
     * changes away and leave(true) when the Screen finishes; busy() mirrors setBusy. A throwable
     * from enter or leave, or from busy before a successful login, cancels the whole Screen.
     */
    public interface RegistrationPresentation {
        void enter(RegistrationForm form);

        void leave(boolean failed);

        void busy(boolean active);
    }

    /**
     * Handed to RegistrationPresentation.enter so the presenter can restyle the form: the three
     * containers, lookup by view tag (tags such as "account-login" or "account-submit"), liveness
     * checks, and generated() to fill login and password fields.
     */
    public interface RegistrationForm {
        LinearLayout card();

        LinearLayout body();

        LinearLayout alternatives();

        View find(String tag);

        boolean active();

        boolean busy();

        void generated(char[] login, char[] password);
    }

    /**
     * Immutable, validated legal-document settings; the privacy pair is either fully present or
     * fully absent.
     */
    public static final class Policy {
        public final String termsVersion, termsUrl, privacyVersion, privacyUrl;

        /**
         * Terms-only form; with privacyUrl null no privacy link is shown and recordLoginChoice and
         * the quick-session consent check are skipped.
         */
        public Policy(String version, String url) {
            this(version, url, null, null);
        }

        public Policy(String termsVersion, String termsUrl, String privacyVersion, String privacyUrl) {
            try {
                URI termsUri = new URI(termsUrl);
                // The terms version must be 1 to 64 of letters, digits, dot, underscore or hyphen,
                // so "v1.2" passes and "v 1" fails. The URL must be https with a host, at most
                // 2048 characters, no user info, query or fragment, and no port 0 or above 65535
                // (port -1, meaning none, is allowed). The normalize() comparison rejects paths
                // holding "." or ".." segments.
                if (!termsVersion.matches("[A-Za-z0-9._-]{1,64}")
                        || !"https".equals(termsUri.getScheme()) || termsUri.getHost() == null
                        || termsUrl.length() > 2048 || termsUri.getPort() == 0
                        || termsUri.getPort() > 65535
                        || termsUri.getRawUserInfo() != null || termsUri.getRawQuery() != null
                        || termsUri.getRawFragment() != null
                        || !termsUri.normalize().equals(termsUri)) throw new Exception();
                this.termsVersion = termsVersion;
                this.termsUrl = termsUrl;
                // Exactly one of privacyVersion and privacyUrl being null is rejected, so the pair
                // is all-or-nothing.
                if ((privacyVersion == null) != (privacyUrl == null)) throw new Exception();
                // The two-argument constructor runs the same checks on the privacy pair; the built
                // object is discarded and only its exception matters.
                if (privacyUrl != null) new Policy(privacyVersion, privacyUrl);
                this.privacyVersion = privacyVersion;
                this.privacyUrl = privacyUrl;
            } catch (Exception ignored) {
                throw new IllegalArgumentException("account_terms_config_invalid");
            }
        }
    }

    /**
     * Prefix joined to each file name in asset() before opening it from the host's assets.
     */
    private static final String UI_ASSET_DIRECTORY = "unified-cn-login/";

    /**
     * Held weakly so this object does not keep a finished Activity alive; destroy() clears it so
     * any later present() fails with account_activity_unavailable.
     */
    private final WeakReference<Activity> activity;
    private final NativeAccountHttpClient.Config config;
    private final Policy policy;
    private final NativeAccountHttpClient client;
    private final Executor worker;
    private final NativeAccountLoginStore store;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most one Screen at a time: set in present(), cleared in Screen.finish(), and checked by
     * each setter to refuse changes mid-presentation.
     */
    private Screen active;
    /**
     * Already filtered by permittedSocialProviders; one button is built per entry when social is
     * set.
     */
    private String[] socialProviders = new String[0];
    private SocialLogin social;
    private PasswordRecovery recovery;
    private RegistrationPresentation registrationPresentation;
    private LoginActionObserver loginActionObserver;
    /**
     * Never reset, so each instance accepts one observer in its lifetime; removing it does not
     * allow a second install.
     */
    private boolean loginActionObserverInstalled;

    /**
     * Allowed only for the global market and before any Screen is active; null removes the
     * presentation.
     */
    public void setRegistrationPresentation(RegistrationPresentation presentation) {
        if (!"global".equals(config.market) || active != null) throw new IllegalStateException("account_registration_presentation_scope_invalid");
        registrationPresentation = presentation;
    }

    /**
     * The Activity is used right away to load the language cache and open the store, so it must be
     * live when this runs.
     */
    public NativeAccountLoginUi(Activity activity, NativeAccountHttpClient.Config config,
                                 Policy policy, NativeAccountHttpClient client, Executor worker) {
        this.activity = new WeakReference<>(activity);
        this.config = config;
        this.policy = policy;
        this.client = client;
        this.worker = worker;
        config.loadLanguageCache(activity);
        // The store receives the policy fields joined by newlines, such as version, newline, URL,
        // with the privacy pair appended only when present; two policies that differ in any field
        // give different strings.
        store = new NativeAccountLoginStore(activity, config,
                policy.termsVersion + "\n" + policy.termsUrl
                        + (policy.privacyUrl == null ? "" : "\n" + policy.privacyVersion + "\n" + policy.privacyUrl));
    }

    public void setPasswordRecovery(PasswordRecovery recovery) {
        if (active != null) throw new IllegalStateException("account_login_busy");
        this.recovery = recovery;
    }

    /**
     * In cn a non-null SocialLogin that offers no permitted provider is refused, while in global
     * it is accepted and simply shows no provider buttons. Passing null clears both the
     * collaborator and the provider list.
     */
    public void setSocialLogin(SocialLogin social) {
        if (active != null) throw new IllegalStateException("social_ui_scope_invalid");
        String[] providers = permittedSocialProviders(
                config.market, social == null ? null : social.providers());
        if (social != null && "cn".equals(config.market) && providers.length == 0) {
            throw new IllegalStateException("social_ui_scope_invalid");
        }
        this.social = social;
        this.socialProviders = providers;
    }

    /**
     * Keeps only ids allowed for the market, dropping duplicates while keeping first-seen order.
     * Cn allows one id and global four; any other market yields an empty array, as does a null
     * input. Example: market "cn" with an unlisted id and the allowed id twice gives a one-element
     * array.
     */
    static String[] permittedSocialProviders(String market, String[] providers) {
        LinkedHashSet<String> permitted = new LinkedHashSet<>();
        if (providers != null) for (String provider : providers) {
            if (("cn".equals(market) && "taptap".equals(provider))
                    || ("global".equals(market)
                    && ("google".equals(provider) || "kakao".equals(provider)
                    || "facebook".equals(provider) || "apple".equals(provider)))) {
                permitted.add(provider);
            }
        }
        return permitted.toArray(new String[0]);
    }

    /**
     * Must run on the main looper with no active Screen; a null observer is rejected only after
     * the busy check.
     */
    public void observeLoginActions(LoginActionObserver observer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("account_login_observer_thread_required");
        }
        if (active != null || loginActionObserverInstalled) {
            throw new IllegalStateException("account_login_observer_busy");
        }
        if (observer == null) throw new IllegalArgumentException("account_login_observer_invalid");
        loginActionObserver = observer;
        loginActionObserverInstalled = true;
    }

    /**
     * Clears the observer only when the same instance is passed; the install flag stays set.
     */
    public void removeLoginActions(LoginActionObserver observer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("account_login_observer_thread_required");
        }
        if (loginActionObserver == observer) loginActionObserver = null;
    }

    /**
     * Skipped when no observer is set or the form is no longer the active Screen, so late calls
     * from a finished Screen never reach the observer.
     */
    private void notifyLoginAction(Screen form, String operation) {
        LoginActionObserver observer = loginActionObserver;
        if (observer == null || active != form) return;
        try {
            observer.starting(form.host, form, operation);
        } catch (Throwable ignored) {
            // Observer failures are ignored.
        }
    }

    /**
     * All checks run on the main looper in this order: presentation scope still active, host
     * Activity alive, no other Screen active. Each early exit reports its own failure code without
     * touching active.
     */
    public void present(UnifiedSdkBridge.Callback callback) {
        main.post(() -> {
            if (!NativePresentationScope.active(callback)) {
                callback.failure("account_login_cancelled");
                return;
            }
            Activity current = activity.get();
            if (current == null || current.isFinishing() || current.isDestroyed()) {
                callback.failure("account_activity_unavailable");
                return;
            }
            if (active != null) {
                callback.failure("account_login_busy");
                return;
            }
            // active is assigned before start() so a failure inside start() can be closed through
            // that Screen's finish(); if the constructor throws, active is still null and the
            // callback is failed directly.
            try {
                active = new Screen(current, callback);
                active.start();
            } catch (Exception ignored) {
                Screen failed = active;
                if (failed != null) failed.finish(null, "account_ui_unavailable");
                else callback.failure("account_ui_unavailable");
            }
        });
    }

    /**
     * Posted so it runs after any pending present(); finish reports account_login_cancelled and
     * does nothing if the Screen already completed.
     */
    public void cancelPresentation() {
        main.post(() -> {
            Screen current = active;
            if (current != null) current.finish(null, "account_login_cancelled");
        });
    }

    /**
     * Clearing the reference first makes any present() queued after this one fail, then the
     * current Screen is cancelled.
     */
    public void destroy() {
        main.post(() -> {
            activity.clear();
            Screen current = active;
            if (current != null) current.finish(null, "account_login_cancelled");
        });
    }

    /**
     * Only the stored quick session is dropped; a remembered password stays in the store.
     */
    public void forgetPassword() {
        store.forgetQuickSession();
    }

    /**
     * Silently ignores anything that is not an account:session value with a well-formed access
     * token and a session belonging to this application and distribution id. Screen.revoke passes
     * sessions here, so such values are never logged out.
     */
    public void rejectSession(JSONObject value) {
        if (value == null
                || !"account:session".equals(value.optString("scope"))
                || !value.optString("access_token").matches("us1_a_[A-Za-z0-9_-]{43}")
                || value.optJSONObject("session") == null
                || !config.applicationId.equals(value.optJSONObject("session").optString("application_id"))
                || !config.distributionId.equals(value.optJSONObject("session").optString("distribution_id"))) return;
        // Runs on the worker; if the executor rejects the task nothing is forgotten and no logout
        // is sent.
        try {
            worker.execute(() -> {
                // In cn the stored quick session is dropped only when its refresh token equals the
                // rejected one, so rejecting an older session leaves a newer saved one intact.
                if ("cn".equals(config.market)) {
                    JSONObject saved = store.quickSession();
                    if (saved != null && value.optString("refresh_token").equals(saved.optString("refresh_token"))) {
                        store.forgetQuickSession();
                    }
                }
                // Logout is sent with the rejected access token and an empty body; any failure is
                // ignored because the caller has already discarded the session.
                try {
                    client.request(new JSONObject()
                            .put("operation", "logout")
                            .put("body", new JSONObject())
                            .put("accessToken", value.getString("access_token")));
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Cn only: the rotated session is validated by NativeAccountResponses.session and replaces the
     * stored quick session; any failure drops the stored quick session instead of keeping a stale
     * one.
     */
    public void rotatedSession(JSONObject value) {
        if (!"cn".equals(config.market)) return;
        try {
            store.rotateQuickSession(NativeAccountResponses.session(value, config));
        } catch (Exception ignored) {
            store.forgetQuickSession();
        }
    }

    /**
     * Every visible string passes through config.label, keyed by its Chinese source text.
     */
    private String text(String zh) {
        return config.label(zh);
    }

    /**
     * Maps error codes to user messages; any code not listed, including cancellation in the cn
     * market, falls back to the generic service-unavailable message.
     */
    private String message(String code) {
        if ("global".equals(config.market) && "account_login_cancelled".equals(code)) return text("取消");
        if ("cn_registration_phone_already_registered".equals(code)) {
            return text("该手机号已绑定账号，请使用短信验证码登录");
        }
        if ("email_registration_code_invalid".equals(code)) {
            return text("邮箱验证码错误或已失效，请重新获取");
        }
        if ("account_http_422".equals(code)) return text("验证码错误、过期或输入无效，请检查后重试");
        if ("account_http_503".equals(code)) return text("账号服务暂不可用，请稍后重试");
        if ("account_http_401".equals(code)) return text("账号或密码错误");
        if ("account_http_409".equals(code)) return text("账号暂不可用，请检查后重试");
        if ("account_http_429".equals(code)) return text("操作过于频繁，请稍后再试");
        if ("account_network_unavailable".equals(code)
                || "account_refresh_not_sent".equals(code)) return text("网络连接失败，请重试");
        if ("account_storage_unavailable".equals(code)) return text("无法保存登录协议，请重试");
        return text("账号服务暂不可用，请稍后重试");
    }

    /**
     * One presentation of the dialog. It is built and used on the main thread, while worker tasks
     * read a few fields and post their results back. completed ensures that only the first
     * finish() call reports to the callback.
     */
    private final class Screen {
        private final Activity host;
        private final UnifiedSdkBridge.Callback callback;
        /**
         * Set once by finish(); worker tasks and posted runnables check it through cancelled()
         * before acting.
         */
        private final AtomicBoolean completed = new AtomicBoolean();
        private final Context theme;
        private final LinearLayout body, alternatives, card;
        private final EditText login, password, confirmation, smsCode;
        private final FrameLayout passwordRow, confirmationRow;
        private FrameLayout cnAccountRow;
        private final ImageButton clearAccount, accountHistory, eye;
        private final LinearLayout smsRow;
        private final Button submit, mode, recover, smsMode, smsSend, registrationKind;
        private final CheckBox remember, terms;
        private final TextView status;
        private TextView cnHeading, cnQuickAccount;
        private Button cnDocument, cnPrivacy, cnSwitchAccount;
        private LinearLayout cnActions, cnButtons, cnAgreement;
        private View cnAccountDivider;
        private final View passwordDivider, confirmationDivider;
        /**
         * Quick session chosen for the current login; any login or password edit, or a mode
         * change, clears it so submit() falls back to the password or SMS path.
         */
        private JSONObject savedQuickSession;
        private boolean registering;
        private boolean emailRegistering;
        private boolean smsLogging;
        /**
         * True while the dialog offers a remembered method with the account shown read-only;
         * renderCnOriginalLayout then shows the heading, masked account and a single login button.
         */
        private boolean rememberedChoice;
        /**
         * Mounted means the presenter currently owns the registration form; used records that
         * enter() ran, so finish() can still call leave(true) and clear a generated login.
         */
        private boolean registrationPresentationMounted;
        private boolean registrationPresentationUsed;
        /**
         * Set by persistenceFailed in cn when a local write fails after login; it only triggers a
         * toast on success.
         */
        private boolean persistenceWarning;
        /**
         * smsLoginKey is reused for every retry of one SMS login; smsIssueKey is reused for every
         * retry of one code request until that request succeeds or its cooldown clears the key.
         */
        private String smsLoginKey = "";
        private String smsChallenge = "", smsIssueKey = "";
        /**
         * Wall-clock time before which the send button stays disabled; 0 means no cooldown.
         */
        private long smsRetryAfter;
        /**
         * Per phone number, the epoch millis of the next Asia/Shanghai midnight after a
         * daily-limit error; smsDailyLimited compares against it.
         */
        private final Map<String, Long> smsDailyLimits = new HashMap<>();
        private CountDownTimer smsCountdown;
        private long smsExpires;
        private boolean busy;
        /**
         * Raised around code-driven checkbox and text changes so listeners do not write the
         * remember flag, revoke terms, or drop the quick session as if the user had acted.
         */
        private boolean changing;
        /**
         * Last size applied to the dialog window; resizeWindow returns early when nothing changed,
         * which stops its global layout listener from resizing on every pass.
         */
        private int windowWidth;
        private int windowHeight;
        private final ViewTreeObserver.OnGlobalLayoutListener windowLayout = this::resizeWindow;
        private String rememberedMethod = "";
        private final List<Button> socialButtons = new ArrayList<>();
        private final AlertDialog dialog;

        /**
         * Builds the default form first, then prepareCnOriginalLayout rearranges the same views,
         * so later code depends on the view order built here. asset() throws on a missing image,
         * which makes present() report account_ui_unavailable.
         */
        private Screen(Activity host, UnifiedSdkBridge.Callback callback) {
            this.host = host;
            this.callback = callback;
            theme = new ContextThemeWrapper(host, android.R.style.Theme_Material_Light_Dialog_Alert);
            body = new LinearLayout(theme);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(16), dp(16), dp(16), dp(12));
            alternatives = new LinearLayout(theme);
            alternatives.setOrientation(LinearLayout.VERTICAL);
            alternatives.setPadding(dp(16), dp(8), dp(16), dp(8));
            card = new LinearLayout(theme);
            card.setTag("account-card");
            card.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setColor(Color.rgb(251, 249, 255));
            cardBackground.setCornerRadius(dp(8));
            card.setBackground(cardBackground);
            card.addView(body);
            card.addView(alternatives);
            // Login is capped at 255 characters; global shows a hint mentioning email as well.
            login = input("global".equals(config.market) ? "账号或邮箱" : "账号", "account-login", false, 255);
            FrameLayout accountRow = inputRow(login, "mch_account_sign.png");
            clearAccount = icon("mch_circle_clear.png", "清空账号");
            clearAccount.setTag("account-clear");
            addEnd(accountRow, clearAccount);
            clearAccount.setOnClickListener(view -> login.setText(""));
            accountHistory = icon("mch_account_sign.png", "账号记录");
            accountHistory.setTag("account-history");
            // The history button sits 38dp in from the end so it lies just left of the clear
            // button at the edge; login's end padding of 76dp keeps text from running under both.
            FrameLayout.LayoutParams historyParams = new FrameLayout.LayoutParams(dp(38), dp(40), Gravity.END | Gravity.CENTER_VERTICAL);
            historyParams.rightMargin = dp(38);
            accountRow.addView(accountHistory, historyParams);
            login.setPadding(dp(10), 0, dp(76), 0);
            accountHistory.setOnClickListener(view -> showAccountHistory());
            body.addView(accountRow, row(40, 0));
            body.addView(divider(), row(1, 0));
            password = input("密码", "account-password", true, 4096);
            passwordRow = inputRow(password, "mch_pwd_sign.png");
            eye = icon("mch_eye_close.png", "显示密码");
            eye.setTag("account-eye");
            addEnd(passwordRow, eye);
            body.addView(passwordRow, row(40, 10));
            passwordDivider = divider();
            body.addView(passwordDivider, row(1, 0));
            eye.setOnClickListener(view -> {
                // The field is hidden when its type is exactly text plus password variation, so a
                // click from that state shows the text and swaps in the open-eye image and "hide"
                // label; a click from the visible state reverses all three.
                boolean show = this.password.getInputType() == (InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setInputType(InputType.TYPE_CLASS_TEXT
                        | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Moving the cursor to the end keeps it after the last character once the input
                // type change redraws the field.
                password.setSelection(password.length()); eye.setImageDrawable(asset(show ? "mch_eye_open.png" : "mch_eye_close.png", 18));
                eye.setContentDescription(text(show ? "隐藏密码" : "显示密码"));
                NativeAccountUiCompat.tooltip(eye, text(show ? "隐藏密码" : "显示密码"));
            });
            // Confirmation is capped at 128 characters, matching the registration password limit
            // checked in submit().
            confirmation = input("确认密码", "account-confirmation", true, 128);
            confirmationRow = inputRow(confirmation, "mch_pwd_sign.png");
            confirmationRow.setVisibility(View.GONE);
            body.addView(confirmationRow, row(40, 10));
            confirmationDivider = divider();
            confirmationDivider.setVisibility(View.GONE);
            body.addView(confirmationDivider, row(1, 0));
            smsRow = new LinearLayout(theme);
            smsRow.setGravity(Gravity.CENTER_VERTICAL);
            smsRow.setVisibility(View.GONE);
            // Numeric keyboard and a 6-character cap, matching the [0-9]{6} checks in submit().
            smsCode = input("6位验证码", "account-sms-code", false, 6);
            smsCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            smsRow.addView(smsCode, new LinearLayout.LayoutParams(0, dp(40), 1));
            smsSend = button("获取验证码", "account-sms-send");
            smsSend.setTextColor(Color.rgb(0, 90, 255));
            smsRow.addView(smsSend, new LinearLayout.LayoutParams(dp(100), dp(40)));
            // The same send button requests an email code in email registration and an SMS code
            // otherwise; each sender checks its own mode before doing anything.
            smsSend.setOnClickListener(view -> {
                if (emailRegistering) sendRegistrationEmail();
                else sendRegistrationSms();
            });
            body.addView(smsRow, row(40, 8));
            remember = checkBox("记住密码", "account-remember");
            body.addView(remember, row(28, 6));
            // User toggles persist immediately; constructor and form-filling code set changing so
            // their changes are not written back.
            remember.setOnCheckedChangeListener((box, value) -> {
                if (!changing) store.setRememberEnabled(value);
            });
            LinearLayout authActions = new LinearLayout(theme);
            authActions.setGravity(Gravity.CENTER_VERTICAL);
            registrationKind = button("账号注册", "account-registration-kind");
            // Stays in registration and flips between email and non-email registration.
            registrationKind.setOnClickListener(view -> setMode(true, !emailRegistering));
            mode = button("没有账号？去注册>", "account-mode");
            mode.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            authActions.addView(mode, new LinearLayout.LayoutParams(0, dp(32), 1));
            mode.setOnClickListener(view -> setMode(!registering));
            recover = button("忘记密码", "account-recover");
            // Chosen once here from the recovery set before present(); setPasswordRecovery cannot
            // change it while this Screen exists.
            recover.setVisibility(recovery == null ? View.GONE : View.VISIBLE);
            authActions.addView(recover, new LinearLayout.LayoutParams(0, dp(40), 1));
            mode.setLayoutParams(new LinearLayout.LayoutParams(0, dp(40), 1));
            alternatives.addView(authActions, row(40, 0));
            // busy is set before the collaborator runs; cancelled() is checked again after setBusy
            // because the registration presentation's busy callback can end the Screen.
            recover.setOnClickListener(view -> {
                if (busy || cancelled() || recovery == null) return;
                setBusy(true);
                if (cancelled()) return;
                recovery.present(host, new UnifiedSdkBridge.Callback() {
                    @Override public void success(JSONObject session) {
                        // Outside cn a successful reset clears the stored password and asks the
                        // user to log in again; completed is checked because the dialog may have
                        // closed meanwhile.
                        if (!"cn".equals(config.market)) {
                            main.post(() -> {
                                if (completed.get()) return;
                                store.forget(); password.setText(""); setBusy(false);
                                status.setText(text("密码已重置，请重新登录"));
                            });
                            return;
                        }
                        // Credentials are taken on the callback's thread before posting; only a
                        // NativeCnPasswordRecovery can supply them, other recovery types give
                        // null.
                        JSONObject reset = recovery instanceof NativeCnPasswordRecovery
                                ? ((NativeCnPasswordRecovery) recovery).takeCompletedCredentials() : null;
                        main.post(() -> {
                            if (completed.get()) return;
                            store.forgetQuickSession();
                            savedQuickSession = null;
                            setBusy(false);
                            setMode(false);
                            // With credentials, the store is told the password changed for that
                            // login and both fields are filled; without them the stored password
                            // is forgotten and the field cleared.
                            if (reset != null) {
                                store.passwordChanged(reset.optString("login"));
                                login.setText(reset.optString("login"));
                                password.setText(reset.optString("password"));
                            } else {
                                store.forget();
                                password.setText("");
                            }
                            status.setText(text("密码已重置，请使用新密码登录"));
                        });
                    }

                    // Any recovery failure just re-enables the form; no message is shown.
                    @Override public void failure(String code) {
                        main.post(() -> { if (!completed.get()) setBusy(false); });
                    }
                });
            });
            smsMode = button("短信验证码登录", "account-sms-mode");
            smsMode.setVisibility("cn".equals(config.market) ? View.VISIBLE : View.GONE);
            alternatives.addView(smsMode, row(32, 0));
            smsMode.setOnClickListener(view -> setSmsMode());
            submit = button("登录", "account-submit");
            submit.setTextColor(Color.WHITE);
            submit.setTextSize(14);
            GradientDrawable submitBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(0, 90, 255), Color.rgb(1, 143, 255)});
            submitBackground.setCornerRadius(dp(8));
            submit.setBackground(submitBackground);
            body.addView(submit, row(44, 6));
            submit.setOnClickListener(view -> submit());
            LinearLayout terms = new LinearLayout(theme);
            terms.setGravity(Gravity.CENTER_VERTICAL);
            this.terms = checkBox("已阅读并同意", "account-terms");
            terms.addView(this.terms, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
            status = new TextView(theme);
            status.setTextSize(12);
            status.setTextColor(Color.rgb(180, 45, 45));
            status.setTag("account-status");
            status.setVisibility(View.GONE);
            // Empty status text hides the view; each change posts a resize so the window grows or
            // shrinks with the message.
            status.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    status.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
                    main.post(()->resizeWindow());
                }

                @Override public void afterTextChanged(Editable editable) {}
            });
            // Unchecking by the user revokes stored acceptance for the current login. Checking
            // clears only the agree-first prompt, so other errors stay visible.
            this.terms.setOnCheckedChangeListener((box, checked) -> {
                if (!checked && !changing) store.revokeTerms(login.getText().toString());
                if (checked && !busy && status.getText().toString().equals(text("请先勾选同意用户协议"))) {
                    status.setText("");
                }
            });
            Button document = button("《用户协议》", "account-document");
            document.setOnClickListener(view -> {
                try {
                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policy.termsUrl)));
                } catch (Exception ignored) {
                    status.setText(text("无法打开用户协议，请稍后重试"));
                }
            });
            terms.addView(document, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
            alternatives.addView(terms, row(44, 4));
            // With a privacy document the checkbox moves onto its own line above the links, and
            // the two links share the row equally; global additionally lets each view grow with
            // its text.
            if (policy.privacyUrl != null) {
                Button privacy = button("《隐私政策》", "account-privacy-document");
                privacy.setOnClickListener(view -> {
                    try {
                        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policy.privacyUrl)));
                    } catch (Exception ignored) {
                        status.setText(text("无法打开协议，请稍后重试"));
                    }
                });
                this.terms.setText(text("已阅读并同意用户协议及隐私政策"));
                terms.removeView(this.terms);
                // Inserted at the index the links row had, which puts the checkbox directly above
                // it.
                alternatives.addView(this.terms, alternatives.indexOfChild(terms), row(44, 0));
                document.setLayoutParams(new LinearLayout.LayoutParams(0, dp(36), 1));
                terms.addView(privacy, new LinearLayout.LayoutParams(0, dp(36), 1));
                terms.setLayoutParams(row(36, 0));
                if ("global".equals(config.market)) {
                    this.terms.setMinHeight(dp(44));
                    this.terms.setMinimumHeight(dp(44));
                    this.terms.setLayoutParams(row(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                    document.setMinHeight(dp(36)); document.setMinimumHeight(dp(36));
                    privacy.setMinHeight(dp(36)); privacy.setMinimumHeight(dp(36));
                    document.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    privacy.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    terms.setMinimumHeight(dp(36));
                    terms.setLayoutParams(row(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                }
            }
            // socialProviders is already filtered for the market, so each button maps to a
            // permitted id.
            if (social != null) for (String provider : socialProviders) {
                Button button = socialButton(provider);
                socialButtons.add(button);
                alternatives.addView(button, row(44, 6));
                button.setOnClickListener(view -> socialLogin(provider));
            }
            FrameLayout statusWrap = new FrameLayout(theme);
            statusWrap.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            alternatives.addView(statusWrap, row(32, 2));
            ScrollView scroll = new ScrollView(theme);
            scroll.setTag("account-overflow"); scroll.setFillViewport(true); scroll.addView(card);
            // FLAG_ALT_FOCUSABLE_IM is cleared after content is set so the soft keyboard can
            // appear for the dialog's EditText fields.
            dialog = new AlertDialog(theme) {
                @Override protected void onCreate(Bundle state) {
                    super.onCreate(state);
                    setContentView(scroll);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
            };
            dialog.setCanceledOnTouchOutside(false);
            // Any dismissal reports cancellation; when finish() itself dismisses, completed is
            // already set and this second call returns at once.
            dialog.setOnDismissListener(view -> finish(null, "account_login_cancelled"));
            // Each login edit resets everything tied to the old account: password, confirmation,
            // SMS code, challenge and both keys, expiry, cooldown and the quick session.
            login.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    password.setText("");
                    confirmation.setText("");
                    // The remembered password is restored only in plain password-login mode, never
                    // while registering or using SMS.
                    if (!registering && !smsLogging) restoreRememberedPassword(text.toString());
                    smsCode.setText("");
                    smsChallenge="";smsIssueKey="";smsLoginKey="";smsExpires=0;
                    savedQuickSession = null;
                    stopSmsCooldown();
                    refreshSmsSend();
                    if (smsLogging) {
                        smsRow.setVisibility(View.VISIBLE);
                        status.setText("");
                    }
                    changing = true;
                    // Terms follow what the store accepted for this account, but stay unchecked
                    // while the presenter owns registration so a generated account must be agreed
                    // to explicitly.
                    Screen.this.terms.setChecked(registrationPresentationMounted
                            ? false : store.termsAccepted(text.toString()));
                    changing = false;
                }

                @Override public void afterTextChanged(Editable editable) {}
            });
            // Loading the saved remember setting under changing keeps the listener from writing
            // the same value back.
            changing = true;
            remember.setChecked(store.rememberEnabled());
            changing = false;
            // Prefers the login of the remembered password, otherwise the last used account. The
            // login watcher is already attached, so this also runs its reset and terms logic.
            JSONObject remembered = store.remembered();
            login.setText(remembered != null ? remembered.optString("login")
                    : store.lastAccount());
            restoreRememberedPassword(login.getText().toString());
            // Typing a password drops the quick session so submit() sends a password login;
            // code-driven fills set changing first.
            password.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                    if (!changing) savedQuickSession = null;
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            // Must run last because it captures views by position and tag from the form built
            // above.
            prepareCnOriginalLayout();
        }

        /**
         * True once finish() ran or the presentation scope no longer holds this callback; used
         * before and after every step that could outlive the dialog.
         */
        private boolean cancelled() {
            return completed.get() || !NativePresentationScope.active(callback);
        }

        /**
         * Checks the number currently typed, so switching to another number re-enables sending.
         */
        private boolean smsDailyLimited() {
            Long deadline = smsDailyLimits.get(login.getText().toString());
            return deadline != null && deadline > System.currentTimeMillis();
        }

        /**
         * The label is reset only when no cooldown is running, so a running countdown keeps its
         * seconds text; the daily-limit label takes priority.
         */
        private void refreshSmsSend() {
            boolean limited = smsDailyLimited();
            smsSend.setEnabled(!busy && !limited
                    && System.currentTimeMillis() >= smsRetryAfter);
            if (limited) smsSend.setText(text("次数已达上限"));
            else if (System.currentTimeMillis() >= smsRetryAfter) {
                smsSend.setText(text("获取验证码"));
            }
        }

        private void stopSmsCooldown() {
            if (smsCountdown != null) {
                smsCountdown.cancel();
                smsCountdown = null;
            }
            smsRetryAfter = 0L;
        }

        /**
         * Example: an error at any time of day stores the millis of the next 00:00 in
         * Asia/Shanghai. The pending cooldown, issue key and challenge are dropped so nothing from
         * the limited number can be submitted.
         */
        private void markSmsDailyLimited(String phone) {
            Calendar next = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            next.add(Calendar.DAY_OF_MONTH, 1);
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            smsDailyLimits.put(phone, next.getTimeInMillis());
            stopSmsCooldown();
            smsIssueKey = "";
            smsChallenge = "";
            smsExpires = 0L;
            refreshSmsSend();
        }

        private void cnDetach(View view) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        /**
         * Non-negative heights are font-scaled dp values; negative values are layout constants
         * such as WRAP_CONTENT and pass through unchanged.
         */
        private void cnAdd(View view, int height, int topDp) {
            cnDetach(view);
            body.addView(view, row(height >= 0 ? cnHeight(height) : height, topDp));
        }

        /**
         * Scales a dp size by the user's font scale, never below 1. Example: fontScale 1.3 and 38
         * gives 49; fontScale 0.85 leaves 38.
         */
        private int cnHeight(int baseDp) {
            float scale = Math.max(1f, host.getResources().getConfiguration().fontScale);
            return Math.round(baseDp * scale);
        }

        /**
         * StateListDrawable uses the first matching state, so pressed is listed before disabled
         * and the empty default last.
         */
        private Drawable cnSurface() {
            GradientDrawable normal = new GradientDrawable();
            normal.setColor(Color.rgb(251, 249, 255)); normal.setCornerRadius(dp(10));
            GradientDrawable pressed = new GradientDrawable();
            pressed.setColor(Color.rgb(253, 250, 254)); pressed.setCornerRadius(dp(20));
            GradientDrawable disabled = new GradientDrawable();
            disabled.setColor(Color.rgb(251, 249, 255)); disabled.setCornerRadius(dp(20));
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            drawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
            drawable.addState(new int[]{}, normal);
            return drawable;
        }

        private void prepareCnOriginalLayout() {
            // Captures views by position: the login's parent is the account row, and index 1 of
            // body is the divider added right after it in the constructor.
            cnAccountRow = (FrameLayout) login.getParent();
            cnAccountDivider = body.getChildAt(1);
            cnDocument = card.findViewWithTag("account-document");
            cnPrivacy = card.findViewWithTag("account-privacy-document");
            cnActions = new LinearLayout(theme);
            cnActions.setGravity(Gravity.CENTER_VERTICAL);
            cnButtons = new LinearLayout(theme);
            cnButtons.setGravity(Gravity.CENTER_VERTICAL);
            cnAgreement = new LinearLayout(theme);
            cnAgreement.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            cnHeading = new TextView(theme);
            cnHeading.setTextSize(20);
            cnHeading.setTextColor(Color.rgb(51, 51, 51));
            cnHeading.setGravity(Gravity.CENTER_VERTICAL);
            cnQuickAccount = new TextView(theme);
            cnQuickAccount.setTextSize(19);
            cnQuickAccount.setTextColor(Color.rgb(35, 35, 40));
            cnQuickAccount.setGravity(Gravity.CENTER);
            cnSwitchAccount = button("其他登录方式", "account-switch");
            cnSwitchAccount.setOnClickListener(view -> {
                if (busy) return;
                setMode(false);
                password.setText("");
            });
            card.setBackgroundColor(Color.TRANSPARENT);
            body.setBackground(cnSurface());
            alternatives.setPadding(0, 0, 0, 0);
            alternatives.setBackgroundColor(Color.TRANSPARENT);
            accountHistory.setImageDrawable(asset("mch_account_down.png", 18));
            FrameLayout.LayoutParams history = new FrameLayout.LayoutParams(dp(38), dp(36), Gravity.END | Gravity.CENTER_VERTICAL);
            accountHistory.setLayoutParams(history);
            FrameLayout.LayoutParams clear = new FrameLayout.LayoutParams(dp(38), dp(36), Gravity.END | Gravity.CENTER_VERTICAL);
            clear.rightMargin = dp(34);
            clearAccount.setLayoutParams(clear);
            login.setPadding(dp(10), 0, dp(58), 0);

            // From here to the end of this method the local name login is the submit gradient, not
            // the login field.
            GradientDrawable login = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(0, 90, 255), Color.rgb(1, 143, 255)});
            login.setCornerRadius(dp(18)); submit.setBackground(login);
            GradientDrawable otherMethodBackground = new GradientDrawable();
            otherMethodBackground.setColor(Color.rgb(245, 251, 255));
            otherMethodBackground.setCornerRadius(dp(18));
            otherMethodBackground.setStroke(dp(1), Color.rgb(33, 177, 235));
            smsMode.setBackground(otherMethodBackground);
            smsMode.setTextColor(Color.rgb(33, 177, 235));
            smsMode.setTextSize(14);
            smsCode.setHint(text("短信验证码"));
            smsCode.setPadding(dp(10), 0, dp(10), 0);
            smsSend.setText(text("发送验证码"));
            GradientDrawable resend = new GradientDrawable();
            resend.setColor(Color.rgb(245, 250, 255)); resend.setCornerRadius(dp(4));
            resend.setStroke(dp(1), Color.rgb(0, 115, 255)); smsSend.setBackground(resend);
            smsSend.setTextColor(Color.rgb(0, 115, 255));
            LinearLayout.LayoutParams resendLayout = new LinearLayout.LayoutParams(dp(92), dp(cnHeight(38)));
            resendLayout.leftMargin = dp(8); smsSend.setLayoutParams(resendLayout);
            smsCode.setLayoutParams(new LinearLayout.LayoutParams(0, dp(cnHeight(38)), 1));
            terms.setText(text("已阅读并同意"));
            terms.setPadding(0, 0, 0, 0); terms.setMinHeight(0); terms.setMinimumHeight(0);
            cnDocument.setGravity(Gravity.CENTER_VERTICAL);
            if (cnPrivacy != null) cnPrivacy.setGravity(Gravity.CENTER_VERTICAL);
            renderCnOriginalLayout();
        }

        /**
         * Rebuilds the whole form from scratch on each call: every known view is detached, the
         * containers are emptied, and one of three layouts is added to body: a remembered choice,
         * registration or SMS, or plain password login. alternatives is then hidden, so everything
         * visible lives in body.
         */
        private void renderCnOriginalLayout() {
            if (cnAccountRow == null) return;
            for (View view : new View[]{login, password, confirmation, cnAccountRow, cnAccountDivider,
                    passwordRow, passwordDivider, confirmationRow, confirmationDivider, smsRow, remember,
                    mode, recover, smsMode, registrationKind,
                    submit, terms, cnDocument, cnPrivacy, status, cnHeading, cnQuickAccount,
                    cnSwitchAccount}) cnDetach(view);
            body.removeAllViews();
            alternatives.removeAllViews();
            cnActions.removeAllViews();
            cnButtons.removeAllViews();
            cnAgreement.removeAllViews();
            card.setOrientation(LinearLayout.VERTICAL);
            body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            alternatives.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Top padding is 18dp for the heading-led layouts and 14dp for plain password login.
            body.setPadding(dp(20), dp(registering || smsLogging || savedQuickSession != null
                    ? 18 : 14), dp(20), dp(16));
            boolean accessibility = rememberedChoice || savedQuickSession != null;
            boolean cn = "cn".equals(config.market);
            // The footer stacks vertically above 1.15 font scale or when the localized register
            // label is longer than 24 characters.
            boolean stackedFooter = host.getResources().getConfiguration().fontScale > 1.15f
                    || text("没有账号？去注册>").length() > 24;
            if (accessibility) {
                String remembered = login.getText().toString();
                // An empty remembered method counts as SMS when the login is an 11-digit mainland
                // mobile number. Example: "13812345678" shows as "138****5678"; a password login
                // shows unmasked.
                boolean sms = "sms".equals(rememberedMethod)
                        || rememberedMethod.isEmpty() && remembered.matches("1[3-9][0-9]{9}");
                String method = rememberedMethod.isEmpty()
                        ? (sms ? "sms" : "password") : rememberedMethod;
                cnHeading.setText(methodLabel(method));
                cnHeading.setGravity(Gravity.CENTER);
                cnAdd(cnHeading, 38, 0);
                cnQuickAccount.setText(sms ? remembered.substring(0, 3) + "****"
                        + remembered.substring(7) : remembered);
                cnAdd(cnQuickAccount, 38, 8);
                submit.setText(text("登录"));
                cnAdd(submit, 44, 14);
                cnAdd(cnSwitchAccount, 44, 8);
            } else if (registering || smsLogging) {
                // The heading depends on market: phone registration or phone login in cn, and
                // email or plain registration in global.
                cnHeading.setText(text(cn ? registering ? "手机号注册" : "手机号登录"
                        : emailRegistering ? "邮箱注册" : "注册"));
                cnAdd(cnHeading, 30, 0);
                login.setPadding(dp(10), 0, dp(10), 0);
                password.setPadding(dp(10), 0, dp(10), 0);
                confirmation.setPadding(dp(10), 0, dp(10), 0);
                password.setHint(text(cn && registering ? "密码（8至128位）" : "密码"));
                cnAdd(login, 38, 8);
                if (cn || emailRegistering) cnAdd(smsRow, 38, 8);
                if (registering) { cnAdd(password, 38, 8); cnAdd(confirmation, 38, 8); }
                submit.setText(text(cn && registering ? "注册并登录" : registering ? "注册" : "登录"));
                cnAdd(submit, 38, 14);
                // The control that leaves this mode is relabelled as the way back; the SMS toggle
                // also loses its background so it reads as a link.
                Button toggle = registering ? mode : smsMode;
                toggle.setText(text("返回账号登录"));
                toggle.setGravity(Gravity.CENTER);
                if (toggle == smsMode) {
                    toggle.setBackgroundColor(Color.TRANSPARENT);
                    toggle.setTextColor(Color.rgb(0, 115, 255));
                    toggle.setTextSize(13);
                }
                cnAdd(toggle, 38, 8);
                // Global registration also gets a switch between email and the other kind,
                // labelled with the kind not currently shown.
                if (!cn) {
                    registrationKind.setText(text(emailRegistering
                            ? registrationPresentation == null ? "账号注册" : "快速注册"
                            : "邮箱注册"));
                    cnAdd(registrationKind, 38, 0);
                }
            } else {
                boolean stack = stackedFooter;
                login.setPadding(dp(10), 0, dp(58), 0);
                password.setPadding(dp(10), 0, dp(40), 0);
                password.setHint(text("密码"));
                // login and password were detached above, so they are put back into their icon
                // rows with the 38dp start margin that clears the leading icon.
                FrameLayout.LayoutParams loginLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                loginLayout.leftMargin = dp(38);
                cnAccountRow.addView(login, loginLayout);
                FrameLayout.LayoutParams passwordLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                passwordLayout.leftMargin = dp(38);
                passwordRow.addView(password, passwordLayout);
                // Re-added fields would otherwise cover the end buttons, so these are raised back
                // on top.
                clearAccount.bringToFront(); accountHistory.bringToFront(); eye.bringToFront();
                cnAdd(cnAccountRow, 36, 0);
                cnAdd(cnAccountDivider, 1, 0);
                cnAdd(passwordRow, 36, 10);
                cnAdd(passwordDivider, 1, 0);
                cnAdd(remember, 24, 6);
                SpannableString registerText = new SpannableString(text("没有账号？去注册>"));
                mode.setText(registerText);
                mode.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                recover.setText(text("忘记密码"));
                recover.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                mode.setMinHeight(dp(cnHeight(24)));
                recover.setMinHeight(dp(cnHeight(24)));
                cnActions.addView(mode, new LinearLayout.LayoutParams(0,
                        stack ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(24), 1));
                cnActions.addView(recover, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        stack ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(24)));
                cnAdd(cnActions, stack ? ViewGroup.LayoutParams.WRAP_CONTENT : 24, 6);
                cnButtons.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(cnHeight(44))));
                cnAdd(cnButtons, 44, 8);
            }
            // Width of the agreement line: checkbox text, 28dp for the check icon, and the link
            // text or texts.
            float agreementWidth = terms.getPaint().measureText(terms.getText().toString())
                    + dp(28) + cnDocument.getPaint().measureText(cnDocument.getText().toString())
                    + (cnPrivacy == null ? 0 : cnPrivacy.getPaint().measureText(cnPrivacy.getText().toString()));
            // Stack the agreement when the footer is enlarged or the line is wider than 245dp.
            boolean stackedAgreement = stackedFooter || agreementWidth > dp(245);
            cnAgreement.setOrientation(stackedAgreement ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            cnAgreement.addView(terms, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(cnHeight(22))));
            // When stacked, the links go into a nested vertical layout under the checkbox;
            // otherwise they share cnAgreement's single row.
            LinearLayout legalLine = stackedAgreement
                    ? new LinearLayout(theme) : cnAgreement;
            if (stackedAgreement) {
                legalLine.setOrientation(LinearLayout.VERTICAL);
                legalLine.setGravity(Gravity.CENTER_VERTICAL);
                cnAgreement.addView(legalLine, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int legalWrap = stackedAgreement
                    ? LinearLayout.LayoutParams.MATCH_PARENT
                    : LinearLayout.LayoutParams.WRAP_CONTENT;
            legalLine.addView(cnDocument, new LinearLayout.LayoutParams(
                    legalWrap,
                    stackedAgreement ? LinearLayout.LayoutParams.WRAP_CONTENT : dp(22)));
            if (cnPrivacy != null) legalLine.addView(cnPrivacy, new LinearLayout.LayoutParams(
                    stackedAgreement ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                    stackedAgreement ? LinearLayout.LayoutParams.WRAP_CONTENT : dp(22)));
            cnDetach(cnAgreement);
            // The agreement sits just before the submit button, or before its wrapper in password
            // mode; index 0 is the fallback if neither is in body.
            int agreementInsert = body.indexOfChild(accessibility || registering || smsLogging
                    ? submit : cnButtons);
            if (agreementInsert < 0) agreementInsert = 0;
            body.addView(cnAgreement, agreementInsert, row(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 10));
            cnAdd(status, ViewGroup.LayoutParams.WRAP_CONTENT, 4);
            // Alternative method icons appear only outside the remembered-choice layout; in cn
            // password mode the SMS toggle joins them as an icon.
            if (!accessibility) {
                LinearLayout other = new LinearLayout(theme);
                other.setTag("account-method-icons");
                other.setGravity(Gravity.CENTER);
                List<Button> available = new ArrayList<>();
                if (cn && !smsLogging && !registering) {
                    configureMethodIcon(smsMode, "sms");
                    smsMode.setVisibility(View.VISIBLE);
                    available.add(smsMode);
                }
                available.addAll(socialButtons);
                // Each button is moved into its own equal-width cell, so the icon row divides its
                // width evenly among the available methods.
                for (Button button : available) {
                    cnDetach(button);
                    FrameLayout cell = new FrameLayout(theme);
                    cell.addView(button, new FrameLayout.LayoutParams(dp(48), dp(52), Gravity.CENTER));
                    other.addView(cell, new LinearLayout.LayoutParams(0, dp(56), 1));
                }
                if (!available.isEmpty()) cnAdd(other, 56, 8);
            }
            alternatives.setVisibility(View.GONE);
            body.requestLayout();
            card.requestLayout();
            resizeWindow();
        }

        /**
         * Fills the password only when remember is checked and the saved login equals the given
         * account exactly.
         */
        private void restoreRememberedPassword(String account) {
            JSONObject datum = store.remembered();
            if (!remember.isChecked() || datum == null
                    || !account.equals(datum.optString("login"))) return;
            password.setText(datum.optString("password"));
        }

        /**
         * The list shows stored accounts plus a final clear-history item; choosing an account from
         * SMS mode first returns to password login, then sets the text, which triggers the login
         * watcher's reset.
         */
        private void showAccountHistory() {
            if (busy) return;
            JSONArray values = store.accounts();
            if (values.length() == 0) {
                Toast.makeText(host, text("暂无登录账号记录"), Toast.LENGTH_SHORT).show();
                return;
            }
            String[] items = new String[values.length() + 1];
            for (int index = 0; index < values.length(); index++) {
                items[index] = values.optString(index);
            }
            items[values.length()] = text("清除账号记录");
            new AlertDialog.Builder(theme)
                    .setTitle(text("账号记录"))
                    .setItems(items, (dialog, index) -> {
                        if (index == values.length()) store.clearAccounts();
                        else {
                            if (smsLogging) setMode(false);
                            login.setText(items[index]);
                            login.setSelection(login.length());
                        }
                    })
                    .show()
                    .getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }

        /**
         * Rounds dp to pixels for the host's density. Example: density 2.75 and 16 gives 44.
         */
        private int dp(int value) {
            return Math.round(value * host.getResources().getDisplayMetrics().density);
        }

        /**
         * Negative heights are passed through as layout constants; only non-negative values are
         * converted from dp.
         */
        private LinearLayout.LayoutParams row(int height, int topDp) {
            LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    height >= 0 ? dp(height) : height);
            result.topMargin = dp(topDp);
            return result;
        }

        /**
         * Decodes from the assets folder and scales to a square of the given dp. Any failure,
         * including an undecodable file, becomes account_ui_asset_unavailable.
         */
        private Drawable asset(String name, int dp) {
            try (InputStream input = host.getAssets().open(UI_ASSET_DIRECTORY + name)) {
                Bitmap source = BitmapFactory.decodeStream(input);
                if (source == null) throw new IllegalStateException();
                Bitmap scaled = Bitmap.createScaledBitmap(source, dp(dp), dp(dp), true);
                // The source bitmap is recycled only when scaling produced a new one; when sizes
                // match createScaledBitmap can return the same object.
                if (scaled != source) source.recycle();
                scaled.setDensity(host.getResources().getDisplayMetrics().densityDpi);
                return new BitmapDrawable(host.getResources(), scaled);
            } catch (Exception ignored) {
                throw new IllegalStateException("account_ui_asset_unavailable");
            }
        }

        private ImageButton icon(String asset, String label) {
            ImageButton result = new ImageButton(theme);
            result.setImageDrawable(asset(asset, 18));
            result.setScaleType(ImageView.ScaleType.CENTER);
            result.setContentDescription(text(label));
            NativeAccountUiCompat.tooltip(result, text(label));
            result.setPadding(0, 0, 0, 0);
            result.setBackgroundColor(Color.TRANSPARENT);
            return result;
        }

        private FrameLayout inputRow(EditText field, String asset) {
            FrameLayout result = new FrameLayout(theme);
            ImageView image = new ImageView(theme);
            image.setImageDrawable(asset(asset, 18));
            FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(dp(18), dp(18),
                    Gravity.START | Gravity.CENTER_VERTICAL);
            imageLayout.leftMargin = dp(10);
            result.addView(image, imageLayout);
            FrameLayout.LayoutParams fieldLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            fieldLayout.leftMargin = dp(38);
            result.addView(field, fieldLayout);
            return result;
        }

        private void addEnd(FrameLayout row, View child) {
            row.addView(child, new FrameLayout.LayoutParams(dp(38), dp(40),
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }

        private View divider() {
            View value = new View(theme);
            value.setBackgroundColor(Color.rgb(239, 240, 244));
            return value;
        }

        private CheckBox checkBox(String label, String tag) {
            CheckBox result = new CheckBox(theme) {
                // Adds 7dp between the custom check icon and the label.
                @Override public int getCompoundPaddingLeft() {
                    return super.getCompoundPaddingLeft() + dp(7);
                }
            };
            result.setText(text(label));
            result.setTag(tag);
            result.setTextSize(12);
            result.setTextColor(Color.rgb(51, 51, 51));
            result.setPadding(0, 0, dp(4), 0);
            result.setMinWidth(0); result.setMinHeight(0);
            StateListDrawable iconDrawable = new StateListDrawable();
            iconDrawable.addState(new int[]{android.R.attr.state_checked}, asset("mch_register_selected.png", 18));
            iconDrawable.addState(new int[]{}, asset("mch_register_unselected.png", 18));
            result.setButtonDrawable(iconDrawable);
            result.setButtonTintList(null);
            return result;
        }

        /**
         * Every field is single-line with autofill turned off, extract and fullscreen keyboard
         * modes off, and a LengthFilter at the given cap. Non-password fields use the
         * visible-password variation.
         */
        private EditText input(String hint, String tag, boolean password, int length) {
            EditText value = new EditText(theme);
            value.setHint(text(hint));
            value.setTag(tag);
            value.setSingleLine(true);
            value.setTextSize(14);
            value.setMinHeight(0);
            value.setTextColor(Color.rgb(140, 140, 142));
            value.setHintTextColor(Color.rgb(191, 191, 194));
            value.setPadding(dp(10), 0, dp(40), 0);
            value.setBackgroundColor(Color.TRANSPARENT);
            value.setInputType(InputType.TYPE_CLASS_TEXT | (password
                    ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            value.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            NativeAccountUiCompat.disableAutofill(value);
            value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
            return value;
        }

        private Button button(String label, String tag) {
            Button value = new Button(theme);
            value.setTextColor(Color.rgb(0, 115, 255));
            value.setTextSize(12);
            value.setText(text(label)); value.setTag(tag); value.setAllCaps(false);
            value.setMinHeight(0); value.setMinimumHeight(0); value.setMinWidth(0); value.setMinimumWidth(0);
            value.setPadding(0, 0, 0, 0);
            value.setBackgroundColor(Color.TRANSPARENT);
            return value;
        }

        /**
         * Headings for the remembered method: the SMS and password ids have their own localized
         * text; any other id gets a display name plus the localized login word, with unknown ids
         * falling back to the last name.
         */
        private String methodLabel(String method) {
            if ("sms".equals(method)) return text("手机号登录");
            if ("password".equals(method)) return text("账号登录");
            String provider = "google".equals(method) ? "Google"
                    : "facebook".equals(method) ? "Facebook"
                    : "kakao".equals(method) ? "Kakao"
                    : "apple".equals(method) ? "Apple" : "TapTap";
            return provider + " · " + text("登录");
        }

        /**
         * Turns a text button into an icon tile: the glyph is inset 11dp at the sides, 4dp at the
         * top and 22dp at the bottom, leaving room for the bottom-aligned label below it.
         */
        private void configureMethodIcon(Button button, String method) {
            String label = "sms".equals(method) ? text("短信")
                    : "google".equals(method) ? "Google"
                    : "facebook".equals(method) ? "Facebook"
                    : "kakao".equals(method) ? "Kakao"
                    : "apple".equals(method) ? "Apple" : "TapTap";
            button.setText(label);
            button.setTextSize(11);
            button.setTextColor(Color.rgb(80, 85, 95));
            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setContentDescription(methodLabel(method));
            NativeAccountUiCompat.tooltip(button, methodLabel(method));
            Drawable glyph = methodIcon(method);
            LayerDrawable drawable = new LayerDrawable(new Drawable[]{glyph});
            drawable.setLayerInset(0, dp(11), dp(4), dp(11), dp(22));
            button.setBackground(drawable);
            button.setPadding(0, 0, 0, 0);
        }

        /**
         * SMS uses a platform drawable; providers load a 26dp asset, and unknown ids fall back to
         * the last file name.
         */
        private Drawable methodIcon(String method) {
            if ("sms".equals(method)) return host.getResources().getDrawable(
                    android.R.drawable.sym_action_chat, host.getTheme());
            return asset("google".equals(method) ? "google-g.png"
                    : "kakao".equals(method) ? "kakao-symbol.png"
                    : "facebook".equals(method) ? "facebook-login.png"
                    : "apple".equals(method) ? "apple-login.png" : "taptap-icon.png", 26);
        }

        private Button socialButton(String provider) {
            Button result = button("登录", "account-social-" + provider);
            configureMethodIcon(result, provider);
            return result;
        }

        /**
         * Runs from the decor view's global layout listener and after content changes. Width and
         * height come from the host's visible frame, falling back to display metrics when that
         * frame is empty.
         */
        private void resizeWindow() {
            if (!dialog.isShowing() || dialog.getWindow() == null) return;
            Rect visible = new Rect();
            host.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            DisplayMetrics metrics = host.getResources().getDisplayMetrics();
            int width = visible.width() > 0 ? visible.width() : metrics.widthPixels;
            int height = visible.height() > 0 ? visible.height() : metrics.heightPixels;
            // Form width is at most 285dp, or 360dp while the presenter owns registration, and
            // leaves 12dp each side. Example: a 320dp visible width gives min(285, 296) = 285.
            // Height wraps unless the measured card is taller than the space, then the ScrollView
            // takes it.
            if (cnAccountRow != null || registrationPresentationMounted) {
                int nativeWidth = Math.min(dp(registrationPresentationMounted ? 360 : 285),
                        Math.max(1, width - dp(24)));
                int nativeHeight = Math.max(1, height - dp(24));
                card.measure(View.MeasureSpec.makeMeasureSpec(nativeWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int nativeCardHeight = card.getMeasuredHeight() > nativeHeight
                        ? nativeHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                // Unchanged sizes return before setLayout; setting it again would start another
                // layout pass and call this listener again.
                if (nativeWidth == windowWidth && nativeCardHeight == windowHeight) return;
                windowWidth = nativeWidth;
                windowHeight = nativeCardHeight;
                dialog.getWindow().setLayout(nativeWidth, nativeCardHeight);
                return;
            }
            // Landscape with at least 500dp visible width puts body and alternatives side by side
            // at up to 620 by 320dp; otherwise they stack at up to 360 by 520dp.
            boolean wide = metrics.widthPixels > metrics.heightPixels && width >= dp(500);
            int targetWidth = Math.min(dp(wide ? 620 : 360), Math.max(dp(240), width - dp(24)));
            int targetHeight = Math.min(dp(wide ? 320 : 520), Math.max(dp(120), height - dp(24)));
            if (targetWidth == windowWidth && targetHeight == windowHeight) return;
            windowWidth = targetWidth;
            windowHeight = targetHeight;
            card.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            body.setLayoutParams(new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));
            alternatives.setLayoutParams(new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));
            dialog.getWindow().setLayout(targetWidth, targetHeight);
        }

        /**
         * FLAG_SECURE keeps the form out of screenshots and screen recording; window settings are
         * applied after show() because the window is set up then.
         */
        private void show() {
            dialog.show();
            dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.48f);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Removing before adding keeps a repeated show() from registering the listener twice.
            host.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(windowLayout);
            host.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(windowLayout);
            resizeWindow();
        }

        /**
         * Picks the opening layout from stored state. A remembered provider that is still
         * permitted opens its single-button choice; otherwise a quick session, a password or SMS
         * last method, or a remembered password opens the quick account choice; with none of these
         * the plain form opens.
         */
        private void start() {
            config.refreshLanguageCache();
            JSONObject session = store.quickSession();
            JSONObject last = store.lastMethod();
            String method = last == null ? "" : last.optString("method");
            if (Arrays.asList(socialProviders).contains(method)) {
                login.setText(last.optString("login"));
                rememberedMethod = method;
                rememberedChoice = true;
                changing = true;
                terms.setChecked(store.termsAccepted(login.getText().toString()));
                changing = false;
                renderCnOriginalLayout();
            } else if (session != null || "password".equals(method)
                    || "sms".equals(method) || store.remembered() != null) {
                // The last-method login wins over the quick session's login.
                if (last != null) login.setText(last.optString("login"));
                else if (session != null) login.setText(session.optString("login"));
                if (method.isEmpty()) {
                    method = store.remembered() != null ? "password" : "sms";
                }
                rememberedMethod = method;
                // Example: the last method is a provider id no longer permitted, while a quick
                // session exists; this branch is reached, the method is neither password nor sms,
                // and it becomes password.
                if (!Arrays.asList("password", "sms").contains(rememberedMethod)) {
                    rememberedMethod = "password";
                }
                smsLogging = "sms".equals(rememberedMethod);
                savedQuickSession = session;
                rememberedChoice = true;
                showSavedSmsChoice();
            }
            show();
        }

        private void showSavedSmsChoice() {
            smsRow.setVisibility(View.GONE);
            status.setText("");
            renderCnOriginalLayout();
        }

        /**
         * Refreshes the saved quick session instead of sending credentials. The worker exchanges
         * the refresh token, stores the new session as the quick session, and, when a privacy
         * policy exists, requires every consent document to be accepted already; it does not
         * accept any.
         */
        private void resumeQuickSession(JSONObject quick) {
            setBusy(true);
            if (cancelled()) return;
            status.setText(text("正在登录"));
            try {
                worker.execute(() -> {
                    JSONObject result = null;
                    String error = null;
                    boolean retainQuick = false;
                    try {
                        result = NativeAccountResponses.session(client.request(new JSONObject()
                                .put("operation", "refresh")
                                .put("body", new JSONObject().put(
                                        "refresh_token", quick.getString("refresh_token")))), config);
                        if (cancelled()) throw new NativeAccountHttpClient.Failure("account_login_cancelled");
                        // The refreshed session replaces the stored quick one before consent is
                        // checked; unlocked records whether that write succeeded.
                        retainQuick = rememberQuickChoice(quick.getString("login"), result);
                        if (policy.privacyUrl != null) {
                            JSONObject consent = consentRequest("consent_status", new JSONObject(),
                                    result.getString("access_token"));
                            JSONArray documents = consent.getJSONArray("documents");
                            // For the cn native-creation setup with that exact application id, the
                            // consent status is attached to the session under login_consent.
                            if ("cn".equals(config.market) && config.nativeCnCreation
                                    && "YOUR_APPLICATION_ID".equals(config.applicationId)) {
                                result.put("login_consent", consent);
                            }
                            for (int index = 0; index < documents.length(); index++) {
                                if (!documents.getJSONObject(index).getBoolean("accepted")) {
                                    throw new NativeAccountHttpClient.Failure("player_consent_required");
                                }
                            }
                        }
                        if (cancelled()) throw new NativeAccountHttpClient.Failure("account_login_cancelled");
                    } catch (NativeAccountHttpClient.Failure failure) {
                        error = failure.code;
                    } catch (Exception exception) {
                        error = "account_response_invalid";
                        Log.w("NativeLoginPersistence",
                                "stage=authoritative_refresh exception="
                                        + exception.getClass().getSimpleName());
                    }
                    JSONObject checked = result;
                    String failure = error;
                    boolean unlocked = retainQuick;
                    // Outcomes on the main thread: success finishes with the session; a refresh
                    // that was never sent keeps the quick choice; a retryable failure after a
                    // stored refresh keeps the new quick session; anything else revokes and falls
                    // back.
                    main.post(() -> {
                        if (cancelled() || host.isFinishing() || host.isDestroyed()) {
                            if (checked != null) revoke(checked);
                            return;
                        }
                        setBusy(false);
                        if (failure == null) {
                            finish(checked, null);
                            return;
                        }
                        if (checked == null && "account_refresh_not_sent".equals(failure)) {
                            savedQuickSession = quick;
                            showSavedSmsChoice();
                            status.setText(message(failure));
                            return;
                        }
                        // Example: the refresh succeeds and is stored, then consent status fails
                        // with account_http_503; the screen returns to the quick choice without
                        // revoking, since the stored session is the refreshed one.
                        if (checked != null && unlocked && quickSessionRetryable(failure)) {
                            savedQuickSession = store.quickSession();
                            if (savedQuickSession != null) {
                                showSavedSmsChoice();
                                status.setText(message(failure));
                                return;
                            }
                        }
                        if (checked != null) revoke(checked);
                        // When fallback allows it, submit() runs again through the password path
                        // because savedQuickSession and rememberedChoice are now cleared.
                        if (fallbackFromQuickSession()) submit();
                    });
                });
            } catch (RejectedExecutionException exhausted) {
                setBusy(false);
                show();
                status.setText(text("请求繁忙，请稍后重试"));
            }
        }

        /**
         * Drops the quick session and redraws. Returns false in SMS or registration mode, where a
         * new code is needed, so the caller stops; returns true so the caller can carry on with a
         * password login.
         */
        private boolean fallbackFromQuickSession() {
            store.forgetQuickSession();
            savedQuickSession = null;
            rememberedChoice = false;
            smsRow.setVisibility(smsLogging || registering ? View.VISIBLE : View.GONE);
            renderCnOriginalLayout();
            if (smsLogging || registering) {
                status.setText(text("登录状态已失效，请重新获取验证码"));
                return false;
            }
            status.setText("");
            return true;
        }

        /**
         * Presenter failures are logged by exception class only and cancel the Screen unless it
         * already completed.
         */
        private void registrationPresentationFailed(Throwable error) {
            Log.w("NativeRegistrationPresentation",
                    "exception=" + error.getClass().getSimpleName());
            if (!completed.get()) finish(null, "account_login_cancelled");
        }

        /**
         * leave() runs while mounted, or on a failed exit after enter() ran, so a presenter whose
         * mount was dropped still hears about the final exit.
         */
        private void leaveRegistrationPresentation(boolean failed) {
            boolean notify = registrationPresentationMounted
                    || failed && registrationPresentationUsed;
            registrationPresentationMounted = false;
            if (failed) registrationPresentationUsed = false;
            if (!notify) return;
            try {
                registrationPresentation.leave(failed);
            } catch (Throwable error) {
                registrationPresentationFailed(error);
            }
        }

        /**
         * Mounts only for global, non-email registration with a presenter installed; both flags
         * are set before enter() so the presenter's calls to active() already see true.
         */
        private void enterRegistrationPresentation() {
            if (!registering || emailRegistering
                    || !"global".equals(config.market) || registrationPresentation == null) return;
            registrationPresentationMounted = true;
            registrationPresentationUsed = true;
            try {
                registrationPresentation.enter(new RegistrationForm() {
                    @Override public LinearLayout card() { return card; }

                    @Override public LinearLayout body() { return body; }

                    @Override public LinearLayout alternatives() { return alternatives; }

                    @Override public View find(String tag) {
                        return card.findViewWithTag(tag);
                    }

                    // True only while this Screen is still the active one, not cancelled, in
                    // registration, and still mounted.
                    @Override public boolean active() {
                        return active == Screen.this && !cancelled()
                                && registering && registrationPresentationMounted;
                    }

                    @Override public boolean busy() { return busy; }

                    // Refused while inactive or busy. The login must be set before the password
                    // because the login watcher clears password and confirmation; changing keeps
                    // the password watcher from dropping state, and terms and remember are left
                    // unchecked for the user to decide.
                    @Override public void generated(char[] login, char[] password) {
                        if (!active() || busy()) {
                            throw new IllegalStateException("account_registration_form_inactive");
                        }
                        changing = true;
                        try {
                            Screen.this.login.setText(login, 0, login.length);
                            Screen.this.password.setText(password, 0, password.length);
                            confirmation.setText("");
                            terms.setChecked(false);
                            remember.setChecked(false);
                            savedQuickSession = null;
                        } finally {
                            changing = false;
                        }
                    }
                });
            } catch (Throwable error) {
                registrationPresentationFailed(error);
            }
        }

        /**
         * Register mode defaults to email registration in the global market and phone registration
         * in cn.
         */
        private void setMode(boolean register) {
            setMode(register, register && "global".equals(config.market));
        }

        /**
         * Ignored while busy or cancelled. It unmounts any registration presenter, clears secrets,
         * keys, challenge and cooldown, then sets the hint and input type for the mode: email
         * address, phone, or text. The layout is rebuilt before enterRegistrationPresentation so a
         * presenter sees the final views.
         */
        private void setMode(boolean register, boolean email) {
            if (busy || cancelled()) return;
            rememberedChoice = false;
            rememberedMethod = "";
            leaveRegistrationPresentation(false);
            if (cancelled()) return;
            savedQuickSession = null;
            registering = register;
            // Email registration is only possible in the global market, whatever the caller
            // passes.
            emailRegistering = register && email
                    && "global".equals(config.market);
            smsLogging = false;
            confirmation.setText("");
            password.setText("");
            smsLoginKey = ""; smsIssueKey = "";
            passwordRow.setVisibility(View.VISIBLE);
            passwordDivider.setVisibility(View.VISIBLE);
            smsMode.setText(text("短信验证码登录"));
            stopSmsCooldown();
            refreshSmsSend();
            smsCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            smsCode.setHint(text(emailRegistering ? "6位邮箱验证码" : "6位验证码"));
            smsCode.setText(""); smsChallenge = ""; smsExpires = 0;
            confirmationRow.setVisibility(register ? View.VISIBLE : View.GONE);
            confirmationDivider.setVisibility(register ? View.VISIBLE : View.GONE);
            remember.setVisibility(register ? View.GONE : View.VISIBLE);
            smsRow.setVisibility(register && ("cn".equals(config.market) || emailRegistering)
                    ? View.VISIBLE : View.GONE);
            login.setHint(text(emailRegistering ? "邮箱" : register && "cn".equals(config.market)
                    ? "手机号" : "global".equals(config.market) ? "账号或邮箱" : "账号"));
            login.setInputType(emailRegistering
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    : register && "cn".equals(config.market)
                    ? InputType.TYPE_CLASS_PHONE
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            submit.setText(text(register ? "注册" : "登录"));
            mode.setText(text(register ? "返回账号登录" : "没有账号？去注册>"));
            status.setText("");
            if (!register) restoreRememberedPassword(login.getText().toString());
            renderCnOriginalLayout();
            enterRegistrationPresentation();
            resizeWindow();
        }

        /**
         * Cn only. A second call returns to password login; otherwise it resets through
         * setMode(false) and then switches to phone entry with the code row shown. A stored quick
         * session for the same phone turns this into the quick SMS choice.
         */
        private void setSmsMode() {
            if (busy || !"cn".equals(config.market)) return;
            if (smsLogging) {
                setMode(false);
                return;
            }
            setMode(false);
            smsLogging = true;
            status.setText(text("未注册手机号验证后自动注册，30天内免验证码登录"));
            passwordRow.setVisibility(View.GONE);
            passwordDivider.setVisibility(View.GONE);
            remember.setVisibility(View.GONE);
            smsRow.setVisibility(View.VISIBLE);
            login.setHint(text("手机号"));
            smsMode.setText(text("返回密码登录"));
            login.setInputType(InputType.TYPE_CLASS_PHONE);
            JSONObject saved = store.quickSession();
            if (saved != null && saved.optString("login")
                    .equals(login.getText().toString())) {
                savedQuickSession = saved;
                showSavedSmsChoice();
            }
            renderCnOriginalLayout();
        }

        private void setBusy(boolean value) { setBusy(value, false); }

        /**
         * Disables or enables every interactive control together and blocks back-press cancel
         * while busy. authoritativeSucceeded marks a completed login: a presenter throwing then
         * only unmounts it, rather than cancelling and losing the session.
         */
        private void setBusy(boolean value, boolean authoritativeSucceeded) {
            if (cnSwitchAccount != null) cnSwitchAccount.setEnabled(!value);
            recover.setEnabled(!value);
            for (Button button : socialButtons) button.setEnabled(!value);
            busy = value;
            submit.setEnabled(!value);
            mode.setEnabled(!value);
            login.setEnabled(!value); password.setEnabled(!value);
            confirmation.setEnabled(!value); remember.setEnabled(!value);
            terms.setEnabled(!value);
            eye.setEnabled(!value);
            clearAccount.setEnabled(!value);
            accountHistory.setEnabled(!value);
            dialog.setCancelable(!value);
            smsCode.setEnabled(!value); refreshSmsSend(); smsMode.setEnabled(!value);
            registrationKind.setEnabled(!value);
            status.setText(text(value ? "请稍候" : ""));
            if (registrationPresentationMounted) {
                try {
                    registrationPresentation.busy(value);
                } catch (Throwable error) {
                    if (authoritativeSucceeded) {
                        registrationPresentationMounted = false;
                        Log.w("NativeRegistrationPresentation",
                                "exception=" + error.getClass().getSimpleName());
                    } else registrationPresentationFailed(error);
                }
            }
        }

        /**
         * Entry point for the submit button, with early exits in order: remembered provider,
         * expired remembered choice, quick session, then field validation and the network request.
         */
        private void submit() {
            if (busy || cancelled()) return;
            if (rememberedChoice
                    && Arrays.asList(socialProviders).contains(rememberedMethod)) {
                socialLogin(rememberedMethod);
                return;
            }
            // A remembered choice without a quick session: SMS switches to SMS mode with an expiry
            // message, smsLogging cleared first so setSmsMode turns it on rather than off;
            // password restores the remembered password or, when none is left, returns to the
            // plain form.
            if (rememberedChoice && savedQuickSession == null) {
                String method = rememberedMethod;
                rememberedChoice = false;
                if ("sms".equals(method)) {
                    smsLogging = false;
                    setSmsMode();
                    status.setText(text("登录状态已失效，请重新获取验证码"));
                    return;
                }
                restoreRememberedPassword(login.getText().toString());
                if (password.length() == 0) {
                    setMode(false);
                    status.setText(text("登录已失效，请重新登录"));
                    return;
                }
            }
            String account = login.getText().toString();
            String secret = password.getText().toString();
            // The quick session is re-read from the store and must still match login and
            // session_id; a mismatch falls back, and in SMS or registration mode stops there.
            if (savedQuickSession != null
                    && account.equals(savedQuickSession.optString("login"))) {
                if (!terms.isChecked()) {
                    status.setText(text("请先勾选同意用户协议"));
                    return;
                }
                JSONObject quick = store.quickSession();
                if (quick == null || !account.equals(quick.optString("login"))
                        || !quick.optString("session_id").equals(
                        savedQuickSession.optString("session_id"))) {
                    if (!fallbackFromQuickSession()) return;
                } else {
                    resumeQuickSession(quick);
                    return;
                }
            }
            // A password is required except in SMS mode, where the code is checked further down.
            if (account.length() == 0 || !smsLogging && secret.length() == 0) {
                status.setText(text(smsLogging ? "请输入手机号和验证码" : "请输入账号和密码"));
                return;
            }
            if (!terms.isChecked()) {
                status.setText(text("请先勾选同意用户协议"));
                return;
            }
            // Registration rules: the login must start with a letter or digit and be 3 to 64 of
            // letters, digits, dot, underscore or hyphen, or a valid email in email registration.
            // The password must be 8 to 128 code points with no control characters. Example: "ab"
            // fails as too short; a 7-character password fails.
            if (registering && ((emailRegistering
                    ? !NativeAccountHttpClient.validRegistrationEmail(account)
                    : !account.matches("[A-Za-z0-9][A-Za-z0-9._-]{2,63}"))
                    || secret.codePointCount(0, secret.length()) < 8
                    || secret.codePointCount(0, secret.length()) > 128
                    || secret.matches("(?s).*[\\x00-\\x1f\\x7f].*"))) {
                status.setText(text(emailRegistering
                        ? "请输入有效邮箱，密码需为8至128位"
                        : "账号需为3至64位字母、数字或 ._-，密码需为8至128位"));
                return;
            }
            // Skipped while the presenter owns registration, since generated() clears the
            // confirmation field.
            if (registering && !registrationPresentationMounted && !secret.equals(confirmation.getText().toString())) {
                status.setText(text("两次输入的密码不一致"));
                return;
            }
            if (registering && emailRegistering
                    && (smsChallenge.isEmpty() || smsExpires <= System.currentTimeMillis()
                    || !smsCode.getText().toString().matches("[0-9]{6}"))) {
                status.setText(text("请获取并输入有效的6位邮箱验证码"));
                return;
            }
            boolean cnRegistration = registering && "cn".equals(config.market);
            boolean cnSms = smsLogging;
            // Cn phone registration and SMS login need an 11-digit number starting 13 to 19, an
            // unexpired challenge, and a 6-digit code.
            if ((cnRegistration || cnSms) && (!account.matches("1[3-9][0-9]{9}") || smsChallenge.length() == 0
                    || smsExpires <= System.currentTimeMillis() || !smsCode.getText().toString()
                    .matches("[0-9]{6}"))) {
                status.setText(text("请输入手机号并获取有效的6位验证码"));
                return;
            }
            boolean registrationRemember = registering && registrationPresentationMounted;
            // SMS login never stores a password; registration stores one only when the presenter
            // owns the form and the remember box is actually shown.
            boolean remember = !cnSms && this.remember.isChecked()
                    && (!registering || registrationRemember && this.remember.isShown());
            JSONObject fixedRequest;
            try {
                JSONObject body = new JSONObject()
                        .put("login", account).put("password", secret)
                        .put("distribution_id", config.distributionId);
                // Phone flows replace login with phone, challenge id and SMS code; email
                // registration uses email and code instead; SMS login then drops the password.
                if (cnRegistration || cnSms) {
                    body.remove("login");
                    body.put("phone", account)
                            .put("challenge_id", smsChallenge)
                            .put("sms_code", smsCode.getText().toString());
                }
                if (emailRegistering) {
                    body.remove("login");
                    body.put("email", account).put("challenge_id", smsChallenge)
                            .put("code", smsCode.getText().toString());
                }
                if (cnSms) body.remove("password");
                // Chosen in this order: SMS login, cn phone registration, email registration,
                // plain registration, and otherwise a password login.
                fixedRequest = new JSONObject().put("operation",
                        cnSms ? "login_sms_login"
                                : cnRegistration ? "registration_sms_register"
                                : emailRegistering ? "registration_email_register"
                                : registering ? "register" : "password").put("body", body);
                if (cnSms) {
                    // Created once and kept for retries of this SMS login, so repeated submits
                    // reuse the same key until login changes, the mode changes or the Screen
                    // finishes.
                    if (smsLoginKey.length() == 0) smsLoginKey = "sms_login_" + UUID.randomUUID();
                    fixedRequest.put("registrationKey", smsLoginKey);
                }
                // Login requests carry client_version; registration requests do not, and the
                // follow-up password login adds it itself.
                if (!registering ) body.put("client_version", config.clientVersion);
            } catch (Exception ignored) {
                status.setText(text("暂时无法登录，请重试"));
                return;
            }
            final JSONObject request = fixedRequest;
            notifyLoginAction(this, request.optString("operation"));
            setBusy(true);
            if (cancelled()) return;
            try {
                // Worker flow: registration first registers and then logs in with the same
                // credentials, checking both name the same player account; consent is recorded,
                // the callback's scope is claimed, and then local state is persisted. Errors
                // become codes that the main-thread block handles.
                worker.execute(() -> {
                    JSONObject result = null; String error = null;
                    boolean localLogin = false, registered = false, rememberStored = false;
                    boolean rememberRequested = remember;
                    try {
                        if (cancelled()) throw new NativeAccountHttpClient.Failure("account_login_cancelled");
                        // The registration key comes from the store using the account plus the
                        // password, or password:challenge:code for phone and email registration,
                        // so a new code changes the material.
                        if (registering) request.put("registrationKey", store.registrationKey(account,
                                cnRegistration || emailRegistering ? secret + ":" + request.getJSONObject("body")
                                        .getString("challenge_id") + ":" + request
                                        .getJSONObject("body").getString(emailRegistering
                                                ? "code" : "sms_code") : secret));
                        JSONObject response = client.request(request);
                        if (registering) {
                            NativeAccountResponses.registration(response, config);
                            String playerAccountId = response.getJSONObject("body")
                                    .getJSONObject("data").getString("player_account_id");
                            registered = true;
                            store.registrationComplete(request.getString("registrationKey"));
                            if (cancelled() || host.isFinishing() || host.isDestroyed()) {
                                throw new NativeAccountHttpClient.Failure("account_login_cancelled");
                            }
                            JSONObject login = new JSONObject().put("login", account).put("password", secret)
                                    .put("distribution_id", config.distributionId)
                                    .put("client_version", config.clientVersion);
                            response = client.request(new JSONObject().put("operation", "password").put("body", login));
                            result = NativeAccountResponses.session(response, config);
                            // A login answered for a different player account than the one just
                            // registered fails as an invalid session response.
                            if (!playerAccountId.equals(result.getJSONObject("session").getString("player_account_id"))) {
                                throw new NativeAccountHttpClient.Failure("account_session_response_invalid");
                            }
                        } else {
                            result = NativeAccountResponses.session(response, config);
                        }
                        recordLoginChoice(result);
                        if (cancelled()) throw new NativeAccountHttpClient.Failure("account_login_cancelled");
                        // After a successful claim no other outcome may use this callback; any
                        // later error sets authenticated and is reported through finish with that
                        // code.
                        if (!NativePresentationScope.claim(callback)) {
                            throw new NativeAccountHttpClient.Failure("account_login_cancelled");
                        }
                        localLogin = true;
                        // Persistence steps run only while not cancelled; outside cn their
                        // failures throw and end the login as account_response_invalid.
                        if (!cancelled()) {
                            rememberAccountChoice(account);
                            rememberAuthenticatedSession(account, result);
                        }
                        if (!cancelled()) {
                            if (!"cn".equals(config.market)) {
                                rememberTermsChoice(account);
                            }
                            // When saving the password fails it is forgotten and the user gets a
                            // toast; password logins without remember clear any stored password,
                            // while SMS logins leave it alone.
                            if (rememberRequested) {
                                try { store.remember(account, secret); rememberStored = true; }
                                catch (Exception ignored) { store.forget(); }
                            } else if (!cnSms) store.forget();
                        }
                    } catch (NativeAccountHttpClient.Failure failure) {
                        error = failure.code;
                    } catch (Exception exception) {
                        error = "account_response_invalid";
                        Log.w("NativeLoginPersistence", "stage=authoritative_login exception="
                                + exception.getClass().getSimpleName());
                    }
                    JSONObject checked = result; String failure = error;
                    boolean authenticated = localLogin, completedRequest = registered;
                    boolean stored = rememberStored;
                    main.post(() -> {
                        // If the dialog or host went away, an obtained session is revoked and the
                        // Screen reports cancellation.
                        if (cancelled() || host.isFinishing() || host.isDestroyed()) {
                            if (checked != null) revoke(checked);
                            finish(null, "account_login_cancelled");
                            return;
                        }
                        setBusy(false, checked != null && failure == null);
                        if (cancelled()) {
                            if (checked != null) revoke(checked);
                            return;
                        }
                        // Failures revoke any obtained session. After a claim the Screen ends with
                        // the code. After a completed registration the form switches to login,
                        // prefilled with the new credentials, and the message is prefixed with a
                        // registration-succeeded line.
                        if (failure != null) {
                            if (checked != null) revoke(checked);
                            if (authenticated) {
                                finish(null, failure);
                                return;
                            }
                            if (completedRequest) {
                                setMode(false);
                                if (cancelled()) return;
                                if (!account.contentEquals(login.getText())) {
                                    login.setText(account);
                                }
                                password.setText(secret);
                            }
                            status.setText((completedRequest ? text("注册成功，请登录") + "\n" : "") +
                                    message(failure));
                            return;
                        }
                        // A remember-password failure outranks the cn persistence warning; only
                        // one toast is shown.
                        if (rememberRequested && !stored) {
                            Toast.makeText(host, text("登录成功，但未能记住密码"),
                                    Toast.LENGTH_LONG).show();
                        } else if (persistenceWarning && "cn".equals(config.market)) {
                            Toast.makeText(host,
                                    "登录成功，登录状态暂未记住",
                                    Toast.LENGTH_LONG).show();
                        }
                        finish(checked, null);
                    });
                });
            } catch (RejectedExecutionException exhausted) {
                setBusy(false);
                status.setText(text("请求繁忙，请稍后重试"));
            }
        }

        /**
         * Outside cn the original exception is rethrown; in cn only the stage name and exception
         * class are logged.
         */
        private void persistenceFailed(String stage, Exception error) throws Exception {
            // Outside the cn market persistence failures are fatal; in cn they only raise a warning.
            if (!"cn".equals(config.market)) throw error;
            persistenceWarning = true;
            Log.w("NativeLoginPersistence", "stage=" + stage
                    + " exception=" + error.getClass().getSimpleName());
        }

        private void rememberAccountChoice(String account) throws Exception {
            try { store.rememberAccount(account); }
            catch (Exception error) { persistenceFailed("account_history", error); }
        }

        private void rememberTermsChoice(String account) throws Exception {
            try { store.acceptTerms(account); }
            catch (Exception error) { persistenceFailed("local_terms", error); }
        }

        /**
         * Returns whether the quick session was stored; on failure the in-memory quick session is
         * dropped as well.
         */
        private boolean rememberQuickChoice(String account, JSONObject session)
                throws Exception {
            try { store.rememberQuickSession(account, session); return true; }
            catch (Exception error) {
                savedQuickSession = null;
                persistenceFailed("quick_session", error);
                return false;
            }
        }

        /**
         * Terms, quick session and last method are written in that order; the method is "sms" for
         * SMS logins and "password" otherwise, registration included.
         */
        private void rememberAuthenticatedSession(String account, JSONObject session)
                throws Exception {
            rememberTermsChoice(account);
            rememberQuickChoice(account, session);
            try { store.rememberMethod(smsLogging ? "sms" : "password", account); }
            catch (Exception error) { persistenceFailed("last_method", error); }
        }

        /**
         * Example: "account_http_503" and "account_http_429" are retryable, "account_http_422" and
         * null are not.
         */
        private boolean quickSessionRetryable(String code) {
            return code != null && ("account_network_unavailable".equals(code)
                    || "account_http_429".equals(code)
                    || code.matches("account_http_5[0-9]{2}"));
        }

        /**
         * Skipped without a privacy policy. Otherwise every consent document must match the
         * configured version and URL for its kind, any not yet accepted is accepted, and the final
         * status must show all accepted or the login fails with player_consent_required.
         */
        private void recordLoginChoice(JSONObject session) throws Exception {
            if (cancelled()) throw new NativeAccountHttpClient.Failure("account_login_cancelled");
            if (policy.privacyUrl == null) return;
            String accessToken = session.getString("access_token");
            JSONObject status = consentRequest("consent_status", new JSONObject(), accessToken);
            JSONArray documents = status.getJSONArray("documents");
            for (int index = 0; index < documents.length(); index++) {
                JSONObject item = documents.getJSONObject(index);
                boolean privacy = "privacy".equals(item.getString("kind"));
                // Any kind other than "privacy" is compared with the terms settings, so a changed
                // document on the server fails the login as player_consent_document_changed.
                if (!(privacy ? policy.privacyVersion : policy.termsVersion)
                        .equals(item.getString("version"))
                        || !(privacy ? policy.privacyUrl : policy.termsUrl)
                        .equals(item.getString("url"))) {
                    throw new NativeAccountHttpClient.Failure("player_consent_document_changed");
                }
            }
            boolean changed = false;
            for (int index = 0; index < documents.length(); index++) {
                if (cancelled()) throw new NativeAccountHttpClient.Failure("account_login_cancelled");
                JSONObject item = documents.getJSONObject(index);
                if (item.getBoolean("accepted")) continue;
                // Each acceptance sends the document's revision as expected_revision and a fresh
                // command id.
                consentRequest("consent_accept", new JSONObject()
                        .put("kind", item.getString("kind"))
                        .put("document_id", item.getString("document_id"))
                        .put("version", item.getString("version"))
                        .put("sha256", item.getString("sha256"))
                        .put("expected_revision", item.getInt("revision"))
                        .put("command_id", UUID.randomUUID().toString()), accessToken);
                changed = true;
            }
            // Status is fetched again only after an acceptance; otherwise the first status is
            // checked as it is.
            if (changed) status = consentRequest("consent_status", new JSONObject(), accessToken);
            documents = status.getJSONArray("documents");
            for (int index = 0; index < documents.length(); index++) {
                if (!documents.getJSONObject(index).getBoolean("accepted")) {
                    throw new NativeAccountHttpClient.Failure("player_consent_required");
                }
            }
            if ("cn".equals(config.market) && config.nativeCnCreation
                    && "YOUR_APPLICATION_ID".equals(config.applicationId)) {
                session.put("login_consent", status);
            }
        }

        /**
         * Requires terms to be checked. The provider's session is then checked for consent on the
         * worker, the provider and account are recorded, and the session is claimed on the main
         * thread before finishing.
         */
        private void socialLogin(String provider) {
            if (busy || cancelled() || social == null) return;
            if (!terms.isChecked()) {
                status.setText(text("请先勾选同意用户协议"));
                return;
            }
            notifyLoginAction(this, "social:" + provider);
            setBusy(true);
            if (cancelled()) return;
            social.login(host, provider, new UnifiedSdkBridge.Callback() {
                @Override public void success(JSONObject session) {
                    try {
                        worker.execute(() -> {
                            String error = null;
                            try {
                                recordLoginChoice(session);
                                if (!cancelled()) {
                                    // The remembered account is the session's account username,
                                    // falling back to the provider id when either is missing.
                                    String account = session.optJSONObject("account") == null
                                            ? provider
                                            : session.getJSONObject("account")
                                            .optString("username", provider);
                                    store.rememberMethod(provider, account);
                                    rememberTermsChoice(account);
                                }
                            } catch (NativeAccountHttpClient.Failure failure) {
                                error = failure.code;
                            } catch (Exception ignored) {
                                error = "account_response_invalid";
                            }
                            final String terminal = error;
                            main.post(() -> {
                                // Any late, failed or unclaimable result revokes the provider's
                                // session; the form is re-enabled with a message only if the
                                // Screen is still live.
                                if (cancelled() || host.isFinishing()
                                        || host.isDestroyed() || terminal != null
                                        || !NativePresentationScope.claim(callback)) {
                                    revoke(session);
                                    if (!cancelled()) {
                                        setBusy(false);
                                        status.setText(message(terminal == null
                                                ? "account_login_cancelled" : terminal));
                                    }
                                    return;
                                }
                                // A successful social login clears the stored quick session and
                                // the remembered password.
                                store.forgetQuickSession();
                                store.forget();
                                finish(session, null);
                            });
                        });
                    } catch (RejectedExecutionException exhausted) {
                        // A rejected worker task revokes the session and reports through this
                        // callback's own failure, showing the generic service message.
                        revoke(session);
                        failure("account_request_busy");
                    }
                }

                @Override public void failure(String code) {
                    main.post(() -> {
                        if (completed.get()) return;
                        setBusy(false);
                        status.setText(message(code));
                    });
                }
            });
        }

        /**
         * Sends the operation with the access token and returns the body's data as parsed by
         * NativeAccountResponses.consent, passing true for every operation other than
         * consent_status.
         */
        private JSONObject consentRequest(String operation, JSONObject body,
                                          String accessToken) throws Exception {
            JSONObject payload = new JSONObject().put("operation", operation)
                    .put("body", body).put("accessToken", accessToken);
            return NativeAccountResponses.consent(client.request(payload)
                            .getJSONObject("body").getJSONObject("data"),
                    !"consent_status".equals(operation));
        }

        /**
         * Goes through rejectSession, so a session failing its shape checks is neither forgotten
         * nor logged out.
         */
        private void revoke(JSONObject session) {
            rejectSession(session);
        }

        /**
         * Any earlier timer is cancelled and replaced. When clearIfExpired is set and the issue
         * key is still clearIfKey on expiry, the key is dropped so the next request starts a new
         * issuance.
         */
        private void startSmsCooldown(long durationMillis, String label,
                                      String clearIfKey, boolean clearIfExpired) {
            if (smsCountdown != null) smsCountdown.cancel();
            smsRetryAfter = System.currentTimeMillis() + durationMillis;
            smsSend.setEnabled(false);
            // Seconds are rounded up: 60000 ms shows 60, and a tick at 59001 ms still shows 60
            // while 58999 ms shows 59.
            smsSend.setText(cooldownText((durationMillis + 999L) / 1000L, label));
            smsCountdown = new CountDownTimer(durationMillis, 1000L) {
                @Override public void onTick(long remaining) {
                    // A stale timer, or one outliving the Screen, stops itself instead of
                    // overwriting the current label.
                    if (completed.get() || smsCountdown != this) { cancel(); return; }
                    long seconds = (remaining + 999L) / 1000L;
                    smsSend.setText(cooldownText(seconds, label));
                }

                @Override public void onFinish() {
                    if (completed.get() || smsCountdown != this) return;
                    smsCountdown = null; smsRetryAfter = 0L;
                    if (clearIfExpired && clearIfKey.equals(smsIssueKey)) smsIssueKey = "";
                    refreshSmsSend();
                }
            };
            smsCountdown.start();
        }

        /**
         * A label gives "label (Ns)"; without one the localized template is filled with the
         * seconds.
         */
        private String cooldownText(long seconds, String label) {
            if (label != null) return label + " (" + seconds + "s)";
            return String.format(Locale.ROOT, text("%s秒后可重发"), seconds);
        }

        /**
         * Requests an email code for registration. The issue key is kept across retries until a
         * challenge arrives.
         */
        private void sendRegistrationEmail() {
            if (busy || cancelled() || !emailRegistering
                    || System.currentTimeMillis() < smsRetryAfter) return;
            String email = login.getText().toString();
            if (!NativeAccountHttpClient.validRegistrationEmail(email)) {
                status.setText(text("请输入有效邮箱"));
                return;
            }
            if (!terms.isChecked()) {
                status.setText(text("请先勾选同意用户协议"));
                return;
            }
            if (smsIssueKey.isEmpty()) smsIssueKey = "email_issue_" + UUID.randomUUID();
            String issueKey = smsIssueKey;
            setBusy(true);
            if (cancelled()) return;
            try {
                worker.execute(() -> {
                    JSONObject result = null;
                    String error = "account_response_invalid";
                    try {
                        if (cancelled()) return;
                        JSONObject payload = new JSONObject()
                                .put("operation", "registration_email_challenge")
                                .put("registrationKey", issueKey)
                                .put("body", new JSONObject().put("email", email)
                                        .put("distribution_id", config.distributionId));
                        result = NativeAccountHttpClient.registrationEmailResponse(
                                client.request(payload).getJSONObject("body")
                                        .getJSONObject("data"), config);
                        error = null;
                    } catch (NativeAccountHttpClient.Failure failure) {
                        error = failure.code;
                    } catch (Exception ignored) { error = "account_response_invalid"; }
                    JSONObject challenge = result;
                    String code = error;
                    main.post(() -> {
                        if (cancelled() || host.isFinishing() || host.isDestroyed()) return;
                        setBusy(false);
                        // Results for a changed mode, email or issue key are dropped after
                        // re-enabling the form.
                        if (!emailRegistering || !email.contentEquals(login.getText())
                                || !issueKey.equals(smsIssueKey)) return;
                        if (code != null) {
                            status.setText(message(code));
                            // Every error starts a 60-second cooldown, but the issue key is
                            // cleared on expiry only for HTTP errors; other failures retry with
                            // the same key.
                            startSmsCooldown(60_000L, null, issueKey,
                                    code.startsWith("account_http_"));
                            return;
                        }
                        try {
                            smsChallenge = challenge.getString("challenge_id");
                            smsExpires = StrictIsoClock.parse(
                                    challenge.getString("expires_at")).toEpochMilli();
                        } catch (Exception ignored) {
                            smsChallenge = "";
                            status.setText(text("验证码服务暂不可用"));
                            return;
                        }
                        // A challenge was issued, so the key is cleared and the next send starts a
                        // new issuance.
                        smsIssueKey = "";
                        smsCode.setText("");
                        startSmsCooldown(60_000L, null, "", false);
                        status.setText(text("验证码已发送，请查看邮箱和垃圾邮件"));
                    });
                });
            } catch (RejectedExecutionException exhausted) {
                setBusy(false);
                status.setText(text("请求繁忙，请稍后重试"));
            }
        }

        /**
         * Requests an SMS code for cn phone registration or SMS login. The checks run in order:
         * daily limit for this number, number format, then terms.
         */
        private void sendRegistrationSms() {
            if (busy || completed.get() || !(registering || smsLogging)
                    || !"cn".equals(config.market)
                    || System.currentTimeMillis() < smsRetryAfter) return;
            String phone = login.getText().toString();
            if (smsDailyLimited()) {
                status.setText(text("该号码短信次数已达上限，请更换手机号或额度恢复后再试；已有账号可返回密码登录"));
                return;
            }
            if (!phone.matches("1[3-9][0-9]{9}")) {
                status.setText(text("请输入正确的手机号"));
                return;
            }
            if (!terms.isChecked()) {
                status.setText(text("请先勾选同意用户协议"));
                return;
            }
            if (smsIssueKey.length() == 0) smsIssueKey = "sms_issue_" + UUID.randomUUID();
            String issueKey = smsIssueKey;
            // The mode is captured so the operation and response parser match the request even if
            // the user switches mode meanwhile.
            boolean loginMode = smsLogging;
            setBusy(true);
            if (cancelled()) return;
            smsSend.setText(text("发送中…"));
            try {
                worker.execute(() -> {
                JSONObject result = null; String failure = "account_response_invalid";
                try {
                    JSONObject response = client.request(new JSONObject()
                            .put("operation", loginMode
                                    ? "login_sms_challenge" : "registration_sms_challenge")
                            .put("registrationKey", issueKey)
                            .put("body", new JSONObject().put("phone", phone)
                                    .put("distribution_id", config.distributionId)));
                    result = loginMode
                            ? NativeAccountResponses.loginSms(response.getJSONObject("body").getJSONObject("data"))
                            : NativeAccountResponses.registrationSms(
                            response.getJSONObject("body").getJSONObject("data"));
                    failure = null;
                } catch (NativeAccountHttpClient.Failure error) { failure = error.code; }
                catch (Exception ignored) { }
                JSONObject submitted = result;
                final String error = failure;
                main.post(() -> {
                    if (completed.get() || host.isFinishing() || host.isDestroyed()) return;
                    setBusy(false);
                    if (error != null) {
                        if ("cn_sms_phone_daily_limit".equals(error)) {
                            markSmsDailyLimited(phone);
                            status.setText(text("该号码短信次数已达上限，请更换手机号或额度恢复后再试；已有账号可返回密码登录"));
                            return;
                        }
                        // For 429 and 422 a 60-second cooldown starts and the issue key is cleared
                        // when it ends; other errors only show a message.
                        boolean clearConflict = "account_http_429".equals(error)
                                || "account_http_422".equals(error);
                        status.setText("account_http_429".equals(error)
                                ? text("请求过于频繁，请60秒后重试；也可返回密码登录")
                                : "account_http_422".equals(error)
                                ? text("该手机号暂不能验证码登录，请使用原账号密码登录")
                                : message(error));
                        if (clearConflict) {
                            startSmsCooldown(60_000L, null, smsIssueKey, true);
                        }
                        return;
                    }
                    // A response that was not submitted gets a cooldown: 300 seconds with a
                    // waiting label when the status is "unknown", otherwise 60 seconds; both clear
                    // the issue key on expiry.
                    if (!submitted.optBoolean("submitted")) {
                        String deliveryKey = smsIssueKey;
                        boolean unknown = "unknown".equals(submitted.optString("status"));
                        startSmsCooldown(unknown ? 300_000L : 60_000L,
                                unknown ? "等待发送确认" : null, deliveryKey, true);
                        status.setText(text(unknown
                                ? "发送结果未确认，请稍后重新获取，不要反复点击"
                                : "验证码未发送，请稍后重新获取"));
                        return;
                    }
                    try {
                        smsChallenge = submitted.getString("challenge_id");
                        smsExpires = StrictIsoClock.parse(
                                submitted.getString("expires_at")).toEpochMilli();
                    } catch (Exception ignored) {
                        smsChallenge = "";
                        status.setText(text("验证码服务暂不可用"));
                        return;
                    }
                    smsIssueKey = "";
                    smsCode.setText("");
                    startSmsCooldown(60_000L, null, "", false);
                    status.setText(text("验证码已提交发送，请查看手机短信"));
                });
                });
            } catch (RejectedExecutionException exhausted) {
                setBusy(false);
                status.setText(text("请求繁忙，请稍后重试"));
            }
        }

        /**
         * Ends the Screen with a session or an error code. A session whose scope cannot be claimed
         * is rejected and turned into cancellation, before completed is set.
         */
        private void finish(JSONObject session, String error) {
            if (session != null && !NativePresentationScope.claim(callback)) {
                rejectSession(session);
                session = null; error = "account_login_cancelled";
            }
            // Only the first call continues; later calls, including the one from the dismiss
            // listener, return here.
            if (!completed.compareAndSet(false, true)) return;
            boolean presentationUsed = registrationPresentationUsed;
            leaveRegistrationPresentation(true);
            // A login that the presenter may have generated is cleared from the field after
            // leave(true).
            if (presentationUsed) {
                login.setText("");
            }
            // Collaborators are cancelled so a pending social login or recovery cannot act after
            // the dialog closes.
            if (social != null) social.cancel();
            if (recovery != null) recovery.cancel();
            host.getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(windowLayout);
            if (smsCountdown != null) {
                smsCountdown.cancel(); smsCountdown = null;
            }
            // Secrets and SMS keys are cleared from the views and fields before the callback runs.
            password.setText(""); confirmation.setText("");
            smsCode.setText("");
            smsChallenge="";smsIssueKey="";smsLoginKey="";
            // Cleared only if this is still the active Screen, so a newer Screen is not detached.
            if (active == this) active = null;
            dialog.dismiss();
            if (session != null) callback.success(session);
            else callback.failure(error);
        }
    }
}
