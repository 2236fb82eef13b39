/*
 * Reports to a listener when the user starts dragging a view, which way each move goes, and when a
 * fling comes to rest. startObserving installs a touch listener that tracks one active pointer and
 * feeds events into a VelocityTracker. On release it compares the velocity with the platform fling
 * threshold. After a fling, a handler polls the view's scrollY every 50 ms until two readings
 * match, and only then reports IDLE. The touch listener always returns false, so the view still
 * handles every event itself.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.dranevex.zhiwang.util.Log;

public class ViewScrollObserver {

    /**
     * What code of the poll message posted once a fling starts; the handler ignores every other
     * code.
     */
    private int MSG_WHAT_ACTION_UP = 1;
    /**
     * Distance in pixels a touch has to move before it counts as a drag.
     */
    private int touchSlop;

    /**
     * Minimum velocity, in pixels per second, for a release to count as a fling.
     */
    private int minFlingVelocity;

    /**
     * Upper bound, in pixels per second, for the computed release velocity.
     */
    private int maxFlingVelocity;


    /**
     * The ID number of current active pointer
     */
    private int activePointerId = -1;


    /**
     * Obtained lazily at the start of each touch event and recycled when a drag ends, so it is
     * null between gestures.
     */
    private VelocityTracker velocityTracker;

    /**
     * Y coordinate last recorded for the active pointer.
     */
    private int lastTouchY;


    private View targetView;

    /**
     * Set once movement from the baseline passes touchSlop, and cleared by endDrag.
     */
    private boolean dragging = false;
    /**
     * True from a fast release until the polled scroll offset stops changing or a new touch-down
     * arrives.
     */
    private boolean flinging = false;


    /**
     * This Handler has no Looper argument, so it binds to the constructing thread's looper; the
     * observer must be built on a looper thread such as the main thread.
     */
    private Handler flingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A message that arrives after finishFling cleared flinging is left unhandled.
            if(msg.what == MSG_WHAT_ACTION_UP && flinging){
                int previous = lastScrollY;
                lastScrollY = targetView.getScrollY();
                // Two equal readings 50 ms apart mean the fling has stopped: 1200 then 1200 ends
                // it, while 1200 then 1340 schedules another poll.
                if(previous == lastScrollY){
                    finishFling();
                }else {
                    Log.debug("flying continue, current scroll y is " + lastScrollY);
                    // Removing first keeps at most one poll queued.
                    flingHandler.removeMessages(MSG_WHAT_ACTION_UP);
                    flingHandler.sendEmptyMessageDelayed(MSG_WHAT_ACTION_UP, 50);
                }
                return true;
            }
            return false;
        }
    });
    private int lastScrollY;

    /**
     * Reads density-scaled slop and fling limits for this context; nothing is attached to the view
     * until startObserving.
     */
    public ViewScrollObserver(Context context, View targetView){
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        this.targetView = targetView;
    }


    private OnScrollListener scrollListener;

    public void setOnScrollListener(OnScrollListener listener){
        this.scrollListener = listener;
    }



    public void startObserving(){
        // Replaces any touch listener previously set on the view.
        targetView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Obtained before the switch so that the addMovement at the end has a tracker,
                // even after a previous gesture recycled it.
                ensureVelocityTracker();


                final int actionMasked = ev.getActionMasked();

                switch (actionMasked) {
                    case MotionEvent.ACTION_DOWN: {
                        final int y = (int)ev.getY();
                        lastTouchY = y;
                        activePointerId = ev.getPointerId(0);

                        // Touching down during a fling catches it: the poll is cancelled and the
                        // listener hears IDLE at once.
                        if(flinging){
                            endDrag();
                            finishFling();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Returns -1 when the tracked pointer is not in this event, and then the
                        // move is skipped.
                        final int activePointerIndex = ev.findPointerIndex(activePointerId);
                        if (activePointerIndex == -1) {
                            Log.error("Invalid pointerId=" + activePointerId + " in onTouchEvent");
                            break;

                        }

                        final int y = (int)ev.getY(activePointerIndex);
                        // lastTouchY is not updated on moves, so dy is the total travel since the
                        // down or the last pointer change: down at 500 and now 470 gives 30.
                        int dy = lastTouchY - y;

                        // DRAGGING is reported once per gesture; with a slop of 24 px, a dy of 30
                        // starts the drag.
                        if (!dragging && Math.abs(dy) > touchSlop) {
                            dragging = true;
                            if(scrollListener != null) scrollListener.onStateChanged(targetView, OnScrollListener.SCROLL_STATE_DRAGGING);

                        }
                        if (dragging) {
                            // Direction is -1 when the finger moves up (dy > 0), otherwise 1,
                            // including a dy of 0.
                            if(scrollListener != null) scrollListener.onDrag(targetView, dy > 0 ? -1 : 1);
                        }
                        break;
                    }

                    // A release without a drag changes nothing, so taps report no state.
                    case MotionEvent.ACTION_UP: {
                        if(dragging){
                            final VelocityTracker velocityTracker = ViewScrollObserver.this.velocityTracker;
                            // Units of 1000 give pixels per second, clamped to maxFlingVelocity.
                            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                            final int initialVelocity = (int) velocityTracker.getYVelocity(
                                    activePointerId);
                            // Only speed counts here; the sign of the velocity is ignored.
                            if (Math.abs(initialVelocity) > minFlingVelocity) {
                                flinging = true;
                                lastScrollY = targetView.getScrollY();
                                if(scrollListener != null) scrollListener.onStateChanged(targetView, OnScrollListener.SCROLL_STATE_FLING);
                                flingHandler.sendEmptyMessageDelayed(MSG_WHAT_ACTION_UP, 50);
                            }else if(scrollListener != null) scrollListener.onStateChanged(targetView, OnScrollListener.SCROLL_STATE_IDLE);

                            // Drag state is reset whether or not a fling began; the fling then
                            // continues only through the handler.
                            activePointerId = -1;
                            endDrag();

                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        if (dragging) {
                            activePointerId = -1;
                            endDrag();
                            if(scrollListener != null) scrollListener.onStateChanged(targetView, OnScrollListener.SCROLL_STATE_IDLE);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_DOWN: {
                        final int index = ev.getActionIndex();
                        lastTouchY = (int) ev.getY(index);
                        activePointerId = ev.getPointerId(index);
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int upIndex = ev.getActionIndex();
                        if (ev.getPointerId(upIndex) == activePointerId) {
                            activePointerId = ev.getPointerId(upIndex == 0 ? 1 : 0);
                        }
                        final int index = ev.findPointerIndex(activePointerId);
                        if (index > -1) {
                            lastTouchY = (int) ev.getY(index);
                        }
                        break;
                    }
                }




                // Null when endDrag recycled the tracker during this same event.
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                return false;
            }
        });
    }



    private void endDrag() {
        dragging = false;
        recycleVelocityTracker();
    }

    /**
     * Removing queued messages stops any later poll before IDLE is reported.
     */
    private void finishFling(){
        Log.debug("flying finish, current scroll y is " + lastScrollY);
        flinging = false;
        flingHandler.removeMessages(MSG_WHAT_ACTION_UP);
        if(scrollListener != null) scrollListener.onStateChanged(targetView, OnScrollListener.SCROLL_STATE_IDLE);
    }


    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * States are 0 idle, 1 dragging and 2 fling; onDrag carries the -1 or 1 direction of each
     * move.
     */
    public interface OnScrollListener{



        public static final int SCROLL_STATE_DRAGGING = 1;

        public static final int SCROLL_STATE_FLING = 2;

        public static final int SCROLL_STATE_IDLE = 0;

        void onStateChanged(View view, int state);

        void onDrag(View view, int direction);
    }
}
