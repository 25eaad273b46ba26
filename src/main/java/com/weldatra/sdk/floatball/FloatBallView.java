/*
 * Draws the ball as a square icon inside its own WindowManager window and handles its own touches.
 * A press raises the alpha; a move beyond a small threshold drags the window by changing the
 * shared layout params and calling updateViewLayout, clamped to the screen. On release an
 * undragged press is reported as a click or a long press by its duration, while a drag ends with
 * an animated slide to the nearer side edge, after which the position is written to the same
 * preferences FloatBallManager reads on the next attach. Touch handling works only once layout
 * params have been set.
 */
package com.weldatra.sdk.floatball;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.weldatra.platform.R;

/**
 * 悬浮球视图：仅负责圆形图标绘制、拖动、贴边与点击/长按派发。
 * 透明度策略：空闲偏透明，按住时提高不透明度；松手后恢复空闲透明度。
 */
public class FloatBallView extends View {

    /** 空闲可见度：偏透明 */
    private static final float IDLE_ALPHA = 0.7f;

    /** 按住/拖动时的不透明度 */
    private static final float DRAG_ALPHA = 1.0f;

    /** 贴边吸附动画时长 */
    private static final long SNAP_DURATION = 250L;

    /** 点击 vs 长按的阈值 */
    private static final long LONG_PRESS_THRESHOLD = 200L;

    /** 拖动 vs 点击的位移阈值（px） */
    private static final int CLICK_THRESHOLD = 10;

    /** 屏幕边缘留白（px） */
    private static final int EDGE_PADDING = 0;

    /** 默认尺寸（dp） */
    private static final int DEFAULT_SIZE_DP = 43;

    /**
     * Side length in px, from 43 dp; at density 3.0 that is 129. Measure, draw, clamp and snap all
     * use it.
     */
    private int ballSize;

    private Drawable iconDrawable;

    private OnBallClickListener onBallClickListener;

    /**
     * The same object FloatBallManager passes to addView, so changing x and y here and calling
     * updateViewLayout moves the window.
     */
    private WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;

    private boolean isDragging = false;

    private float downX;

    private float downY;

    private float downRawX;

    private float downRawY;

    /**
     * Wall-clock time of the press start, used on release to tell a click from a long press.
     */
    private long downTime;

    public interface OnBallClickListener {

        void onBallClick();

        void onBallLongPress();
    }

    public FloatBallView(Context context) {
        this(context, null);
    }

    public FloatBallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatBallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ballSize = dp2px(DEFAULT_SIZE_DP);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        iconDrawable = ContextCompat.getDrawable(context, R.drawable.mch_float_ico);
        setAlpha(IDLE_ALPHA);
        setContentDescription("悬浮球");
    }

    /**
     * Overloads View.setLayoutParams for the window type and only keeps the reference, which
     * onTouchEvent and snapToEdge need.
     */
    public void setLayoutParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setIconDrawable(Drawable drawable) {
        this.iconDrawable = drawable;
        invalidate();
    }

    public void setOnBallClickListener(OnBallClickListener listener) {
        this.onBallClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a ballSize square, whatever the parent offers.
        setMeasuredDimension(ballSize, ballSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(iconDrawable != null) {
            iconDrawable.setBounds(0, 0, ballSize, ballSize);
            iconDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until both window pieces exist, touches go to the default View handling.
        if(layoutParams == null || windowManager == null) {
            return super.onTouchEvent(event);
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                isDragging = false;
                // 按住时提高可见度
                setAlpha(DRAG_ALPHA);
                return true;

            case MotionEvent.ACTION_MOVE:
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();
                float deltaX = currentRawX - downRawX;
                float deltaY = currentRawY - downRawY;

                // The threshold is checked against the down point on each axis: a move of 6 px
                // across and 8 px down stays a tap, 11 px either way starts a drag.
                if(!isDragging && (Math.abs(deltaX) > CLICK_THRESHOLD
                        || Math.abs(deltaY) > CLICK_THRESHOLD)) {
                    isDragging = true;
                }
                if(isDragging) {
                    layoutParams.x += (int) deltaX;
                    layoutParams.y += (int) deltaY;
                    clampPosition();
                    windowManager.updateViewLayout(this, layoutParams);
                    // Resetting the reference makes later deltas relative to the previous event,
                    // not to the press.
                    downRawX = currentRawX;
                    downRawY = currentRawY;
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 松手即恢复空闲透明度
                setAlpha(IDLE_ALPHA);
                // A press the system cancels is neither a click nor a long press.
                if(!isDragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Duration alone decides: 150 ms gives a click, 450 ms a long press, and the
                    // long press is reported only on release.
                    long pressTime = System.currentTimeMillis() - downTime;
                    if(pressTime < LONG_PRESS_THRESHOLD) {
                        performClick();
                    } else {
                        if(onBallClickListener != null) {
                            onBallClickListener.onBallLongPress();
                        }
                    }
                } else if(isDragging) {
                    // 拖动结束 → 贴边吸附
                    snapToEdge();
                }
                isDragging = false;
                return true;
        }

        return super.onTouchEvent(event);
    }

    /** A tap, from touch or from accessibility, opens the menu. */
    @Override
    public boolean performClick() {
        // super.performClick sends the accessibility click event and runs any ordinary click
        // listener before the ball listener runs.
        super.performClick();
        if(onBallClickListener != null) {
            onBallClickListener.onBallClick();
        }
        return true;
    }

    /**
     * Keeps x within 0 to width minus ballSize and y between the status bar height and height
     * minus ballSize minus that height: with 1080 by 2400 px, a 129 px ball and a 72 px bar, x
     * spans 0 to 951 and y 72 to 2199.
     */
    private void clampPosition() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int statusBarHeight = getStatusBarHeight();

        if(layoutParams.x < 0) {
            layoutParams.x = 0;
        }
        if(layoutParams.x > screenWidth - ballSize - EDGE_PADDING) {
            layoutParams.x = screenWidth - ballSize - EDGE_PADDING;
        }
        if(layoutParams.y < statusBarHeight) {
            layoutParams.y = statusBarHeight;
        }
        if(layoutParams.y > screenHeight - ballSize - statusBarHeight) {
            layoutParams.y = screenHeight - ballSize - statusBarHeight;
        }
    }

    /**
     * Chooses the side by the ball's centre: on a 1080 px screen with a 129 px ball, x 400 has
     * centre 464.5 and goes to 0, while x 500 has centre 564.5 and goes to 951. Only x changes.
     */
    private void snapToEdge() {
        if(layoutParams == null || windowManager == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float centerX = layoutParams.x + ballSize / 2.0f;
        int targetX = (centerX < screenWidth / 2.0f)
                ? EDGE_PADDING
                : screenWidth - ballSize - EDGE_PADDING;
        // Without an animation the end listener never runs, so a position already at the edge is
        // saved here.
        if(layoutParams.x == targetX) {
            savePosition();
            return;
        }

        final int startX = layoutParams.x;
        ValueAnimator animator = ValueAnimator.ofInt(startX, targetX);
        animator.setDuration(SNAP_DURATION);
        animator.addUpdateListener(animation -> {
            if(layoutParams != null) {
                layoutParams.x = (int) animation.getAnimatedValue();
                try {
                    // Errors are ignored, so a view removed during the slide does not crash the
                    // animation.
                    windowManager.updateViewLayout(FloatBallView.this, layoutParams);
                } catch(Exception e) {
                }
            }
        });
        // 吸附完成后保存最新位置
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                savePosition();
            }
        });
        animator.start();
    }

    private void savePosition() {
        // Stores "x|y" under float_location in the location preferences, the format
        // createBallParams parses; apply writes asynchronously.
        getContext().getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("float_location", layoutParams.x + "|" + layoutParams.y)
                .apply();
    }

    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Reads the platform's status bar dimension; if the resource is missing the bar counts as
        // 0 px.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private int dp2px(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel.
        return (int) (dp * density + 0.5f);
    }
}
