/*
 * Draws the round refresh chip: a faint full ring with a colored arc on top, either sized by pull
 * progress or spinning at a fixed length. The pull container drives it with setPullProgress while
 * dragging, startSpinning when a refresh begins and stopSpinning when it ends; progress updates
 * are ignored while spinning. setDark switches between a light and a dark color set.
 */
package io.github.velnodex.zenneko.shell;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class ShellRefreshIndicator extends View {
    /**
     * Diameter of the chip in dp; the container also uses it for the view's size.
     */
    static final float CHIP_DP = 42f;
    private static final float STROKE_DP = 2.6f;
    private static final float ARC_INSET_DP = 3.5f;

    /**
     * -90 degrees starts the arc at the top of the circle, since canvas angles run clockwise from
     * three o'clock.
     */
    private static final float ARC_START = -90f;
    private static final float SPIN_SWEEP = 270f;
    private static final float MIN_SWEEP = 18f;
    private static final float MAX_SWEEP = 300f;
    private static final long SPIN_PERIOD_MS = 1100L;

    private static final int CHIP_LIGHT = 0xFFFFFFFF;
    private static final int CHIP_DARK = 0xFF26262B;
    private static final int HAIRLINE_LIGHT = 0x14000000;
    private static final int HAIRLINE_DARK = 0x33FFFFFF;
    private static final int ARC_LIGHT = 0xFF1A5FB4;
    private static final int ARC_DARK = 0xFF9FCBFF;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final GradientDrawable chipDrawable = new GradientDrawable();
    private final float density;

    private boolean dark;
    private boolean spinning;
    private float pullProgress;
    private float spinRotation;
    private ValueAnimator spinAnimator;

    ShellRefreshIndicator(Context context, boolean dark) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        this.dark = dark;

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(STROKE_DP * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(STROKE_DP * density);

        chipDrawable.setShape(GradientDrawable.OVAL);
        setBackground(chipDrawable);
        setElevation(2.5f * density);
        // Starts invisible; the container raises alpha as the pull grows.
        setAlpha(0f);
        applyColors();
    }

    void setDark(boolean dark) {
        if (this.dark == dark) return;
        this.dark = dark;
        applyColors();
        invalidate();
    }

    /**
     * Clamps p to 0..1, and a change smaller than 0.001 skips the redraw.
     */
    void setPullProgress(float p) {
        if (p < 0f) p = 0f;
        if (p > 1f) p = 1f;
        if (spinning) return;
        if (Math.abs(p - pullProgress) < 0.001f) return;
        pullProgress = p;
        invalidate();
    }

    /**
     * Runs a linear 0 to 360 degree animation every 1100 ms, repeating without end, and redraws on
     * each frame; calling it again while spinning does nothing.
     */
    void startSpinning() {
        if (spinning) return;
        spinning = true;
        pullProgress = 1f;
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(SPIN_PERIOD_MS);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setRepeatMode(ValueAnimator.RESTART);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spinRotation = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinAnimator.start();
        invalidate();
    }

    /**
     * Resetting progress to 0 makes the next pull start from the shortest arc.
     */
    void stopSpinning() {
        if (!spinning) return;
        spinning = false;
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
        spinRotation = 0f;
        pullProgress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // The inset is half the stroke plus a margin, so the rounded stroke is not cut off at the
        // view edges.
        float inset = arcPaint.getStrokeWidth() / 2f + ARC_INSET_DP * density;
        arcBounds.set(inset, inset, w - inset, h - inset);

        float rotation;
        float sweep;
        if (spinning) {
            rotation = spinRotation;
            sweep = SPIN_SWEEP;
        } else {
            // Keo: cung xoe dan va xoay toi 90°.
            float p = pullProgress;
            rotation = p * 90f;
            // Sweep grows linearly from 18 to 300 degrees; at p = 0.5 the arc is rotated 45
            // degrees and sweeps 159 degrees.
            sweep = MIN_SWEEP + p * (MAX_SWEEP - MIN_SWEEP);
        }

        // The rotation turns the canvas around its center and restore undoes it, so it does not
        // carry over to later drawing.
        canvas.save();
        canvas.rotate(rotation, w / 2f, h / 2f);
        canvas.drawOval(arcBounds, trackPaint);
        canvas.drawArc(arcBounds, ARC_START, sweep, false, arcPaint);
        canvas.restore();
    }

    private void applyColors() {
        int chip = dark ? CHIP_DARK : CHIP_LIGHT;
        int line = dark ? HAIRLINE_DARK : HAIRLINE_LIGHT;
        int arc = dark ? ARC_DARK : ARC_LIGHT;
        chipDrawable.setColor(chip);
        // The hairline border is at least 1 px wide, even at low density.
        chipDrawable.setStroke(Math.max(1, Math.round(0.5f * density)), line);
        arcPaint.setColor(arc);
        // The track keeps the arc's RGB with its alpha replaced by 0x26, a faint version of the
        // arc color.
        trackPaint.setColor((arc & 0x00FFFFFF) | 0x26000000);
    }
}
