/*
 * Runs one WeChat in-app payment at a time. launch validates the checkout and the app's signing
 * certificate, claims the ACTIVE slot, and posts the PayReq to the UI thread. It then blocks its
 * worker on a NativeWechatAppPending until a matching response, a cancel or the deadline. callback
 * passes incoming SDK intents to the slot's pending state, and close lets the owning activity
 * cancel early. Only launch's finally block clears the slot and detaches the SDK handle, so a
 * second launch fails with payment_launch_busy while one is in flight.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Owns the active WeChat SDK handler from request construction until its one-shot response arrives. */
public final class NativeWechatAppLauncher {
    /**
     * Holds the in-flight request or null. compareAndSet on it keeps launches exclusive and lets
     * late callbacks see that their request is no longer current.
     */
    private static final AtomicReference<Active> ACTIVE = new AtomicReference<>();

    private NativeWechatAppLauncher() {}

    /** Starts the SDK request on the activity's UI thread and blocks this worker until a matching
     *  response, a cancellation or the deadline. */
    static JSONObject launch(Activity activity, JSONObject payload, String nativeOrderId,
            AtomicBoolean cancelled) throws NativePaymentHttpClient.Failure {
        Active active = null;
        try {
            // The method blocks in pending.await for up to two minutes, so it is refused on the
            // main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new NativePaymentHttpClient.Failure("payment_worker_required");
            }
            if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) {
                throw new NativePaymentHttpClient.Failure("payment_activity_unavailable");
            }
            final NativeWechatAppCheckout checkout =
                    NativeWechatAppCheckout.parse(payload, nativeOrderId, System.currentTimeMillis());
            verifyRegistration(activity, checkout);
            final IWXAPI api =
                    WXAPIFactory.createWXAPI(activity.getApplicationContext(), checkout.appId, true);
            if (api == null) {
                throw new NativePaymentHttpClient.Failure("payment_provider_outcome_unknown");
            }
            // The deadline is the earlier of the checkout expiry and two minutes from now. For
            // example, an expiry five minutes away yields a deadline 120 s away. The hyphen-free
            // random transaction must come back unchanged in the response.
            final NativeWechatAppPending pending = new NativeWechatAppPending(
                    UUID.randomUUID().toString().replace("-", ""),
                    checkout.prepayId,
                    Math.min(checkout.expiresAt, System.currentTimeMillis() + 120_000L));
            active = new Active(activity, api, pending);
            // This handle was never published, so it is detached here. The finally block skips it
            // because the slot holds another Active.
            if (!ACTIVE.compareAndSet(null, active)) {
                api.detach();
                throw new NativePaymentHttpClient.Failure("payment_launch_busy");
            }
            final PayReq request = new PayReq();
            request.appId = checkout.appId;
            request.partnerId = checkout.partnerId;
            request.prepayId = checkout.prepayId;
            request.packageValue = "Sign=WXPay";
            request.nonceStr = checkout.nonceStr;
            request.timeStamp = checkout.timeStamp;
            request.sign = checkout.sign;
            request.signType = "RSA";
            request.transaction = pending.transaction;
            final Active launched = active;
            activity.runOnUiThread(() -> {
                // Between posting and running, the request may have been cancelled or replaced.
                // Cancelling releases the worker at once with "unknown" instead of leaving it
                // waiting until the deadline.
                if (cancelled.get() || ACTIVE.get() != launched
                        || activity.isFinishing() || activity.isDestroyed()) {
                    pending.cancel();
                    return;
                }
                try {
                    // If any step from registration to sending fails, no response will come, so
                    // the worker is released.
                    if (!api.registerApp(checkout.appId)
                            || !api.isWXAppInstalled()
                            || !request.checkArgs() || !api.sendReq(request)) {
                        pending.cancel();
                    }
                } catch (Throwable ignored) {
                    pending.cancel();
                }
            });
            // Yields "0", "-1", "-2", or "unknown" if the deadline passes with no match.
            final String code = pending.await();
            // An activity that went away during the wait turns even a received code into a
            // failure.
            if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) {
                throw new NativePaymentHttpClient.Failure("payment_activity_unavailable");
            }
            // The client code is reported as unverified and never as completed or authorized; the
            // server has to reconcile it.
            return new JSONObject()
                    .put("native_order_id", nativeOrderId)
                    .put("provider_key", "wechat-pay")
                    .put("method_key", "wechat_app")
                    .put("source", "client")
                    .put("verification", "unverified")
                    .put("status", "requires_server_reconciliation")
                    .put("provider_code", code)
                    .put("payment_completed", false)
                    .put("fulfillment_authorized", false);
        } catch (NativePaymentHttpClient.Failure exception) {
            // Failures keep their specific reason. Any other error, such as a JSON or SDK
            // exception, becomes outcome unknown.
            throw exception;
        } catch (Throwable ignored) {
            throw new NativePaymentHttpClient.Failure("payment_provider_outcome_unknown");
        } finally {
            // Clears the slot only if it still holds this launch's Active, then cancels and
            // detaches.
            if (active != null && ACTIVE.compareAndSet(active, null)) {
                active.pending.cancel();
                active.api.detach();
            }
        }
    }

    /**
     * The checkout's package id must equal this app's package name. The app must have exactly one
     * signing certificate, and that certificate's lowercase hex MD5 must equal signatureMd5. Other
     * exceptions from the package manager or reflection surface in launch as outcome unknown.
     */
    private static void verifyRegistration(Activity activity, NativeWechatAppCheckout checkout)
            throws Exception {
        if (!activity.getPackageName().equals(checkout.packageId)) {
            throw new NativePaymentHttpClient.Failure("payment_registration_invalid");
        }
        PackageManager manager = activity.getPackageManager();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo info =
                    manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Object signingInfo = PackageInfo.class.getField("signingInfo").get(info);
            Method getter = signingInfo.getClass().getMethod("getApkContentsSigners");
            signatures = (Signature[]) getter.invoke(signingInfo);
        } else {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = info.signatures;
        }
        // Missing or multiple signers fail rather than one being chosen.
        if (signatures == null || signatures.length != 1) {
            throw new NativePaymentHttpClient.Failure("payment_registration_invalid");
        }
        byte[] bytes = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) {
            // The mask maps each signed byte to 0..255 so it prints as two digits; for example,
            // byte -1 becomes 255 and prints as "ff".
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!checkout.signatureMd5.equals(hex.toString())) {
            throw new NativePaymentHttpClient.Failure("payment_registration_invalid");
        }
    }

    /** Routes a generic trampoline to an activity-owned handler and ignores any other package. */
    static void callback(Intent intent) {
        // The slot is read once, so the handler below compares against this exact Active.
        Active active = ACTIVE.get();
        if (active == null || intent == null) return;
        try {
            if ("com.tencent.mm".equals(intent.getStringExtra("_mmessage_appPackage"))
                    && active.api.isWXAppInstalled()) {
                active.api.handleIntent(intent, new IWXAPIEventHandler() {
                    @Override
                    public void onResp(BaseResp response) {
                        // Responses for a launch that has ended or been replaced are dropped. The
                        // pending state also rejects a wrong transaction, a wrong prepay id, a
                        // late arrival or a second answer.
                        if (ACTIVE.get() == active) {
                            active.pending.response(response, System.currentTimeMillis());
                        }
                    }

                    @Override
                    public void onReq(BaseReq request) {}
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /** Cancels the active request only if it was launched by {@code activity}. */
    static void close(Activity activity) {
        // This only wakes the waiting worker; launch's finally block clears the slot. Matching on
        // owner stops another activity from ending this payment.
        Active active = ACTIVE.get();
        if (active != null && active.owner == activity) active.pending.cancel();
    }

    static final class Active {
        final Activity owner;
        final IWXAPI api;
        final NativeWechatAppPending pending;

        Active(Activity owner, IWXAPI api, NativeWechatAppPending pending) {
            this.owner = owner;
            this.api = api;
            this.pending = pending;
        }
    }
}
