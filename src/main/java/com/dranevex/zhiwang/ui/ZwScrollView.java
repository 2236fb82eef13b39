/*
 * Extends ScrollView to tell registered listeners about every scroll change and, separately, when
 * scrolling has stopped. A main-looper handler detects the stop by checking scrollY 80 ms after
 * the last change or release. The check re-arms itself until no finger is down and two checks read
 * the same offset. Touch-down is noted in onInterceptTouchEvent and release in dispatchTouchEvent
 * and onTouchEvent, so a stop is never reported while touching is set.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ZwScrollView extends ScrollView {
    /**
     * Kept distinct by identity: addOnScrollChangeListener skips null and any listener already
     * present.
     */
    private List<OnScrollChangeListener> scrollListeners = new ArrayList<>();

    private boolean touching = false;

    private final Handler scrollHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                int lastScrollY = getScrollY();

                // Example: readings of 400 then 400 report a stop, while 400 then 460 record 460
                // and check again in 80 ms.
                if (!touching && ZwScrollView.this.lastScrollY == lastScrollY) {

                    hasScrolled = false;
                    // MIN_VALUE cannot equal a real offset, so the next scroll's first check
                    // always re-arms instead of stopping at once.
                    ZwScrollView.this.lastScrollY = Integer.MIN_VALUE;

                    dispatchOnScrollStopped();

                } else {
                    ZwScrollView.this.lastScrollY = lastScrollY;
                    scheduleScrollCheck();
                }

                return true;
            }
            return false;
        }
    });
    private int lastScrollY;

    private boolean hasScrolled;

    public ZwScrollView(Context context) {
        super(context);
    }

    public ZwScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZwScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addOnScrollChangeListener(OnScrollChangeListener listener) {
        if (listener == null) {
            return;
        }

        for (OnScrollChangeListener scrollTracker : scrollListeners) {
            if (scrollTracker == listener) {
                return;
            }
        }
        scrollListeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // hasScrolled records vertical movement only, and a reported stop clears it again.
        if (t != oldt) {
            hasScrolled = true;
        }
        dispatchOnScrollChanged(l, t, oldl, oldt);

        // While a finger is down the check waits until markTouchUp schedules it.
        if (!touching) {
            scheduleScrollCheck();
        }
    }

    private void dispatchOnScrollChanged(int l, int t, int oldl, int oldt) {
        for (OnScrollChangeListener scrollTracker : scrollListeners) {
            scrollTracker.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    private void dispatchOnScrollStopped() {
        for (OnScrollChangeListener scrollTracker : scrollListeners) {
            scrollTracker.onScrollStopped();
        }
    }

    public boolean isScrolled() {
        return hasScrolled;
    }

    private void scheduleScrollCheck() {
        // Removing the pending message first means each scroll change pushes the check a full 80
        // ms later.
        scrollHandler.removeMessages(1);
        scrollHandler.sendEmptyMessageDelayed(1, 80);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        markTouchDown(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A child that consumes the gesture keeps the release away from onTouchEvent, and one that
        // disallows intercepting keeps it from onInterceptTouchEvent too.
        markTouchUp(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        markTouchUp(ev);
        return super.onTouchEvent(ev);
    }

    private void markTouchDown(MotionEvent ev) {
        int action = ev.getAction();

        // Only ACTION_DOWN sets the flag; later events in the gesture leave it alone.
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        }
    }

    private void markTouchUp(MotionEvent ev) {
        int action = ev.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            scheduleScrollCheck();
        }
    }

    public void notifyScrollChanged() {
        // Old and new offsets are equal, letting callers push the current position to listeners
        // without any real scroll.
        dispatchOnScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    public interface OnScrollChangeListener {
        void onScrollStopped();

        void onScrollChanged(View view, int left, int top, int oldLeft, int oldTop);
    }


}
