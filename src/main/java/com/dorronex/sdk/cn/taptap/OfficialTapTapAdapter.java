/*
 * Drives the TapTap login SDK and the anti-addiction compliance UI for one owner Activity,
 * reporting through Callback with a flow generation attached to each result. `login` initializes
 * the SDK once, then either reuses the SDK's current access token or starts TapTap authorization.
 * It then fetches the profile and delivers the openId and MAC token fields through Callback.proof.
 * The caller next passes that generation and openId to startCompliance, whose SDK events arrive as
 * Callback.compliance. checkPayment and submitVerifiedPayment only proceed for a subject that
 * startCompliance has verified. A TapTapFlowGuard ties every step to the generation returned by
 * its begin(), so cancel, logout, detach or a new login makes late SDK callbacks for older flows
 * drop out. A static weak reference records which adapter last installed the compliance callback.
 */
package com.dorronex.sdk.cn.taptap;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.net.Api;
import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class OfficialTapTapAdapter {
    /**
     * Shared by all instances and read or written only under the class lock. AntiAddictionUIKit is
     * driven through static calls, so only the adapter stored here clears its callback or exits it
     * in logout and detach.
     */
    private static WeakReference<OfficialTapTapAdapter> complianceOwner =
            new WeakReference<>(null);

    private final Activity owner;
    private final String clientId;
    private final Callback callback;
    private final TapTapFlowGuard guard = new TapTapFlowGuard();
    private final Application.ActivityLifecycleCallbacks activityCallbacks;
    /**
     * Weak keys let tracked login activities be collected. The map is locked on itself because the
     * lifecycle callbacks and finishStaleLoginActivities both use it.
     */
    private final WeakHashMap<Activity, Boolean> loginActivities = new WeakHashMap<>();
    /**
     * Starts true because the constructor registers the callbacks. unregisterActivityCallbacks
     * sets it false, so a second teardown does not unregister again.
     */
    private boolean activityCallbacksRegistered = true;
    private TapLoginHelper.TapLoginResultCallback loginCallback;
    private AntiAddictionUICallback complianceCallback;
    /**
     * Set only after TapLoginHelper.init returns in login. Before that, logout just sets
     * clearLoginOnInit, and login applies it right after init.
     */
    private boolean ready;
    private boolean clearLoginOnInit;

    public interface Callback {
        void proof(
                long generation,
                String clientId,
                String openId,
                String kid,
                String macKey,
                String macAlgorithm
        );

        void compliance(
                long generation,
                int code,
                int ageRange,
                boolean locallyUnrestricted
        );

        void failure(long generation, String code);
    }

    public OfficialTapTapAdapter(
            Activity activity,
            String clientId,
            String clientToken,
            Callback callback
    ) {
        // clientId must be 8 to 128 letters, digits, underscores or hyphens; for example "abc" is
        // rejected for having only 3 characters. clientToken only has to be non-empty and is not
        // kept by this class.
        if (activity == null
                || callback == null
                || clientId == null
                || !clientId.matches("[A-Za-z0-9_-]{8,128}")
                || clientToken == null
                || clientToken.isEmpty()) {
            throw new IllegalArgumentException("taptap_configuration_invalid");
        }
        this.owner = activity;
        this.clientId = clientId;
        this.callback = callback;
        this.activityCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                trackLoginActivity(activity);
            }

            @Override public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                trackLoginActivity(activity);
            }

            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(
                    Activity activity,
                    Bundle outState
            ) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (loginActivities) {
                    loginActivities.remove(activity);
                }
            }
        };
        // Registered on the Application, so these callbacks run for every Activity in the process
        // until detach unregisters them.
        activity.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    public void login(boolean allowRegister) {
        owner.runOnUiThread(() -> {
            // The generation is taken before any check, so even a rejected call ends earlier
            // flows. Its failure is reported under the new generation. allowRegister false always
            // fails this way.
            long generation = guard.begin();
            if (!allowRegister || !alive()) {
                callback.failure(generation, "taptap_privacy_or_activity_unavailable");
                return;
            }
            try {
                // Init runs at most once per adapter, and if it throws, ready stays false so the
                // next login tries again. A logout requested before init is applied here, so
                // authorize does not pick up a token the SDK already held.
                if (!ready) {
                    TapLoginHelper.init(owner.getApplicationContext(), clientId);
                    ready = true;
                    if (clearLoginOnInit) {
                        TapLoginHelper.logout();
                        clearLoginOnInit = false;
                    }
                }
                authorize(generation);
            } catch (RuntimeException error) {
                if (guard.current(generation)) {
                    callback.failure(generation, "taptap_initialization_failed");
                }
            }
        });
    }

    /**
     * removeOwnLoginCallback first drops any callback this adapter left from an earlier flow. An
     * existing SDK token skips the login screen and goes straight to verification.
     */
    private void authorize(long generation) {
        if (!guard.current(generation) || !alive()) return;
        removeOwnLoginCallback();
        AccessToken current = TapLoginHelper.getCurrentAccessToken();
        if (current != null) {
            verifyCurrentToken(generation, current);
            return;
        }
        // Each callback captures its own generation, so results for a superseded flow are ignored.
        // Success is moved to the UI thread, while cancel and error report on whatever thread the
        // SDK calls them from.
        loginCallback = new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(final AccessToken token) {
                owner.runOnUiThread(() -> {
                    if (guard.current(generation) && alive()) {
                        verifyCurrentToken(generation, token);
                    }
                });
            }
            @Override
            public void onLoginCancel() {
                if (guard.current(generation)) {
                    callback.failure(generation, "account_login_cancelled");
                }
            }
            @Override
            public void onLoginError(AccountGlobalError error) {
                if (guard.current(generation)) {
                    callback.failure(generation, "taptap_authorization_failed");
                }
            }
        };
        TapLoginHelper.registerLoginCallback(loginCallback);
        // Starts the TapTap login screen with the "basic_info" scope; the result arrives through
        // loginCallback.
        TapLoginHelper.startTapLogin(owner, "basic_info");
    }

    /**
     * Fails with taptap_authorization_invalid when the given token no longer matches the SDK's
     * current token by kid. The same check is repeated once the profile arrives, because the
     * current token can change while that request is running.
     */
    private void verifyCurrentToken(long generation, AccessToken verifiedToken) {
        if (!guard.current(generation) || !alive() || !sameToken(verifiedToken, TapLoginHelper.getCurrentAccessToken())) {
            if (guard.current(generation)) {
                callback.failure(generation, "taptap_authorization_invalid");
            }
            return;
        }
        TapLoginHelper.fetchProfileForCurrentAccessToken(new Api.ApiCallback<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                owner.runOnUiThread(() -> {
                    if (!guard.current(generation) || !alive()) return;
                    String openId = profile == null ? null : profile.getOpenid();
                    if (!sameToken(verifiedToken, TapLoginHelper.getCurrentAccessToken())
                            || !guard.proof(generation, openId)) {
                        callback.failure(generation, "taptap_authorization_invalid");
                        return;
                    }
                    callback.proof(
                            generation,
                            clientId,
                            openId,
                            verifiedToken.kid,
                            verifiedToken.mac_key,
                            verifiedToken.mac_algorithm
                    );
                });
            }

            @Override
            public void onError(Throwable e) {
                if (guard.current(generation)) {
                    callback.failure(generation, "taptap_authorization_failed");
                }
            }
        });
    }

    public void startCompliance(long generation, String openId) {
        owner.runOnUiThread(() -> {
            // Requires openId to be both the subject the guard recorded for this generation's
            // proof and the subject the SDK reports now. Passing marks the subject verified, which
            // compliance events and payment calls depend on.
            if (!alive() || !openId.equals(currentSubject())
                    || !guard.verifiedSubject(generation, openId)) {
                callback.failure(generation, "taptap_account_changed");
                return;
            }
            // Each compliance event is checked again on the UI thread against the SDK's current
            // subject. Events after an account change or cancel are dropped silently, not reported
            // as failures.
            complianceCallback = new AntiAddictionUICallback() {
                @Override
                public void onCallback(int code, Map<String, Object> rawData) {
                    owner.runOnUiThread(() -> {
                        String subject = currentSubject();
                        if (!alive()
                                || !guard.acceptsCompliance(generation, subject)) {
                            return;
                        }
                        int ageRange = AntiAddictionUIKit.getAgeRange();
                        callback.compliance(
                                generation,
                                code,
                                ageRange,
                                guard.locallyUnrestricted(generation, subject, code, ageRange)
                        );
                        // Codes 1000 and 1001 end the flow. Cancelling the guard makes later
                        // payment calls for this generation fail, and the TapTap login session is
                        // cleared.
                        if (code == 1000 || code == 1001) {
                            guard.cancel();
                            TapLoginHelper.logout();
                        }
                    });
                }
            };
            // Recorded before init, so ownsCompliance in logout and detach treats this adapter as
            // the one whose callback is installed.
            synchronized (OfficialTapTapAdapter.class) {
                complianceOwner = new WeakReference<>(this);
            }
            Config config = new Config.Builder()
                    .withClientId(clientId)
                    .showSwitchAccount(true)
                    .useAgeRange(true)
                    .build();
            AntiAddictionUIKit.init(owner, config, complianceCallback);
            AntiAddictionUIKit.startupWithTapTap(owner, openId);
        });
    }

    public void checkPayment(
            long generation,
            String openId,
            int amountFen,
            UnifiedSdkBridge.Callback result
    ) {
        owner.runOnUiThread(() -> {
            // A zero or negative amount, or a generation and openId that are no longer the
            // verified current subject, fails without calling the SDK.
            if (amountFen <= 0 || !current(generation, openId)) {
                result.failure("taptap_payment_restricted");
                return;
            }
            AntiAddictionUIKit.checkPayLimit(
                    owner,
                    amountFen,
                    new com.tapsdk.antiaddictionui.Callback<CheckPayResult>() {
                        @Override
                        public void onSuccess(CheckPayResult value) {
                            owner.runOnUiThread(() -> {
                                // The subject is checked again after the SDK answers, since the
                                // account may have changed meanwhile. A null result or a false
                                // status is reported as restricted. A success reports only the
                                // local check, with server_verified and payment_authorized both
                                // false.
                                if (current(generation, openId)
                                        && value != null
                                        && value.status) {
                                    try {
                                        result.success(new JSONObject()
                                                .put("scope", "payment:local-check")
                                                .put("amount_fen", amountFen)
                                        .put("locally_allowed", true)
                                                .put("server_verified", false)
                                                .put("payment_authorized", false));
                                    } catch (Exception error) {
                                        result.failure("taptap_payment_check_failed");
                                    }
                                } else {
                                    result.failure("taptap_payment_restricted");
                                }
                            });
                        }

                        // Unlike onSuccess, errors are reported without checking whether the flow
                        // is still current.
                        @Override
                        public void onError(Throwable error) {
                            result.failure("taptap_payment_check_failed");
                        }
                    }
            );
        });
    }

    public void submitVerifiedPayment(
            long generation,
            String openId,
            int amountFen,
            UnifiedSdkBridge.Callback result
    ) {
        owner.runOnUiThread(() -> {
            // Uses the same amount and subject checks as checkPayment but its own failure code.
            // The SDK's answer is not checked against the current subject again, and a success
            // states fulfillment_authorized false.
            if (amountFen <= 0 || !current(generation, openId)) {
                result.failure("taptap_payment_report_unavailable");
                return;
            }
            AntiAddictionUIKit.submitPayResult(
                    amountFen,
                    new com.tapsdk.antiaddiction.Callback<SubmitPayResult>() {
                        @Override
                        public void onSuccess(SubmitPayResult value) {
                            try {
                                result.success(new JSONObject()
                                        .put("scope", "payment:compliance-report")
                                        .put("reported", true)
                                        .put("fulfillment_authorized", false));
                            } catch (Exception error) {
                                result.failure("taptap_payment_report_unknown");
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            result.failure("taptap_payment_report_unknown");
                        }
                    }
            );
        });
    }

    public boolean isCurrent(long generation) {
        return guard.current(generation);
    }

    /**
     * Invalidates the flow and closes any tracked TapTap login screens. The SDK login session and
     * compliance state are left in place.
     */
    public void cancel() {
        owner.runOnUiThread(() -> {
            guard.cancel();
            removeOwnLoginCallback();
            finishStaleLoginActivities();
        });
    }

    public void logout() {
        owner.runOnUiThread(() -> {
            guard.cancel();
            removeOwnLoginCallback();
            // SDK not initialized yet; the next login clears the session after init.
            if (!ready) {
                clearLoginOnInit = true;
                return;
            }
            // Compliance is exited only when this adapter installed the current compliance
            // callback. Login screens are not finished here, unlike in cancel and detach.
            if (ownsCompliance()) {
                AntiAddictionUIKit.setAntiAddictionCallback(null);
                AntiAddictionUIKit.exit();
                clearComplianceOwner();
            }
            complianceCallback = null;
            TapLoginHelper.logout();
            clearLoginOnInit = false;
        });
    }

    /**
     * Full teardown: does everything cancel does, and also detaches the compliance callback if
     * this adapter owns it. It neither exits compliance nor logs out of TapTap, and it stops
     * tracking activities.
     */
    public void detach() {
        owner.runOnUiThread(() -> {
            guard.cancel();
            removeOwnLoginCallback();
            finishStaleLoginActivities();
            if (ownsCompliance()) {
                AntiAddictionUIKit.setAntiAddictionCallback(null);
                clearComplianceOwner();
            }
            complianceCallback = null;
            unregisterActivityCallbacks();
        });
    }

    private void trackLoginActivity(Activity activity) {
        // Only the two TapTap login activity classes are tracked, matched by exact class name. The
        // owner is never tracked, so finishStaleLoginActivities cannot finish the host Activity.
        if (activity == null || activity == owner) return;
        String className = activity.getClass().getName();
        if (!"com.taptap.sdk.TapLoginHelperActivity".equals(className)
                && !"com.taptap.sdk.ui.TapTapActivity".equals(className)) {
            return;
        }
        synchronized (loginActivities) {
            loginActivities.put(activity, Boolean.TRUE);
        }
    }

    private void finishStaleLoginActivities() {
        ArrayList<Activity> tracked;
        synchronized (loginActivities) {
            // Copies the keys under the lock and finishes the activities outside it. This way the
            // lifecycle callbacks, which lock the same map, never change it while it is being
            // iterated.
            tracked = new ArrayList<>(loginActivities.keySet());
        }
        for (Activity activity : tracked) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
    }

    private void unregisterActivityCallbacks() {
        if (!activityCallbacksRegistered) return;
        activityCallbacksRegistered = false;
        owner.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
        synchronized (loginActivities) {
            loginActivities.clear();
        }
    }

    /**
     * Unregisters only when the SDK's registered callback is this adapter's own, so another
     * caller's callback stays in place. The field is cleared in both cases.
     */
    private void removeOwnLoginCallback() {
        if (loginCallback != null
                && TapLoginHelper.getLoginCallback() == loginCallback) {
            TapLoginHelper.unregisterLoginCallback();
        }
        loginCallback = null;
    }

    /**
     * Gate for payment calls: the owner must be alive, openId must be the SDK's current subject,
     * and the guard must still hold this generation as verified for that subject.
     */
    private boolean current(long generation, String openId) {
        return alive()
                && openId != null
                && openId.equals(currentSubject())
                && guard.acceptsCompliance(generation, openId);
    }

    /**
     * Returns null when there is no access token or no profile, so any comparison with a real
     * openId fails for a signed-out user.
     */
    private String currentSubject() {
        Profile profile = TapLoginHelper.getCurrentProfile();
        return TapLoginHelper.getCurrentAccessToken() == null
                || profile == null
                ? null
                : profile.getOpenid();
    }

    private boolean ownsCompliance() {
        synchronized (OfficialTapTapAdapter.class) {
            return complianceOwner.get() == this;
        }
    }

    private void clearComplianceOwner() {
        synchronized (OfficialTapTapAdapter.class) {
            if (complianceOwner.get() == this) {
                complianceOwner.clear();
            }
        }
    }

    /**
     * Tokens are compared only by kid. A null token on either side, or a null kid on the expected
     * token, counts as a mismatch.
     */
    private static boolean sameToken(
            AccessToken expected,
            AccessToken actual
    ) {
        return expected != null
                && actual != null
                && expected.kid != null
                && expected.kid.equals(actual.kid);
    }

    private boolean alive() {
        return !owner.isFinishing() && !owner.isDestroyed();
    }
}
