/*
 * Keeps one floating ball attached as a panel window over one activity at a time, plus a temporary
 * hide zone that appears while the ball is dragged. show attaches the ball through the activity's
 * WindowManager, first replacing any ball on a previously shown activity; hide and dismiss remove
 * it. The ball view reports its clicks and drags back here. A click runs the menu action, and a
 * drag released in the bottom fifth of the screen hides the ball for the rest of this instance's
 * life. config supplies the icon URL and a switch that blocks showing.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public class NativeFloatBallManager {

    private static final String TAG = "MCHFloatBall";
    /**
     * Created lazily under the class lock in get, so every caller shares one manager and its view
     * state.
     */
    private static NativeFloatBallManager instance;

    /**
     * The activity hosting the ball, set together with windowManager in show; isInHideZone,
     * showHideZone and showFunctionMenu all read it.
     */
    private Activity currentActivity;
    private WindowManager windowManager;
    private NativeFloatBallView floatBallView;
    private NativeFloatBallHideZoneView hideZoneView;

    private NativeFloatBallConfig config = new NativeFloatBallConfig();

    private Runnable menuAction;
    private boolean isShowing = false;
    /**
     * Set when the ball is dropped in the hide zone; nothing in this class clears it, so
     * afterwards show returns without attaching anything.
     */
    private boolean hiddenForProcess = false;

    private NativeFloatBallManager() {
    }

    public static NativeFloatBallManager get() {
        synchronized (NativeFloatBallManager.class) {
            if (instance == null) {
                instance = new NativeFloatBallManager();
            }
            return instance;
        }
    }

    public void setConfig(NativeFloatBallConfig config) {
        // A null config is replaced by defaults, so later reads need no null handling; an attached
        // ball gets the new icon at once, while the show switch only matters on the next show.
        this.config = config != null ? config : new NativeFloatBallConfig();
        if (floatBallView != null) {
            floatBallView.setIconUrl(this.config.getIconUrl());
        }
    }

    public NativeFloatBallConfig getConfig() {
        return config;
    }

    public void setMenuAction(Runnable menuAction) {
        this.menuAction = menuAction;
    }

    public void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (hiddenForProcess) {
            return;
        }

        // With showing switched off, nothing is attached, but a ball already on screen is left in
        // place.
        if (config != null && !config.isShowStatus()) {
            return;
        }

        // A ball still on another activity's window is removed through that window's manager first.
        if (currentActivity != activity) {
            hide();
        }
        currentActivity = activity;
        windowManager = activity.getWindowManager();
        addFloatBall(activity);
        // Reflects whether attaching worked; when the same activity is shown twice, addFloatBall
        // keeps the attached view and this stays true.
        isShowing = floatBallView != null && floatBallView.isAttachedToWindow();
    }

    public void hide() {
        // The hide zone goes first because it was added through the same windowManager as the
        // ball.
        removeHideZone();
        if (floatBallView != null) {
            try {
                if (floatBallView.isAttachedToWindow()) {
                    windowManager.removeView(floatBallView);
                }
            } catch (Exception ignored) {
            }
            // The reference is dropped even if removal threw, so the next show builds a fresh
            // view.
            floatBallView = null;
        }
        isShowing = false;
    }

    public void dismiss() {
        hide();
        // Without an activity, menu clicks and hide-zone checks do nothing until the next show.
        currentActivity = null;
    }

    public boolean isShowing() {
        return isShowing;
    }

    private void addFloatBall(Activity activity) {
        // Already attached: keep it, so repeated show calls for one activity never stack views.
        if (floatBallView != null && floatBallView.isAttachedToWindow()) {
            return;
        }

        floatBallView = new NativeFloatBallView(activity);
        WindowManager.LayoutParams params = createBallParams(activity);
        // The view and addView share this one params object, so the view's drag code moves the
        // window by editing it.
        floatBallView.setLayoutParams(params);
        floatBallView.setIconUrl(config == null ? "" : config.getIconUrl());

        floatBallView.setOnBallClickListener(new NativeFloatBallView.OnBallClickListener() {
            @Override
            public void onBallClick() {
                showFunctionMenu();
            }

            @Override
            public void onBallLongPress() {
            }
        });

        floatBallView.setOnBallDragListener(new NativeFloatBallView.OnBallDragListener() {
            @Override
            public void onDragStart() {
                showHideZone();
            }

            @Override
            public void onDragMove(float touchX, float touchY) {
                if (hideZoneView != null) {
                    // Only highlights the zone; whether to hide is decided again in onDragEnd from
                    // the final position.
                    hideZoneView.setDropActive(isInHideZone(touchY));
                }
            }

            @Override
            public boolean onDragEnd(float touchX, float touchY) {
                boolean hide = isInHideZone(touchY);
                removeHideZone();
                if (hide) {
                    hiddenForProcess = true;
                    // Removal is posted because this runs inside the view's own touch handling;
                    // returning true tells the view not to snap to an edge.
                    floatBallView.post(NativeFloatBallManager.this::hide);
                }
                return hide;
            }

            @Override
            public void onDragCancel() {
                removeHideZone();
            }
        });

        try {
            windowManager.addView(floatBallView, params);
        } catch (Exception e) {
            // Adding can fail, for instance with a bad window token; the view is dropped so
            // isShowing ends up false.
            Log.w(TAG, "Unable to attach floating ball", e);
            floatBallView = null;
        }
    }

    private boolean isInHideZone(float touchY) {
        if (currentActivity == null) {
            return false;
        }
        DisplayMetrics dm = currentActivity.getResources().getDisplayMetrics();
        // touchY is the ball center in window pixels; with heightPixels 2000 the zone starts at
        // 1600, the same bottom fifth that showHideZone draws.
        return touchY >= dm.heightPixels * 0.8f;
    }

    private void showHideZone() {
        if (currentActivity == null || windowManager == null || hideZoneView != null) {
            return;
        }

        hideZoneView = new NativeFloatBallHideZoneView(currentActivity);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = currentActivity.getWindow().getDecorView().getWindowToken();
        params.format = PixelFormat.TRANSLUCENT;
        // The zone ignores touches, so the ongoing drag stays with the ball view.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.START | Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        DisplayMetrics dm = currentActivity.getResources().getDisplayMetrics();
        // One fifth of the height, matching the 0.8 threshold in isInHideZone, and at least one
        // pixel.
        params.height = Math.max(1, dm.heightPixels / 5);

        try {
            windowManager.addView(hideZoneView, params);
        } catch (Exception e) {
            Log.w(TAG, "Unable to attach floating ball hide zone", e);
            hideZoneView = null;
        }
    }

    private void removeHideZone() {
        if (hideZoneView != null) {
            try {
                if (hideZoneView.isAttachedToWindow() && windowManager != null) {
                    windowManager.removeView(hideZoneView);
                }
            } catch (Exception ignored) {
            }
            hideZoneView = null;
        }
    }

    private void showFunctionMenu() {
        if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            return;
        }
        if (menuAction != null) {
            menuAction.run();
        }
    }

    private WindowManager.LayoutParams createBallParams(Activity activity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        // The activity's window token attaches this panel to that activity's window.
        params.token = activity.getWindow().getDecorView().getWindowToken();
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the activity; no-limits lets the window be placed
        // outside the usual screen bounds.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        android.content.SharedPreferences sp = activity.getSharedPreferences("location",
                android.content.Context.MODE_PRIVATE);
        // Reads the "x|y" string written by the view's savePosition; without it the ball starts at
        // the left edge, halfway down.
        String location = sp.getString("float_location", "");
        params.x = 0;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        params.y = dm.heightPixels / 2;

        if (!location.isEmpty()) {
            try {
                String[] parts = location.split("\\|");
                // x is assigned before y is parsed, so a value like "120|abc" or "120" keeps x 120
                // and the default y.
                params.x = Integer.parseInt(parts[0]);
                params.y = Integer.parseInt(parts[1]);
            } catch (Exception ignored) {
            }
        }
        return params;
    }
}
