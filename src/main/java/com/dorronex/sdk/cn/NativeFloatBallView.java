/*
 * Draws the floating ball as a square icon and turns touches into clicks, long presses and drags
 * of its own panel window. Dragging changes the shared WindowManager.LayoutParams given through
 * setLayoutParams and pushes them with updateViewLayout; until those params are set, touches get
 * plain View handling. Drag progress goes to an OnBallDragListener. If a drag ends without the
 * listener hiding the ball, the ball slides to the nearer side and stores its position in the
 * preferences the manager reads on the next show. The icon starts as the built-in drawable and may
 * be swapped for one loaded by NativeFloatIconLoader.
 */
package com.dorronex.sdk.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorronex.sdk.cn.account.R;

public class NativeFloatBallView extends View {

    /**
     * Pixels of raw finger movement on either axis that turn a press into a drag.
     */
    private static final int CLICK_THRESHOLD = 10;
    /**
     * Press length in milliseconds, checked only on release: no timer runs, so a long press is
     * reported when the finger lifts.
     */
    private static final long LONG_PRESS_THRESHOLD = 200L;

    private static final long SNAP_DURATION = 250L;
    private static final float IDLE_ALPHA = 0.7f;
    private static final float DRAG_ALPHA = 1.0f;
    private static final int DEFAULT_SIZE_DP = 43;
    private static final int EDGE_PADDING = 0;

    /**
     * Width and height in pixels; at density 3, 43 * 3 + 0.5 = 129.5 truncates to 129.
     */
    private int ballSize;

    private Drawable iconDrawable;

    /**
     * Raw screen position of the last applied drag step, not only of the press, since ACTION_MOVE
     * advances it after each move.
     */
    private float downRawX;
    private float downRawY;
    private float downX;
    private float downY;
    private long downTime;
    private boolean isDragging = false;

    /**
     * Same object the manager passed to addView, so editing it and calling updateViewLayout moves
     * the window.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private OnBallClickListener onBallClickListener;
    private OnBallDragListener onBallDragListener;
    /**
     * URL of the latest setIconUrl call, used to drop results of earlier loads that finish late.
     */
    private String iconRequest = "";

    public NativeFloatBallView(Context context) {
        this(context, null);
    }

    public NativeFloatBallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeFloatBallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 转换尺寸
        ballSize = dp2px(DEFAULT_SIZE_DP);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // 设置默认图标
        iconDrawable = context.getDrawable(R.drawable.mch_float_ico);

        // 非拖拽状态半透明
        setAlpha(IDLE_ALPHA);

        // 设置ContentDescription
        setContentDescription("SDK悬浮球");
    }

    public void setLayoutParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setIconDrawable(Drawable drawable) {
        this.iconDrawable = drawable;
        invalidate();
    }

    /** 仅接受 HTTPS URL；校验失败时立即回落到内置图标，开关关闭时由管理器不添加视图。 */
    public void setIconUrl(String value) {
        String url = NativeFloatIconLoader.normalize(value);
        iconRequest = url;
        // The built-in icon shows while loading and whenever the URL is rejected.
        iconDrawable = getContext().getDrawable(R.drawable.mch_float_ico);
        invalidate();
        if (url.isEmpty()) return;
        // The loader may call back on its worker thread or right away on a cache hit, so the
        // result is posted to the UI thread before it touches the drawable.
        NativeFloatIconLoader.load(url, bitmap -> post(() -> {
            // A load for URL A that finishes after setIconUrl(B) is ignored, keeping B's icon.
            if (!url.equals(iconRequest)) return;
            iconDrawable = bitmap == null ? getContext().getDrawable(R.drawable.mch_float_ico)
                    : new BitmapDrawable(getResources(), bitmap);
            invalidate();
        }));
    }

    public void setOnBallClickListener(OnBallClickListener listener) {
        this.onBallClickListener = listener;
    }

    public void setOnBallDragListener(OnBallDragListener listener) {
        this.onBallDragListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; with WRAP_CONTENT window params the window ends up ballSize
        // square.
        setMeasuredDimension(ballSize, ballSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (iconDrawable != null) {
            iconDrawable.setBounds(0, 0, ballSize, ballSize);
            iconDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without params there is no window to move, so the event gets plain View handling.
        if (layoutParams == null || windowManager == null) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                isDragging = false;
                setAlpha(DRAG_ALPHA);
                return true;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float dx = rawX - downRawX;
                float dy = rawY - downRawY;

                // Moving 15 px right crosses the 10 px threshold, and the whole 15 px is applied
                // in the same event, so the ball does not lag behind the finger.
                if (!isDragging && (Math.abs(dx) > CLICK_THRESHOLD || Math.abs(dy) > CLICK_THRESHOLD)) {
                    isDragging = true;
                    if (onBallDragListener != null) onBallDragListener.onDragStart();
                }
                if (isDragging) {
                    layoutParams.x += (int) dx;
                    layoutParams.y += (int) dy;
                    clampPosition();
                    windowManager.updateViewLayout(this, layoutParams);
                    if (onBallDragListener != null) {
                        // The ball's center in window pixels is reported, not the finger position;
                        // the manager compares it with the hide zone.
                        onBallDragListener.onDragMove(ballCenterX(), ballCenterY());
                    }
                    downRawX = rawX;
                    downRawY = rawY;
                }
                return true;
            case MotionEvent.ACTION_UP:
                setAlpha(IDLE_ALPHA);
                if (!isDragging) {
                    long duration = System.currentTimeMillis() - downTime;
                    // A release after 150 ms without dragging is a click; after 300 ms it is a
                    // long press.
                    if (duration < LONG_PRESS_THRESHOLD) {
                        if (onBallClickListener != null) onBallClickListener.onBallClick();
                    } else {
                        if (onBallClickListener != null) onBallClickListener.onBallLongPress();
                    }
                } else {
                    // true means the listener is hiding the ball, so it is neither snapped nor
                    // saved.
                    boolean hidden = onBallDragListener != null
                            && onBallDragListener.onDragEnd(ballCenterX(), ballCenterY());
                    if (!hidden) snapToEdge();
                }
                isDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                setAlpha(IDLE_ALPHA);
                // A cancelled drag never calls onDragEnd, so it cannot hide the ball; it only
                // clears the zone and snaps.
                if (isDragging) {
                    if (onBallDragListener != null) {
                        onBallDragListener.onDragCancel();
                    }
                    snapToEdge();
                }
                isDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private float ballCenterX() {
        return layoutParams.x + ballSize / 2f;
    }

    private float ballCenterY() {
        return layoutParams.y + ballSize / 2f;
    }

    private void clampPosition() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int statusBarHeight = getStatusBarHeight();

        if (layoutParams.x < 0) layoutParams.x = 0;
        if (layoutParams.x > screenWidth - ballSize - EDGE_PADDING) {
            layoutParams.x = screenWidth - ballSize - EDGE_PADDING;
        }
        // Keeps the ball below the status bar and the same distance above the bottom; with height
        // 2400, ball 129 and status bar 72, y stays between 72 and 2199.
        if (layoutParams.y < statusBarHeight) layoutParams.y = statusBarHeight;
        if (layoutParams.y > screenHeight - ballSize - statusBarHeight) {
            layoutParams.y = screenHeight - ballSize - statusBarHeight;
        }
    }

    /**
     * Only x moves, toward the side nearer the ball center. With width 1080, ball 129 and x 400,
     * the center 464.5 is below 540, so the target is 0. The position is saved when the animation
     * ends, or at once when the ball is already at the edge.
     */
    private void snapToEdge() {
        if (layoutParams == null || windowManager == null) return;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int startX = layoutParams.x;
        float centerX = startX + ballSize / 2f;
        int targetX = centerX < screenWidth / 2f
                ? 0
                : screenWidth - ballSize - EDGE_PADDING;

        if (startX == targetX) {
            savePosition();
            return;
        }

        ValueAnimator animator = ValueAnimator.ofInt(startX, targetX);
        animator.setDuration(SNAP_DURATION);
        // updateViewLayout throws if the view was removed during the animation; that frame is
        // skipped and the animation continues.
        animator.addUpdateListener(animation -> {
            if (layoutParams != null) {
                layoutParams.x = (int) animation.getAnimatedValue();
                try {
                    windowManager.updateViewLayout(NativeFloatBallView.this, layoutParams);
                } catch (Exception ignored) {
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                savePosition();
            }
        });
        animator.start();
    }

    private void savePosition() {
        android.content.SharedPreferences sp = getContext().getSharedPreferences(
                "location", android.content.Context.MODE_PRIVATE);
        // Stored as "x|y", the format the manager splits in createBallParams; apply saves
        // asynchronously.
        sp.edit().putString("float_location",
                layoutParams.x + "|" + layoutParams.y).apply();
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; when it is missing the result is 0 and the ball
        // can reach the very top.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int dp2px(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel.
        return (int) (dp * density + 0.5f);
    }

    public interface OnBallClickListener {
        void onBallClick();
        void onBallLongPress();
    }

    public interface OnBallDragListener {
        void onDragStart();
        void onDragMove(float touchX, float touchY);
        /**
         * Returns true when the listener hides the ball, which tells the view to skip snapping.
         */
        boolean onDragEnd(float touchX, float touchY);
        void onDragCancel();
    }
}
