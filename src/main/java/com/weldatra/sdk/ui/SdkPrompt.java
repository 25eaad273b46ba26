/*
 * Shows short text near the top of an activity as a toast-like dialog, at most one per activity.
 * show moves to the UI thread, and showNow dismisses any prompt still recorded for that activity.
 * It then builds and shows a rounded, non-touchable window and records it in SHOWING. A delayed
 * task fades the prompt out and drops the record only if no newer prompt has replaced it.
 */
package com.weldatra.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * 统一弹窗风格的“提示语”Toast。
 * <p>
 * 圆角背景、深灰文字、淡阴影。
 */
public final class SdkPrompt {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a finished activity be garbage-collected without this map holding on to it.
     */
    private static final WeakHashMap<Activity, Dialog> SHOWING = new WeakHashMap<>();

    private SdkPrompt() {
    }

    public static void show(final Activity activity, final String text) {
        // Null activity, null text and empty text are ignored.
        if (activity == null || TextUtils.isEmpty(text)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNow(activity, text);
            }
        });
    }

    private static void showNow(final Activity activity, final String text) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // 连续弹出时仅保留最后一次
        Dialog old = SHOWING.remove(activity);
        if (old != null && old.isShowing()) {
            old.dismiss();
        }

        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(Color.rgb(55, 55, 55));
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);

        // Width is capped at 82% of the screen: 1080 px gives 885.6, which the cast truncates to
        // 885.
        int maxWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82f);
        tv.setMaxWidth(maxWidth);

        int padH = dp(activity, 20);
        int padV = dp(activity, 11);
        tv.setPadding(padH, padV, padH, padV);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(activity, 22));
        tv.setBackground(bg);

        tv.setElevation(dp(activity, 8));

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(tv);
        dialog.setCancelable(false);

        // With no window, the dialog is neither shown nor recorded.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The window never takes focus or touches, so taps pass through to the activity beneath
        // while the prompt shows.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        WindowManager.LayoutParams lp = window.getAttributes();
        // 顶部水平居中：靠近顶部，但不贴边
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // On a 2400 px tall screen, the prompt sits 200 px below the top.
        int yOffset = activity.getResources().getDisplayMetrics().heightPixels / 12;
        lp.y = yOffset;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
        // Recorded only after show, so SHOWING holds only dialogs that were displayed.
        SHOWING.put(activity, dialog);

        // 轻量淡入淡出
        tv.setAlpha(0f);
        tv.animate().alpha(1f).setDuration(120).start();

        // Fade-out starts 2200 ms after show, so a prompt lasts about 2.3 s. A replaced dialog's
        // task still runs but finds its dialog already dismissed.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The identity check keeps a newer prompt's entry when an older one
                        // finishes late.
                        if (SHOWING.get(activity) == dialog) {
                            SHOWING.remove(activity);
                        }
                    }
                }).start();
            }
        }, 2200);
    }

    private static int dp(Activity activity, int dp) {
        // Rounds to whole pixels: 11 dp at density 2.75 is 30.25, which becomes 30.
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
