/*
 * Keeps a registry of TapTap login hosts keyed by Activity, so static calls that only have an
 * Activity can reach the host built for it. `create` first checks that the app has exactly one
 * signing certificate. It turns that certificate's SHA-256 digest into lowercase hex, builds a
 * TapTapUnityProfile from it and the two configs, constructs a NativeCnTapTapLogin, and stores it
 * under the Activity. The other static methods look that host up. When no live host exists,
 * payment calls fail with "taptap_payment_session_changed", binding fails with
 * "taptap_configuration_invalid", and the pause/resume calls do nothing. Every registry read and
 * write holds the class lock.
 */
package com.dorronex.sdk.cn.taptap;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.dorronex.sdk.bridge.UnifiedSdkBridge;
import com.dorronex.sdk.cn.NativeAccountHttpClient;
import com.dorronex.sdk.cn.NativeAccountLoginUi;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class NativeTapTapUnityBootstrap {
    /**
     * Keys are weak and each value is a WeakReference, so this map alone keeps neither the
     * Activity nor the host alive. A lookup can therefore find an entry whose get() returns null,
     * and every caller treats that the same as a missing entry.
     */
    private static final WeakHashMap<Activity, WeakReference<NativeCnTapTapLogin>> hosts = new WeakHashMap<>();

    private NativeTapTapUnityBootstrap() {
    }

    /**
     * Returns false when no live host is registered for the activity, so the caller learns that
     * the listener was not installed.
     */
    public static synchronized boolean attachHost(
            Activity activity,
            NativeCnTapTapLogin.HostListener listener
    ) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        NativeCnTapTapLogin host = reference == null ? null : reference.get();
        if (host == null) {
            return false;
        }
        host.setHostListener(listener);
        return true;
    }

    public static synchronized void onHostPause(Activity activity) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        NativeCnTapTapLogin host = reference == null ? null : reference.get();
        if (host != null) {
            host.onHostPause();
        }
    }

    public static synchronized void onHostResume(Activity activity) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        NativeCnTapTapLogin host = reference == null ? null : reference.get();
        if (host != null) {
            host.onHostResume();
        }
    }

    /**
     * Passes the caller's binding and session generation through so the host can judge whether
     * this check belongs to its current session. A missing host is reported as a session change
     * rather than as a configuration error.
     */
    public static synchronized void checkPaymentForSession(
            Activity activity,
            String binding,
            long sessionGeneration,
            int amountFen,
            UnifiedSdkBridge.Callback callback
    ) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        NativeCnTapTapLogin host = reference == null ? null : reference.get();
        if (host == null) {
            callback.failure("taptap_payment_session_changed");
            return;
        }
        host.checkPaymentForSession(binding, sessionGeneration, amountFen, callback);
    }

    /**
     * No session is supplied here. The host's own currentBinding() is used, so the check targets
     * whatever session that host holds at the moment of the call.
     */
    public static synchronized void checkLocalPaymentLimit(
            Activity activity,
            int amountFen,
            UnifiedSdkBridge.Callback callback
    ) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        NativeCnTapTapLogin host = reference == null ? null : reference.get();
        if (host == null) {
            callback.failure("taptap_payment_session_changed");
            return;
        }
        host.checkPayment(host.currentBinding(), amountFen, callback);
    }

    public static synchronized void submitPaidForSession(
            Activity activity,
            String binding,
            long sessionGeneration,
            int amountFen,
            UnifiedSdkBridge.Callback callback
    ) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        NativeCnTapTapLogin host = reference == null ? null : reference.get();
        if (host == null) {
            callback.failure("taptap_payment_session_changed");
            return;
        }
        host.submitPaidForSession(binding, sessionGeneration, amountFen, callback);
    }

    /**
     * True only while a live host is registered for the activity. Whether that host has a
     * signed-in session is not checked here.
     */
    public static synchronized boolean canBindCurrentAccount(Activity activity) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        return reference != null && reference.get() != null;
    }

    /**
     * Overload that calls the five-argument form with a null refresh token.
     */
    public static synchronized void bindCurrentAccount(
            Activity activity,
            String accessToken,
            boolean unusedAccount,
            UnifiedSdkBridge.Callback callback
    ) {
        bindCurrentAccount(activity, accessToken, null, unusedAccount, callback);
    }

    public static synchronized void bindCurrentAccount(
            Activity activity,
            String accessToken,
            String refreshToken,
            boolean unusedAccount,
            UnifiedSdkBridge.Callback callback
    ) {
        WeakReference<NativeCnTapTapLogin> reference = hosts.get(activity);
        NativeCnTapTapLogin host = reference == null ? null : reference.get();
        if (host == null) {
            callback.failure("taptap_configuration_invalid");
            return;
        }
        host.bind(activity, accessToken, refreshToken, unusedAccount, callback);
    }

    /**
     * The method is not synchronized as a whole. The package lookup, hashing and construction run
     * without the lock, and only the registry write at the end takes it. Any exception inside the
     * try becomes IllegalArgumentException("taptap_configuration_invalid") and its cause is
     * dropped. That includes a bad signer count, a PackageManager lookup failure, or a failure in
     * the profile or host constructors.
     */
    public static NativeAccountLoginUi.SocialLogin create(
            Activity activity,
            NativeAccountHttpClient.Config accountConfig,
            Executor worker,
            JSONObject providerConfig
    ) {
        // Only activity and worker are checked up front. accountConfig and providerConfig reach
        // the profile and host constructors unchecked.
        if (activity == null || worker == null) {
            throw new IllegalArgumentException("taptap_configuration_invalid");
        }
        try {
            PackageManager packageManager = activity.getPackageManager();
            // GET_SIGNATURES and PackageInfo.signatures are deprecated APIs. The suppressions only
            // silence the warnings.
            @SuppressWarnings("deprecation")
            int signatureFlags = PackageManager.GET_SIGNATURES;
            @SuppressWarnings("deprecation")
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    activity.getPackageName(),
                    signatureFlags
            );
            @SuppressWarnings("deprecation")
            Signature[] signatures = packageInfo.signatures;
            // Requires exactly one signer. A null array or several certificates throw into the
            // catch block and are reported as taptap_configuration_invalid.
            if (signatures == null || signatures.length != 1) {
                throw new Exception();
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the encoded certificate bytes, giving a 32-byte digest.
            byte[] fingerprint = digest.digest(signatures[0].toByteArray());
            StringBuilder fingerprintText = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters in all. Masking
            // with 0xff stops negative bytes from sign-extending, so byte -1 yields "ff" and not
            // "ffffffff". Locale.ROOT keeps the digits independent of the device locale.
            for (byte value : fingerprint) {
                fingerprintText.append(String.format(
                        Locale.ROOT,
                        "%02x",
                        value & 0xff
                ));
            }
            // The profile gets the package name and the fingerprint, and its clientId and
            // clientToken then configure the host.
            TapTapUnityProfile profile = new TapTapUnityProfile(
                    providerConfig,
                    accountConfig,
                    activity.getPackageName(),
                    fingerprintText.toString()
            );
            NativeCnTapTapLogin host = new NativeCnTapTapLogin(
                    activity,
                    accountConfig,
                    profile.clientId,
                    profile.clientToken,
                    worker
            );
            // Uses the same lock as the synchronized static methods, so a concurrent lookup sees
            // either the old entry or the new one. A second create for the same Activity replaces
            // the earlier host.
            synchronized (NativeTapTapUnityBootstrap.class) {
                hosts.put(activity, new WeakReference<>(host));
                return host;
            }
        } catch (Exception ignored) {
            throw new IllegalArgumentException("taptap_configuration_invalid");
        }
    }

}
