/*
 * Scrolls a horizontal row of children by changing its own scroll offset, and settles so that one
 * child's center sits at the view's center. Drags move the row directly. On release, a fast enough
 * swipe starts a Scroller fling, and computeScroll drives that fling and then a snap animation to
 * the child nearest the center. The flinging and snapping flags tell computeScroll which phase
 * just ended, and comparing targetIndex with selectedIndex decides whether the listener hears
 * about a new selection; select jumps without animation and reports at once.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Horizontal wheel view.
 *
 * This is really just a LinearLayout which uses scrolling.
 */
public class HorizontalWheelView extends LinearLayout {

    private Scroller scroller;

    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private VelocityTracker velocityTracker;

    private float lastX;
    private float lastY;

    private boolean flinging;
    private int minScrollX;
    private int maxScrollX;
    private boolean snapping;
    private int targetIndex = -1;
    private int selectedIndex = -1;
    private OnSelectListener selectListener;


    public HorizontalWheelView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void select(int index, OnSelectListener selectListener) {
        this.selectListener = selectListener;
        jumpToIndex(index);
    }

    /**
     * The side opposite the velocity is clamped at the current offset and the other side is left
     * unbounded, so a fling only travels in the direction of the swipe; a velocity of 0 keeps the
     * bounds from the previous fling.
     */
    public void fling(int velocityX) {
        int childCount = getChildCount();
        if (childCount > 0) {
            flinging = true;
            if (velocityX > 0) {
                minScrollX = getScrollX();
                maxScrollX = Integer.MAX_VALUE;
            }
            if (velocityX < 0) {
                maxScrollX = getScrollX();
                minScrollX = Integer.MIN_VALUE;
            }
            scroller.fling(getScrollX(), getScrollY(), velocityX, 0, minScrollX, maxScrollX, 0, 0);
            awakenScrollBars(scroller.getDuration());
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Claims every touch, so children never handle touches and all dragging is processed in
        // onTouchEvent.
        return true;
    }

    private void trackVelocity(MotionEvent motionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(motionEvent);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // Every event is recorded before the switch, so the tracker exists when the up or cancel
        // case reads it.
        trackVelocity(motionEvent);
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching down stops any fling or snap in progress, so the finger takes over from
                // the current position.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                VelocityTracker tracker = velocityTracker;
                // Velocity is measured in pixels per second and capped at the system maximum. It
                // is negated for fling because a rightward swipe (positive) must lower scrollX.
                tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int initialVelocity = (int) tracker.getXVelocity();
                if (Math.abs(initialVelocity) > minFlingVelocity && getChildCount() > 0) {
                    fling(-initialVelocity);
                } else {
                    snapToNearest();
                }
                tracker.clear();
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = x - lastX;
                float deltaY = y - lastY;
                // Only mostly horizontal moves scroll the row, and they also stop ancestors from
                // taking the gesture; scrollX moves opposite to the finger's delta.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    scrollBy((int) -deltaX, 0);
                }
                break;
        }
        // Saved on every event, including down, so the first move is measured from the touch
        // point.
        lastX = x;
        lastY = y;
        return true;
    }

    private void snapToNearest() {
        int index = indexAtCenter();
        animateToIndex(index);
    }

    /**
     * Positions instantly and always reports to the listener, even when the index is already
     * selected.
     */
    private void jumpToIndex(int index) {
        targetIndex = index;
        selectedIndex = index;
        int x = scrollXForIndex(index);
        scrollTo(x, 0);
        if (selectListener != null) {
            selectListener.onSelect(getChildAt(index), index);
        }
    }

    private void animateToIndex(int index) {
        targetIndex = index;
        int x = scrollXForIndex(index);
        int scrollX = getScrollX();
        snapping = true;
        // snapping lets computeScroll report the selection once this animation ends.
        scroller.startScroll(scrollX, 0, x - scrollX, 0);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            int finalX = scroller.getFinalX();
            // On the frame where the Scroller finishes: after a fling it starts a snap to the
            // nearest child; after a snap that reached its end, it reports the target index if
            // that differs from the current selection.
            if (scroller.isFinished()) {
                scrollTo(x, y);
                if (flinging) {
                    flinging = false;
                    snapToNearest();
                } else if (snapping && x == finalX) {
                    snapping = false;
                    if (selectListener != null && targetIndex != selectedIndex) {
                        selectListener.onSelect(getChildAt(targetIndex), targetIndex);
                        selectedIndex = targetIndex;
                    }
                }
            } else {
                scrollTo(x, y);
                postInvalidate();
            }
        }
    }

    /**
     * Finds the child whose span, in view coordinates, contains the view's horizontal center. With
     * three 100 px children, a 300 px view and scrollX 150, the center is 150 and child 2 spans 50
     * to 150, so index 2 is returned.
     */
    private int indexAtCenter() {
        int childCount = getChildCount();
        int index = 0;
        int scrollX = getScrollX();
        int width = getWidth();
        int center = width / 2;
        int leftEdge = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childLeft = leftEdge - scrollX;
            int childRight = leftEdge + child.getMeasuredWidth() - scrollX;
            leftEdge += child.getMeasuredWidth();
            if (childLeft <= center && center <= childRight) {
                return i;
            }
        }
        // no child at the center: past the end picks the last one, otherwise the first
        if (index == 0 && scrollX > 0) {
            index = childCount - 1;
        }
        return index;
    }

    /**
     * Returns the scroll offset that centers the child: the widths of all earlier children plus
     * half its own, minus half the view width. With 100 px children and a 300 px view, index 2
     * gives 200 + 50 - 150 = 100 and index 0 gives -100. An index past the end gives 0, and
     * measured widths are used, so results are only meaningful after layout.
     */
    private int scrollXForIndex(int index) {
        int childCount = getChildCount();
        if (index >= childCount) {
            return 0;
        }
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += getChildAt(i).getMeasuredWidth();
        }
        offset += getChildAt(index).getMeasuredWidth() / 2;
        offset -= getWidth() / 2;
        return offset;
    }

    public interface OnSelectListener {
        void onSelect(View view,int position);
    }
}
