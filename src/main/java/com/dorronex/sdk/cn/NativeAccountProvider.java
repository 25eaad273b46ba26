/*
 * Serves bridge account calls: account.request copies the fields and runs the HTTP call on a
 * single background thread, and the present_login, present_consent and present_compliance calls
 * show one UI at a time. Each presentation gets a generation number; presenting holds the live one
 * (0 means none), and uiCallback wraps the caller so stale or cancelled results turn into failures
 * and free the slot. An optional social login, built reflectively from an asset file, can veto
 * sessions through AccountFactorLifecycle. Once onHostDestroyed sets the destroyed flag, later
 * calls and queued requests fail.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;

import com.dorronex.sdk.bridge.NativePresentationScope;
import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class NativeAccountProvider implements UnifiedSdkBridge.Provider {
    private final NativeAccountHttpClient.Config config;
    private final NativeAccountHttpClient client;
    /**
     * Generation of the presentation now showing, or 0; compared in uiCallback and in both
     * cancelPresentation methods.
     */
    private final AtomicLong presenting = new AtomicLong();
    /**
     * Incremented on every presentation attempt, even a busy one, so each generation is distinct
     * and nonzero.
     */
    private final AtomicLong presentationSequence = new AtomicLong();
    /**
     * Serializes claiming the presentation slot with cancelling it.
     */
    private final Object presentationLock = new Object();
    /**
     * Only ever set to true here; it is checked before a request is queued, when it runs and after
     * it finishes.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();
    //单线程请求池，队列最多 4 个任务；daemon = true 使这条线程不会阻止 JVM 关闭
    private final ThreadPoolExecutor requests = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4), runnable -> {
                // The executor is also handed to the UIs, so their network work shares this one
                // thread. With one task running and 4 queued, a sixth concurrent submit is
                // rejected.
                Thread thread = new Thread(runnable, "unified-cn-account");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * The UI fields stay null when the config-only constructors are used; complianceUi also stays
     * null outside cn.
     */
    private NativeAccountLoginUi loginUi;
    private NativeAccountConsentUi consentUi;
    private NativeAccountComplianceUi complianceUi;
    /**
     * The social login currently installed; it is closed when replaced or when the host is
     * destroyed.
     */
    private NativeAccountLoginUi.SocialLogin socialOwner;

    public NativeAccountProvider(NativeAccountHttpClient.Config config) {
        this.config = config;
        client = new NativeAccountHttpClient(config);
        //允许核心线程超时回收, 30 秒不用就销毁.下次有任务再重建
        requests.allowCoreThreadTimeOut(true);
    }

    //可注入自定义连接工厂
    public NativeAccountProvider(
            NativeAccountHttpClient.Config config,
            NativeAccountHttpClient.ConnectionFactory connectionFactory) {
        this.config = config;
        client = new NativeAccountHttpClient(config, connectionFactory);
        requests.allowCoreThreadTimeOut(true);
    }

    /**
     * Delegates first so that client and requests exist before the UIs that share them are built.
     */
    public NativeAccountProvider(
            NativeAccountHttpClient.Config config,
            Activity activity,
            NativeAccountLoginUi.Policy policy
    ) {
        this(config);
        if (activity == null || policy == null) {
            throw new IllegalArgumentException("account_ui_config_invalid");
        }
        loginUi = new NativeAccountLoginUi(activity, config, policy, client, requests);
        // Password recovery is installed only for cn with nativeCnCreation and exactly the
        // applicationId "YOUR_APPLICATION_ID".
        if ("cn".equals(config.market)
                && config.nativeCnCreation
                && "YOUR_APPLICATION_ID".equals(config.applicationId)) {
            loginUi.setPasswordRecovery(new NativeCnPasswordRecovery(config, client, requests));
        }
        consentUi = new NativeAccountConsentUi(activity, client, requests);
        if ("cn".equals(config.market)) {
            complianceUi = new NativeAccountComplianceUi(activity, client, requests);
        }
        // If TapTap setup fails, the UIs are destroyed and the executor is stopped before
        // rethrowing, so no half-built provider keeps a live thread.
        try {
            installConfiguredTapTap(activity);
        } catch (RuntimeException error) {
            onHostDestroyed();
            requests.shutdownNow();
            throw error;
        }
    }

    /**
     * A missing asset means no TapTap and returns silently. A read error, bad JSON or more than
     * 4096 bytes fails; for example, 4000 bytes read plus a 512-byte chunk gives 4512 > 4096 and
     * throws.
     */
    private void installConfiguredTapTap(Activity activity) {
        final JSONObject configuration;
        try (InputStream input = activity.getAssets().open("unified-native-taptap.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 4096) {
                    throw new IllegalArgumentException();
                }
                output.write(buffer, 0, count);
            }
            configuration = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException ignored) {
            return;
        } catch (Exception error) {
            // Also catches the size-limit exception, so every bad file maps to the same code.
            throw new IllegalArgumentException("taptap_configuration_invalid");
        }
        // A present, valid file outside the cn market is still rejected.
        if (!"cn".equals(config.market)) {
            throw new IllegalArgumentException("taptap_market_invalid");
        }
        try {
            // Loaded by name with this class's loader. A missing class or linkage error becomes
            // taptap_configuration_invalid, as does a create result that does not implement
            // SocialLogin.
            Class<?> factory = Class.forName(
                    "com.dorronex.sdk.cn.taptap.NativeTapTapUnityBootstrap",
                    true,
                    getClass().getClassLoader());
            Object owner = factory.getMethod(
                    "create",
                    Activity.class,
                    NativeAccountHttpClient.Config.class,
                    Executor.class,
                    JSONObject.class)
                    .invoke(null, activity, config, requests, configuration);
            if (!(owner instanceof NativeAccountLoginUi.SocialLogin)) {
                throw new IllegalArgumentException();
            }
            // Works here because loginUi was assigned before this method is called.
            setSocialLogin((NativeAccountLoginUi.SocialLogin) owner);
        } catch (Exception | LinkageError error) {
            throw new IllegalArgumentException("taptap_configuration_invalid");
        }
    }

    /**
     * Sets destroyed first so queued tasks fail, and zeroes presenting so every outstanding UI
     * scope becomes inactive. Errors from closing the social owner are ignored.
     */
    public void onHostDestroyed() {
        destroyed.set(true);
        presenting.set(0);
        if (loginUi != null) {
            loginUi.destroy();
        }
        if (consentUi != null) {
            consentUi.destroy();
        }
        if (complianceUi != null) {
            complianceUi.destroy();
        }
        if (socialOwner instanceof AutoCloseable) {
            try {
                ((AutoCloseable) socialOwner).close();
            } catch (Exception ignored) {
            }
        }
        socialOwner = null;
    }

    /**
     * Throws without a login UI. The previous owner is closed only if it is a different instance
     * and AutoCloseable, so setting the same provider twice does not close it.
     */
    public void setSocialLogin(NativeAccountLoginUi.SocialLogin provider) {
        if (loginUi == null) {
            throw new IllegalStateException("account_ui_unavailable");
        }
        loginUi.setSocialLogin(provider);
        if (socialOwner != provider && socialOwner instanceof AutoCloseable) {
            try {
                ((AutoCloseable) socialOwner).close();
            } catch (Exception ignored) {
            }
        }
        socialOwner = provider;
    }

    public void setRegistrationPresentation(
            NativeAccountLoginUi.RegistrationPresentation presentation
    ) {
        if (loginUi == null) {
            throw new IllegalStateException("account_ui_unavailable");
        }
        loginUi.setRegistrationPresentation(presentation);
    }

    public void setPasswordRecovery(NativeAccountLoginUi.PasswordRecovery recovery) {
        if (loginUi == null) {
            throw new IllegalStateException("account_ui_unavailable");
        }
        loginUi.setPasswordRecovery(recovery);
    }

    /**
     * Does nothing when there is no login UI.
     */
    public void rejectPresentationSession(JSONObject response) {
        if (loginUi != null) {
            loginUi.rejectSession(response);
        }
    }

    /**
     * Returns false without a login UI, telling the caller the observer was not registered.
     */
    public boolean observeLoginActions(NativeAccountLoginUi.LoginActionObserver observer) {
        if (loginUi == null) {
            return false;
        }
        loginUi.observeLoginActions(observer);
        return true;
    }

    public void removeLoginActions(NativeAccountLoginUi.LoginActionObserver observer) {
        if (loginUi != null) {
            loginUi.removeLoginActions(observer);
        }
    }

    /**
     * Cancels any presentation unconditionally, tells the social owner the account has logged out,
     * and forgets the stored password.
     */
    public void clearLocalSessionAfterFactorMutation() {
        cancelPresentation();
        if (socialOwner instanceof AccountFactorLifecycle) {
            ((AccountFactorLifecycle) socialOwner).onAccountLogout();
        }
        if (loginUi != null) {
            loginUi.forgetPassword();
        }
    }

    /**
     * Ties the caller's callback to one generation. settled ensures that at most one success or
     * failure reaches the caller and that the slot is released only once.
     */
    private UnifiedSdkBridge.Callback uiCallback(
            UnifiedSdkBridge.Callback callback,
            long generation
    ) {
        AtomicBoolean settled = new AtomicBoolean();
        return new NativePresentationScope() {
            // Active only while the host lives, the scope is unsettled, this generation is still
            // current and the outer callback is still active.
            @Override public boolean isActive() {
                return !destroyed.get()
                        && !settled.get()
                        && presenting.get() == generation
                        && NativePresentationScope.active(callback);
            }

            @Override public boolean claimCompletion() {
                return isActive() && NativePresentationScope.claim(callback);
            }

            @Override public void onCancel(Runnable runnable) {
                NativePresentationScope.cancellation(callback, runnable);
            }

            // If completion cannot be claimed (for example, a cancel hook set presenting to 0),
            // the session is rejected and reported as account_login_cancelled.
            @Override public void success(JSONObject response) {
                if (!claimCompletion()) {
                    if (loginUi != null) {
                        loginUi.rejectSession(response);
                    }
                    failure("account_login_cancelled");
                    return;
                }
                // A response that carries a session object but is refused by the social owner is
                // rejected and reported as taptap_reauthentication_required.
                if (socialOwner instanceof AccountFactorLifecycle
                        && response != null
                        && response.optJSONObject("session") != null
                        && !((AccountFactorLifecycle) socialOwner).acceptsAccountSession(response)) {
                    if (loginUi != null) {
                        loginUi.rejectSession(response);
                    }
                    failure("taptap_reauthentication_required");
                    return;
                }
                if (settled.compareAndSet(false, true)) {
                    // compareAndSet frees the slot only if it still holds this generation, so a
                    // newer presentation is never cleared.
                    NativeAccountProvider.this.presenting.compareAndSet(generation, 0);
                    callback.success(response);
                }
            }

            @Override public void failure(String code) {
                if (settled.compareAndSet(false, true)) {
                    NativeAccountProvider.this.presenting.compareAndSet(generation, 0);
                    callback.failure(code);
                }
            }
        };
    }

    /**
     * Runs from cancel hooks and acts only if this generation is still current; a hook left from
     * an earlier presentation does nothing. It cancels all three UIs, whichever one is showing.
     */
    private void cancelPresentation(long generation) {
        synchronized (presentationLock) {
            if (!presenting.compareAndSet(generation, 0)) {
                return;
            }
            if (loginUi != null) {
                loginUi.cancelPresentation();
            }
            if (consentUi != null) {
                consentUi.cancelPresentation();
            }
            if (complianceUi != null) {
                complianceUi.cancelPresentation();
            }
        }
    }

    /**
     * The unconditional form, used for logout and factor changes; it also makes the login UI
     * forget the password.
     */
    private void cancelPresentation() {
        synchronized (presentationLock) {
            presenting.set(0);
            if (loginUi != null) {
                loginUi.forgetPassword();
                loginUi.cancelPresentation();
            }
            if (consentUi != null) {
                consentUi.cancelPresentation();
            }
            if (complianceUi != null) {
                complianceUi.cancelPresentation();
            }
        }
    }

    @Override
    public void invoke(
            String providerKey,
            String operation,
            JSONObject fields,
            UnifiedSdkBridge.Callback callback
    ) {
        // 宿主已销毁时直接失败，避免返回过期结果。
        if (destroyed.get()) {
            callback.failure("account_activity_unavailable");
            return;
        }
        if (!config.providerKey.equals(providerKey)) {
            callback.failure("account_provider_invalid");
            return;
        }
        // Any operation other than the three presentations must be account.request.
        if (!"account.present_login".equals(operation)
                && !"account.present_consent".equals(operation)
                && !"account.present_compliance".equals(operation)) {
            if ("account.request".equals(operation)) {
                final JSONObject body;
                try {
                    // The toString round trip makes a private copy capped at 32768 characters. A
                    // null fields object throws here and is reported as account_fields_invalid.
                    String serialized = fields.toString();
                    if (serialized.length() > 32768) {
                        callback.failure("account_fields_invalid");
                        return;
                    }
                    body = new JSONObject(serialized);
                    // In cn, a refresh with an empty accessToken has that key removed before
                    // sending.
                    if ("cn".equals(config.market)
                            && "refresh".equals(body.opt("operation"))
                            && "".equals(body.opt("accessToken"))) {
                        body.remove("accessToken");
                    }
                } catch (Exception ignored) {
                    callback.failure("account_fields_invalid");
                    return;
                }
                // Logout cancels presentations and notifies the social owner before the request is
                // queued, even if the request is later rejected or fails.
                if ("logout".equals(body.opt("operation"))) {
                    cancelPresentation();
                    if (socialOwner instanceof AccountFactorLifecycle) {
                        ((AccountFactorLifecycle) socialOwner).onAccountLogout();
                    }
                }
                try {
                    requests.execute(() -> {
                        // Checked again when the task runs, since the host may have been destroyed
                        // while it waited in the queue.
                        if (destroyed.get()) {
                            callback.failure("account_activity_unavailable");
                            return;
                        }
                        JSONObject response;
                        try {
                            response = client.request(body);
                            // With a login UI, a refreshed session is first offered to the social
                            // owner for veto; if accepted, it is passed to the login UI.
                            if (loginUi != null && "refresh".equals(body.opt("operation"))) {
                                JSONObject session = NativeAccountResponses.session(response, config);
                                if (socialOwner instanceof AccountFactorLifecycle
                                        && !((AccountFactorLifecycle) socialOwner)
                                        .acceptsAccountSession(session)) {
                                    throw new NativeAccountHttpClient.Failure(
                                            "taptap_reauthentication_required");
                                }
                                loginUi.rotatedSession(response);
                            }
                        } catch (NativeAccountHttpClient.Failure error) {
                            callback.failure(error.code);
                            return;
                        }
                        // 请求期间宿主可能已被销毁
                        if (destroyed.get()) {
                            callback.failure("account_activity_unavailable");
                        } else {
                            callback.success(response);
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    callback.failure("account_request_busy");
                }
                return;
            }
            callback.failure("account_operation_unsupported");
            return;
        }
        boolean consent = "account.present_consent".equals(operation);
        boolean compliance = "account.present_compliance".equals(operation);
        // Compliance is allowed only in cn, which also guarantees complianceUi exists whenever
        // loginUi does.
        if (compliance && !"cn".equals(config.market)) {
            callback.failure("cn_compliance_market_invalid");
            return;
        }
        // 字段必须完整且所有目标值与当前配置逐一一致
        if (fields == null
                || fields.length() != ((consent || compliance) ? 5 : 4)
                || !config.baseUrl.equals(fields.opt("baseUrl"))
                || !config.applicationId.equals(fields.opt("applicationId"))
                || !config.distributionId.equals(fields.opt("distributionId"))
                || !config.clientVersion.equals(fields.opt("clientVersion"))) {
            callback.failure("account_target_invalid");
            return;
        }
        // consentUi is built together with loginUi, so this single check covers all three
        // presentations.
        if (loginUi == null) {
            callback.failure("account_ui_unavailable");
            return;
        }
        // Consent and compliance need a string token: the prefix us1_a_ followed by exactly 43
        // letters, digits, underscores or hyphens.
        if ((consent || compliance)
                && (!(fields.opt("accessToken") instanceof String)
                || !fields.optString("accessToken").matches("us1_a_[A-Za-z0-9_-]{43}"))) {
            callback.failure("account_access_invalid");
            return;
        }
        synchronized (presentationLock) {
            // The slot is claimed under the lock; any nonzero presenting means another
            // presentation is live, so this call fails busy.
            long generation = presentationSequence.incrementAndGet();
            if (!presenting.compareAndSet(0, generation)) {
                callback.failure("account_login_busy");
                return;
            }
            // The cancel hook is registered before the re-check. If the callback was already
            // cancelled, or the hook ran at once, the slot is released and the call fails as
            // cancelled.
            NativePresentationScope.cancellation(
                    callback,
                    () -> cancelPresentation(generation));
            if (presenting.get() != generation
                    || !NativePresentationScope.active(callback)) {
                presenting.compareAndSet(generation, 0);
                callback.failure("account_login_cancelled");
                return;
            }
            // Each UI gets a fresh scope bound to this generation.
            if (consent) {
                consentUi.present(
                        fields.optString("accessToken"),
                        uiCallback(callback, generation));
            } else if (compliance) {
                complianceUi.present(
                        fields.optString("accessToken"),
                        uiCallback(callback, generation));
            } else {
                loginUi.present(uiCallback(callback, generation));
            }
        }
    }

    /**
     * Lets the social login veto sessions from presentation responses and refreshes, and tells it
     * about logout and factor changes.
     */
    public interface AccountFactorLifecycle {
        boolean acceptsAccountSession(JSONObject response);

        void onAccountLogout();
    }
}
