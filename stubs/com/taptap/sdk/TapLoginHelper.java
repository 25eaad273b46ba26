package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.taptap.sdk.net.Api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Stand-in for the TapTap login SDK (a sign-in service; not rebuilt). startTapLogin signs in a
 * stand-in TapTap player at once: a MAC access token, and a profile whose openid is derived from
 * the client id and the app's metadata "taptap.standin.player" (default "player"); the token's kid
 * carries the openid's bytes (URL-safe base64), by which the server stand-in knows the player. The
 * metadata "taptap.standin.login" set to "cancel" or "error" makes the sign-in cancel or fail.
 * Results arrive on the main thread, as the SDK's do. logout prints "taptap-standin: logout".
 */
public final class TapLoginHelper {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context application;
    private static String clientId;
    private static AccessToken token;
    private static Profile profile;
    private static TapLoginResultCallback callback;

    private TapLoginHelper() {
    }

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    public static synchronized void init(Context context, String clientId) {
        // The state lives as long as the app's process: a new application starts signed out.
        if (context != application) {
            application = context;
            token = null;
            profile = null;
            callback = null;
        }
        TapLoginHelper.clientId = clientId;
    }

    public static synchronized void registerLoginCallback(TapLoginResultCallback callback) {
        TapLoginHelper.callback = callback;
    }

    public static synchronized void unregisterLoginCallback() {
        callback = null;
    }

    public static synchronized TapLoginResultCallback getLoginCallback() {
        return callback;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return token;
    }

    public static synchronized Profile getCurrentProfile() {
        return profile;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        String outcome = setting(activity, "taptap.standin.login", "success");
        String player = setting(activity, "taptap.standin.player", "player");
        MAIN.post(() -> {
            TapLoginResultCallback listener;
            AccessToken issued = null;
            synchronized (TapLoginHelper.class) {
                if (clientId == null) throw new IllegalStateException("TapLoginHelper.init was not called");
                listener = callback;
                if ("success".equals(outcome)) {
                    issued = new AccessToken();
                    // The kid names the player to TapTap's server: the openid's bytes, URL-safe.
                    issued.kid = Base64.encodeToString(digest(clientId, player),
                            Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
                    issued.mac_key = random(32);
                    issued.mac_algorithm = "hmac-sha-1";
                    token = issued;
                    profile = new Profile(Base64.encodeToString(digest(clientId, player), Base64.NO_WRAP));
                }
            }
            if (listener == null) return;
            if (issued != null) listener.onLoginSuccess(issued);
            else if ("cancel".equals(outcome)) listener.onLoginCancel();
            else listener.onLoginError(new AccountGlobalError("taptap stand-in login " + outcome));
        });
    }

    public static void fetchProfileForCurrentAccessToken(Api.ApiCallback<Profile> result) {
        MAIN.post(() -> {
            Profile current = getCurrentProfile();
            if (current == null) result.onError(new IllegalStateException("not signed in"));
            else result.onSuccess(current);
        });
    }

    public static void logout() {
        synchronized (TapLoginHelper.class) {
            token = null;
            profile = null;
        }
        System.out.println("taptap-standin: logout");
    }

    private static byte[] digest(String clientId, String player) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((clientId + "/" + player).getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.encodeToString(value, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    /** A stand-in setting: the app's metadata value under key (also read by the anti-addiction stand-in). */
    public static String setting(Context context, String key, String fallback) {
        try {
            Bundle metadata = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metadata == null ? fallback : metadata.getString(key, fallback);
        } catch (Exception error) {
            return fallback;
        }
    }
}
