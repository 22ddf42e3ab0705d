/*
 * A ConstraintLayout whose String-tagged children can be dragged by the user through a
 * ViewDragHelper. Touches reach the helper through onInterceptTouchEvent and onTouchEvent. The
 * helper's callback decides which child may be captured and clamps each move inside the padding.
 * The clamped position is written to capturedLeft and capturedTop. Once either has been written,
 * onLayout stops laying out children, so a dropped child keeps its place. computeScroll keeps the
 * helper's settling running frame by frame.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.customview.widget.ViewDragHelper;

public class ConstraintDragLayout extends ConstraintLayout {
    private ViewDragHelper dragHelper;
    /**
     * -1 means no child has been dragged yet; onLayout tests these sentinels.
     */
    private int capturedLeft = -1;
    private int capturedTop = -1;


    public ConstraintDragLayout(@NonNull Context context) {
        this(context, null);
    }

    @Override
    public void computeScroll() {
        // continueSettling returns true while a settle is still moving a child, and invalidate
        // schedules the next frame, which calls computeScroll again.
        super.computeScroll();
        if (dragHelper.continueSettling(true))
            invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Once a child has been dragged, keep its position instead of re-laying out
        if (capturedLeft == -1 && capturedTop == -1)
            super.onLayout(changed, l, t, r, b);
    }

    public ConstraintDragLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The sensitivity of 1 is ViewDragHelper's default touch-slop scale.
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                // Only children tagged with a "drag..." tag can be dragged
                Object tag = child.getTag();
                // The cast means children whose tag is set must carry a String tag.
                return null != tag && ((String) tag).startsWith("drag");
            }


            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Example: width 1000, child 200, left padding 20 gives a range of 20..780, so a
                // requested left of 900 becomes 780 and is remembered in capturedLeft.
                final int leftBound = getPaddingLeft();
                final int rightBound = getWidth() - child.getWidth() - leftBound;
                capturedLeft = Math.min(Math.max(left, leftBound), rightBound);
                return capturedLeft;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Clamped the same way as the horizontal axis, using the top padding for both ends
                // of the range.
                final int topBound = getPaddingTop();
                final int bottomBound = getHeight() - child.getHeight() - topBound;
                capturedTop = Math.min(Math.max(top, topBound), bottomBound);
                return capturedTop;
            }

            @Override
            public int getViewHorizontalDragRange(@NonNull View child) {
                // A positive range tells the helper the child can move on this axis, which it
                // needs in order to capture children that also consume clicks.
                return getMeasuredWidth() - child.getMeasuredWidth();
            }

            @Override
            public int getViewVerticalDragRange(@NonNull View child) {
                return getMeasuredHeight() - child.getMeasuredHeight();
            }
        });
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The layout only takes the gesture away from its children once the helper has started a
        // drag.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Always claiming the event keeps the rest of the gesture coming to this layout, so the
        // helper sees every move and the release.
        return true;
    }
}
