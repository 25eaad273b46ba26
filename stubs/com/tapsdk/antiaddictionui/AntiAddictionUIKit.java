package com.tapsdk.antiaddictionui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;
import com.taptap.sdk.TapLoginHelper;

import java.util.HashMap;

/**
 * Stand-in for the TapTap anti-addiction (compliance) SDK (not rebuilt). startupWithTapTap
 * reports code 500 (the player may play) with the age range the app's metadata
 * "taptap.standin.age_range" names (0, 8, 16 or 18; default 18). checkPayLimit applies the
 * single-payment limits of the age range (none under 8, 50 yuan under 16, 100 yuan under 18);
 * submitPayResult accepts any positive amount.
 */
public final class AntiAddictionUIKit {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Object application;
    private static AntiAddictionUICallback callback;
    private static int ageRange = -1;

    private AntiAddictionUIKit() {
    }

    public static synchronized void init(Activity activity, Config config, AntiAddictionUICallback callback) {
        // The state lives as long as the app's process: a new application starts with no result.
        if (activity.getApplication() != application) {
            application = activity.getApplication();
            ageRange = -1;
        }
        AntiAddictionUIKit.callback = callback;
    }

    public static synchronized void setAntiAddictionCallback(AntiAddictionUICallback callback) {
        AntiAddictionUIKit.callback = callback;
    }

    public static synchronized int getAgeRange() {
        return ageRange;
    }

    public static void startupWithTapTap(Activity activity, String userIdentifier) {
        int range = Integer.parseInt(TapLoginHelper.setting(activity, "taptap.standin.age_range", "18"));
        MAIN.post(() -> {
            AntiAddictionUICallback listener;
            synchronized (AntiAddictionUIKit.class) {
                ageRange = range;
                listener = callback;
            }
            if (listener != null) listener.onCallback(500, new HashMap<>());
        });
    }

    public static void checkPayLimit(Activity activity, int amountFen, Callback<CheckPayResult> result) {
        int range = getAgeRange();
        MAIN.post(() -> {
            if (range < 0) {
                result.onError(new IllegalStateException("not started"));
                return;
            }
            CheckPayResult answer = new CheckPayResult();
            answer.status = amountFen > 0 && (range >= 18 || range == 16 && amountFen <= 10_000
                    || range == 8 && amountFen <= 5_000);
            result.onSuccess(answer);
        });
    }

    public static void submitPayResult(int amountFen, com.tapsdk.antiaddiction.Callback<SubmitPayResult> result) {
        int range = getAgeRange();
        MAIN.post(() -> {
            if (amountFen <= 0 || range < 0) result.onError(new IllegalArgumentException("amount"));
            else result.onSuccess(new SubmitPayResult());
        });
    }

    public static synchronized void exit() {
        ageRange = -1;
    }
}
