/*
 * Keeps a scrolling list, its first child, at a height that is a whole number of rows and moves it
 * one row per arrow click. The row stride is measured once after inflation, and both measuring and
 * every scroll step depend on it. On attach, arrow views are found by tag in the parent, and a
 * pre-draw listener then updates them each frame and schedules a delayed snap whenever the first
 * row's top moves. Touch tracking holds the snap back while a finger is down and requests one
 * after release.
 */
package com.renbelio.ottpro.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Sizes the agenda to a whole number of match rows. The up/down arrows
 * scroll the list one full row at a time, and after scrolling settles the
 * rows are snapped back into alignment so no row is left partially cut.
 */
public class AgendaFrame extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {

    /**
     * The list that is sized and scrolled, taken from child 0 in onFinishInflate, so the layout
     * must give this frame a ViewGroup as its first child.
     */
    private ViewGroup list;
    private View up;
    private View down;
    /**
     * Pixel distance between consecutive rows: the row height plus its top and bottom margins.
     */
    private int stride;
    /**
     * The sentinel start value makes the first pre-draw always count as a movement.
     */
    private int previousTop = Integer.MIN_VALUE;
    private boolean touching;

    public AgendaFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        list = (ViewGroup) getChildAt(0);
        // The row height including its margins is taken from the match row layout.
        int layout = getResources().getIdentifier(
                "item_renbelio_match", "layout", getContext().getPackageName());
        View row = LayoutInflater.from(getContext()).inflate(layout, this, false);
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) row.getLayoutParams();
        stride = lp.height + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int available = MeasureSpec.getSize(heightSpec);
        // At least one row is always kept; with a 120 px stride, 500 px available gives 4 rows and
        // a 480 px height, while 100 px gives 1 row clamped back to 100 px.
        int cards = Math.max(1, available / stride);
        int height = Math.min(available, cards * stride);
        super.onMeasure(widthSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup) getParent();
        up = parent.findViewWithTag("agenda_up");
        down = parent.findViewWithTag("agenda_down");
        if (up != null) {
            up.setOnClickListener(v -> list.scrollBy(0, -stride));
        }
        if (down != null) {
            down.setOnClickListener(v -> list.scrollBy(0, stride));
        }
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    private void direction(View arrow, int dir) {
        if (arrow == null) return;
        boolean can = list.canScrollVertically(dir);
        float alpha = can ? 1f : 0.4f;
        // Writing only on change matters here, because these setters can invalidate the view and
        // so request another pre-draw pass.
        if (arrow.getAlpha() != alpha) arrow.setAlpha(alpha);
        if (arrow.isEnabled() != can) arrow.setEnabled(can);
    }

    private final Runnable align = () -> {
        if (touching || list.getChildCount() == 0) return;
        int drift = list.getChildAt(0).getTop();
        // Rounds the first row's top to the nearest stride multiple and scrolls by the difference;
        // with a 120 px stride, a top of -50 snaps to 0 and a top of -70 snaps to -120.
        int target = Math.round((float) drift / stride) * stride;
        if (target != drift) list.scrollBy(0, drift - target);
    };

    @Override
    public boolean onPreDraw() {
        direction(up, -1);
        direction(down, 1);
        if (list.getChildCount() > 0) {
            int top = list.getChildAt(0).getTop();
            if (top != previousTop) {
                previousTop = top;
                // Restart the delay on every movement and snap only once the
                // list has stayed still and no finger is down.
                removeCallbacks(align);
                if (!touching && top % stride != 0) postDelayed(align, 150);
            }
        }
        // Always true: returning false cancels the frame's drawing.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) touching = true;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            removeCallbacks(align);
            // Scheduled on every release, even when already aligned, because align does not scroll
            // when the top already sits on a stride multiple.
            postDelayed(align, 150);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending alignment must not run after the view is detached.
        removeCallbacks(align);
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }
}
