/*
 * Combines an account provider and a payment provider behind one Unity bridge provider and routes
 * each call by provider key. In the cn market it also builds a floating ball whose switch-account
 * and phone-change callbacks end the current session. In production cn, payments go through a tap
 * guard that wraps an Alipay launcher. Session changes reported by the account provider are
 * forwarded to the floating ball and the tap guard. The active flag rejects calls after destroy,
 * drops late payment results and makes destroy run once.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.widget.Toast;

import com.dorronex.sdk.bridge.StrictIsoClock;
import com.dorronex.sdk.bridge.UnifiedSdkBridge;
import com.dorronex.sdk.bridge.UnifiedSdkUnityBridge;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NativeAccountPaymentUnityProvider implements UnifiedSdkUnityBridge.Provider {
    private final NativeAccountUnityProvider accounts;
    private final NativePaymentProvider payments;
    /**
     * Null outside the cn market, so every use is null-checked.
     */
    private final NativeFloatingBall floating;
    /**
     * Non-null only in production cn; it then doubles as the payment launcher.
     */
    private final NativeTapPaymentGuard tapPayments;
    private final AtomicBoolean active = new AtomicBoolean(true);

    /**
     * Forwards host resume only to the optional components that were built.
     */
    public void onResume() {
        if (floating != null) floating.resume();
        if (tapPayments != null) tapPayments.onResume();
    }

    public void onPause() {
        if (floating != null) floating.pause();
        if (tapPayments != null) tapPayments.onPause();
    }

    public NativeAccountPaymentUnityProvider(Activity activity, NativeAccountUnityProfile profile) {
        this.accounts = new NativeAccountUnityProvider(activity, profile);
        // The floating ball's two callbacks capture the activity and profile so they can later
        // switch the account or re-authenticate.
        this.floating = "cn".equals(profile.account.market)
                ? new NativeFloatingBall(
                        activity,
                        profile,
                        session -> switchAccount(activity, profile, session),
                        session -> reauthenticateAfterPhoneChange(activity, session))
                : null;
        String environment = profile.sandbox ? "sandbox" : "production";
        NativePaymentHttpClient client = new NativePaymentHttpClient(profile.account, environment);
        NativeTapPaymentGuard tap = null;
        NativePaymentLauncher launcher;
        // Only production cn gets the tap guard; its own Alipay launcher sits inside the guard,
        // and the guard becomes the launcher.
        if ("production".equals(environment) && "cn".equals(profile.account.market)) {
            tap = new NativeTapPaymentGuard(
                    activity,
                    profile.account,
                    new NativeAlipayAppLauncher(activity, environment, profile.account));
            launcher = tap;
        } else {
            launcher = null;
        }
        this.tapPayments = tap;
        // Registered after floating and tapPayments are assigned, so the observer reads their
        // final values when a session changes.
        this.accounts.setSessionObserver(session -> {
            if (floating != null) floating.session(session);
            if (tapPayments != null) tapPayments.session(session);
        });
        // Production uses the tap guard if present, otherwise a plain Alipay launcher (production
        // outside cn); sandbox gets a provider with no launcher.
        this.payments = "production".equals(environment)
                ? new NativePaymentProvider(
                        client,
                        tapPayments == null
                                ? new NativeAlipayAppLauncher(activity, environment, profile.account)
                                : launcher)
                : new NativePaymentProvider(client);
    }

    /**
     * If the access token expires within 30 seconds, it refreshes first and logs out with the
     * refreshed session; otherwise it logs out directly. Example: expiry at now + 20000 ms is <=
     * now + 30000, so it refreshes.
     */
    private void switchAccount(Activity activity, NativeAccountUnityProfile profile, JSONObject session) {
        try {
            if (StrictIsoClock.parse(session.getString("access_expires_at")).toEpochMilli()
                    <= System.currentTimeMillis() + 30_000L) {
                JSONObject request = new JSONObject()
                        .put("operation", "refresh")
                        .put("body", new JSONObject()
                                .put("refresh_token", session.getString("refresh_token")));
                accounts.invoke(
                        "native_account_cn",
                        "account.request",
                        request,
                        new UnifiedSdkUnityBridge.Callback() {
                            @Override public void success(JSONObject refreshed) {
                                try {
                                    JSONObject mapped = NativeAccountResponses.session(refreshed, profile.account);
                                    JSONObject prior = session.getJSONObject("session");
                                    // The refreshed session must keep the same session id and
                                    // player_account_id; a mismatch is treated as failure, so no
                                    // logout is sent for another account.
                                    if (!prior.getString("id").equals(mapped.getJSONObject("session").getString("id"))
                                            || !prior.getString("player_account_id")
                                            .equals(mapped.getJSONObject("session").getString("player_account_id"))) {
                                        throw new Exception();
                                    }
                                    logoutAccount(activity, mapped);
                                } catch (Exception ignored) {
                                    switchFailed(activity);
                                }
                            }
                            @Override public void failure(String code) { switchFailed(activity); }
                        });
            } else {
                logoutAccount(activity, session);
            }
        } catch (Exception ignored) {
            switchFailed(activity);
        }
    }

    /**
     * Posted to the UI thread so it can be called from callback threads.
     */
    private void switchFailed(Activity activity) {
        activity.runOnUiThread(() -> Toast.makeText(activity, "账号切换失败，请稍后重试", Toast.LENGTH_SHORT).show());
    }

    /**
     * Clears only the local session, with no server logout, then reports OnLogoutSuccess to Unity
     * on the UI thread.
     */
    private void reauthenticateAfterPhoneChange(Activity activity, JSONObject session) {
        accounts.clearLocalSessionAfterFactorMutation();
        activity.runOnUiThread(() -> UnityPlayer.UnitySendMessage("PiFengSDKBridge", "OnLogoutSuccess", ""));
    }

    /**
     * Throws if access_token is missing; callers turn that into the failure toast. On server
     * success Unity gets OnLogoutSuccess; on failure a toast is shown.
     */
    private void logoutAccount(Activity activity, JSONObject session) throws Exception {
        JSONObject request = new JSONObject()
                .put("operation", "logout")
                .put("body", new JSONObject())
                .put("accessToken", session.getString("access_token"));
        accounts.invoke(
                "native_account_cn",
                "account.request",
                request,
                new UnifiedSdkUnityBridge.Callback() {
                    @Override public void success(JSONObject response) {
                        activity.runOnUiThread(() -> UnityPlayer.UnitySendMessage("PiFengSDKBridge", "OnLogoutSuccess", ""));
                    }
                    @Override public void failure(String code) {
                        switchFailed(activity);
                    }
                });
    }

    /**
     * Account callbacks are passed through unchanged. Payment callbacks are wrapped so that
     * results arriving after destroy are silently dropped.
     */
    @Override
    public void invoke(String providerKey, String operation, JSONObject fields, UnifiedSdkUnityBridge.Callback callback) {
        if (!active.get()) {
            callback.failure("provider_closed");
        } else if ("native_account_cn".equals(providerKey)) {
            accounts.invoke(providerKey, operation, fields, callback);
        } else if ("native_payment_cn".equals(providerKey)) {
            payments.invoke(providerKey, operation, fields, new UnifiedSdkBridge.Callback() {
                @Override public void success(JSONObject response) {
                    if (active.get()) callback.success(response);
                }

                @Override public void failure(String code) {
                    if (active.get()) callback.failure(code);
                }
            });
        } else {
            callback.failure("provider_unsupported");
        }
    }

    /**
     * getAndSet makes destroy idempotent. Unregistering comes first so the bridge stops routing
     * here before the parts are torn down.
     */
    public void destroy() {
        if (!active.getAndSet(false)) return;
        UnifiedSdkUnityBridge.unregister(this);
        if (floating != null) floating.destroy();
        payments.close();
        accounts.destroy();
    }
}
