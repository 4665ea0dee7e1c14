/*
 * Wraps one scrollable view and adds pull-to-refresh. When the view is at its top and the finger
 * drags down past the touch slop, the container takes over the gesture and moves a
 * ShellRefreshIndicator chip down from above its top edge. Releasing at or past the trigger
 * distance holds the chip, starts it spinning and calls the listener; the owner ends the cycle
 * with finishRefresh, or a 10 s timeout does. setTarget and setOnRefreshListener must both be
 * called before any gesture is taken.
 */
package io.github.velnodex.zenneko.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

final class ShellPullToRefresh extends FrameLayout {
    private static final int HOLD_DP = 68;
    private static final int TRIGGER_DP = 64;
    private static final int MAX_PULL_DP = 110;
    private static final long ANIM_MS = 200L;
    private static final long REFRESH_TIMEOUT_MS = 10_000L;

    interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    /**
     * Pixel distances from the dp constants at the display density; at density 2.0, trigger is 128
     * px and maxPull is 220 px.
     */
    private final int maxPull;
    private final int trigger;
    private final int hold;
    private final ShellRefreshIndicator indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finishRefresh();
        }
    };

    private View target;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float offset;

    ShellPullToRefresh(Context context, boolean dark) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        maxPull = (int) (MAX_PULL_DP * density);
        trigger = (int) (TRIGGER_DP * density);
        hold = (int) (HOLD_DP * density);

        indicator = new ShellRefreshIndicator(context, dark);
        int size = (int) (ShellRefreshIndicator.CHIP_DP * density);
        LayoutParams lp = new LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // A negative top margin equal to the chip size parks the indicator just above the visible
        // area, so setting translationY to offset brings it into view.
        lp.topMargin = -size;
        addView(indicator, lp);
        indicator.setVisibility(GONE);
    }

    void setTarget(View target) {
        this.target = target;
        addView(target, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Keeps the indicator drawn above the target, which was added after it.
        indicator.bringToFront();
    }

    void applyDark(boolean dark) {
        indicator.setDark(dark);
    }

    void setOnRefreshListener(OnRefreshListener l) {
        this.listener = l;
    }

    /**
     * Can be called at any time: the pending timeout is always cleared, and the retract runs only
     * during a refresh.
     */
    void finishRefresh() {
        handler.removeCallbacks(timeout);
        if (!refreshing) return;
        refreshing = false;
        retract();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No gesture is taken while refreshing or before both a target and a listener are set.
        if (listener == null || refreshing || target == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Takes over only when the drag goes downward past the slop and the target cannot
                // scroll further up, so normal scrolling inside the target still works.
                if (dy > touchSlop && !target.canScrollVertically(-1)) {
                    dragging = true;
                    return true;
                }
                if (dy < -touchSlop) dragging = false;
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The slop is subtracted so the pull starts from zero at the point of takeover.
                float raw = Math.max(0f, event.getY() - downY - touchSlop);
                indicator.setVisibility(VISIBLE);
                // Ham tiem can: keo xa mai moi sat maxPull (rubber-band), khong keo duoc qua.
                float eased = (float) (maxPull * (1.0 - Math.exp((double) -raw / maxPull)));
                // At density 1.0 (maxPull 110, trigger 64), a raw drag of 110 px gives about 69.5
                // px, enough to refresh, while 64 px gives only about 48.5 px.
                applyOffset(eased);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (offset >= trigger) startRefresh();
                else retract();
                return true;
            default:
                return true;
        }
    }

    /**
     * Cancels any running retract animation before showing the chip, then posts a fresh timeout;
     * if the listener throws, the refresh ends at once.
     */
    private void startRefresh() {
        refreshing = true;
        indicator.animate().cancel();
        indicator.setVisibility(VISIBLE);
        indicator.setAlpha(1f);
        indicator.setPullProgress(1f);
        indicator.startSpinning();
        animateOffset(hold);
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, REFRESH_TIMEOUT_MS);
        if (listener != null) {
            try {
                listener.onRefresh();
            } catch (Throwable ignored) {
                finishRefresh();
            }
        }
    }

    /**
     * Progress and alpha follow the pull only while not refreshing; alpha is min(1, 1.5 ×
     * progress), so the chip is fully opaque at two thirds of the trigger distance.
     */
    private void applyOffset(float y) {
        offset = y;
        indicator.animate().cancel();
        indicator.setVisibility(VISIBLE);
        indicator.setTranslationY(y);
        if (!refreshing) {
            float p = Math.min(1f, y / trigger);
            indicator.setPullProgress(p);
            indicator.setAlpha(Math.min(1f, p * 1.5f));
        }
    }

    /**
     * offset takes the end value at once, before the animation finishes.
     */
    private void animateOffset(float y) {
        offset = y;
        indicator.animate().translationY(y).setDuration(ANIM_MS).start();
    }

    /**
     * The chip is set to GONE only after the slide-up and fade finish.
     */
    private void retract() {
        offset = 0f;
        indicator.stopSpinning();
        indicator.animate()
                .translationY(0f)
                .alpha(0f)
                .setDuration(ANIM_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        indicator.setVisibility(GONE);
                    }
                })
                .start();
    }
}
