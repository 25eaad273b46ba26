/*
 * Draws a full-size drop area for hiding the floating ball: a vertical gradient from transparent
 * at the top to deep blue at the bottom, with a centred white hint text on top. While the view is
 * attached, a repeating animator swings a pulse factor between 0.68 and 1 and redraws on each
 * step; detaching cancels it. setDropActive switches between a weaker and a stronger opacity. The
 * gradient is rebuilt in onSizeChanged to span the current height, and the hint text shrinks to
 * fit narrow widths.
 */
package com.dorronex.sdk.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Full-width pulsing area shown as the drop target for hiding the float ball.
 */
final class NativeFloatBallHideZoneView extends View {
    private static final String HINT = "拖动到该区域隐藏悬浮球";

    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator pulseAnimator;
    private boolean active;
    /**
     * Value used before the animator's first update; each update then replaces it with a value
     * from 0.68 to 1.
     */
    private float pulse = 0.75f;

    NativeFloatBallHideZoneView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    void setDropActive(boolean active) {
        // Repeated calls with the same state are ignored, so frequent calls during a drag cause no
        // extra redraws.
        if (this.active == active) return;
        this.active = active;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created on every attach and released on detach, so the infinite repeat only runs while
        // the view is in a window.
        pulseAnimator = ValueAnimator.ofFloat(0.68f, 1f);
        pulseAnimator.setDuration(1050L);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.addUpdateListener(animation -> {
            pulse = (float) animation.getAnimatedValue();
            invalidate();
        });
        pulseAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The shader's end point is tied to h, so the gradient must be rebuilt whenever the height
        // changes.
        gradientPaint.setShader(new LinearGradient(
            0, 0, 0, h,
            new int[]{Color.TRANSPARENT, Color.rgb(40, 145, 255), Color.rgb(0, 93, 220)},
            new float[]{0f, 0.45f, 1f},
            Shader.TileMode.CLAMP
        ));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float strength = active ? 0.92f : 0.72f;
        // Opacity is pulse × 255 × strength. For example, active at pulse 1 gives (int)234.6 =
        // 234, and inactive at pulse 0.68 gives (int)124.848 = 124.
        gradientPaint.setAlpha((int) (pulse * 255f * strength));
        canvas.drawRect(0, 0, getWidth(), getHeight(), gradientPaint);

        float baseTextSize = sp(18f);
        textPaint.setTextSize(baseTextSize);
        float maxWidth = Math.max(0f, getWidth() - dp(32f));
        float textWidth = textPaint.measureText(HINT);
        // The text is scaled down proportionally but not below 14sp. At scaledDensity 2 and 272px
        // width, the max width is 208px; a 360px-wide hint at 36px becomes 36 × 208 / 360 =
        // 20.8px, then is clamped to 28px.
        if (textWidth > maxWidth && maxWidth > 0f) {
            textPaint.setTextSize(Math.max(sp(14f), baseTextSize * maxWidth / textWidth));
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of (ascent + descent) moves the baseline to
        // vertically centre the glyphs on the view's middle.
        float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(HINT, getWidth() / 2f, baseline, textPaint);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        // Uses scaledDensity so the hint follows the user's font-size setting, unlike the dp
        // margin.
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
