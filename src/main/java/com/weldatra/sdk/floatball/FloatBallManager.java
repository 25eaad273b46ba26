/*
 * Keeps one process-wide ball view and attaches it as a panel window over whichever Activity last
 * called show, taking it off the previous Activity's window first. show checks the Activity and
 * the config flag, records the Activity and its WindowManager, then addFloatBall builds the view
 * at the saved position and wires a tap to open FloatMenuActivity. hide removes and forgets the
 * view, and dismiss also forgets the Activity. Only get is synchronized; the other methods share
 * state without locking.
 */
package com.weldatra.sdk.floatball;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 悬浮球生命周期管理：维护唯一的悬浮球实例，由配置决定是否显示，
 * 通过 {@link #show(Activity)} 附加到当前 Activity 的 {@code WindowManager}。
 */
public class FloatBallManager {

    private static FloatBallManager instance;

    private FloatBallConfig config = new FloatBallConfig();

    private FloatBallAction actionListener;

    /** 当前依附的 WindowManager 来自当前 Activity */
    private WindowManager windowManager;

    private FloatBallView floatBallView;

    private boolean isShowing = false;

    private Activity currentActivity;

    private FloatBallManager() {
    }

    public static synchronized FloatBallManager get() {
        if (instance == null) {
            instance = new FloatBallManager();
        }
        return instance;
    }

    public void setConfig(FloatBallConfig config) {
        this.config = (config != null) ? config : new FloatBallConfig();
    }

    public FloatBallConfig getConfig() {
        return config;
    }

    public void setActionListener(FloatBallAction actionListener) {
        this.actionListener = actionListener;
    }

    public FloatBallAction getActionListener() {
        return actionListener;
    }

    public void show(Activity activity) {
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Returns before hide runs, so with the ball turned off a ball already attached is left
        // where it is.
        if(config != null && !config.isShowStatus()) {
            return;
        }
        // A ball still on an earlier Activity's window is taken off through that window's manager
        // first, so it moves to this one. On the same Activity an attached ball stays as it is.
        if(currentActivity != activity) {
            hide();
        }
        currentActivity = activity;
        windowManager = activity.getWindowManager();
        addFloatBall(activity);
        isShowing = floatBallView != null && floatBallView.isAttachedToWindow();
    }

    public void hide() {
        if(floatBallView != null) {
            try {
                if(floatBallView.isAttachedToWindow()) {
                    windowManager.removeView(floatBallView);
                }
            } catch(Exception e) {
            }
            // The view is cleared even when removal throws, so the next show builds a new one.
            floatBallView = null;
        }
        isShowing = false;
    }

    public void dismiss() {
        hide();
        // With the Activity cleared, taps reach no menu and the next show treats any Activity as a
        // new one.
        currentActivity = null;
    }

    public boolean isShowing() {
        return isShowing;
    }

    private void addFloatBall(Activity activity) {
        if(floatBallView != null && floatBallView.isAttachedToWindow()) {
            return;
        }
        floatBallView = new FloatBallView(activity);
        WindowManager.LayoutParams params = createBallParams(activity);
        floatBallView.setLayoutParams(params);

        floatBallView.setOnBallClickListener(new FloatBallView.OnBallClickListener() {
            @Override
            public void onBallClick() {
                showFunctionMenu();
            }

            @Override
            public void onBallLongPress() {
            }
        });

        try {
            windowManager.addView(floatBallView, params);
        } catch(Exception e) {
            // If the window rejects the view, for instance for lack of a token, the reference is
            // dropped so show reports not showing.
            floatBallView = null;
        }
    }

    /** 打开功能菜单页。 */
    private void showFunctionMenu() {
        if(currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            return;
        }
        currentActivity.startActivity(new Intent(currentActivity, FloatMenuActivity.class));
    }

    private WindowManager.LayoutParams createBallParams(Activity activity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A panel window must carry the Activity window's token; the decor view's token is null
        // until that window is attached, in which case addView throws and is caught in
        // addFloatBall.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = activity.getWindow().getDecorView().getWindowToken();
        params.format = PixelFormat.RGBA_8888;
        // Not focusable keeps key input with the Activity, and no limits lets the window be placed
        // beyond the usual layout bounds.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 读取上次保存的位置，格式为 "x|y"
        SharedPreferences preferences = activity.getSharedPreferences("location", Context.MODE_PRIVATE);
        String location = preferences.getString("float_location", "");
        params.x = 0;
        // Without a saved position the ball starts at the left edge, half way down; a 2400 px tall
        // display gives y 1200.
        params.y = activity.getResources().getDisplayMetrics().heightPixels / 2;
        if(!location.isEmpty()) {
            try {
                // The text written by FloatBallView.savePosition is split on the bar: "951|640"
                // gives x 951 and y 640, while "50" sets x to 50, then fails on the missing part
                // and leaves y at its default.
                String[] parts = location.split("\\|");
                params.x = Integer.parseInt(parts[0]);
                params.y = Integer.parseInt(parts[1]);
            } catch(Exception e) {
            }
        }
        return params;
    }
}
