/*
 * Scroller whose scroll duration can be fixed through setDuration; while that value is zero or
 * negative, each startScroll keeps the duration its caller passed.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class CustomDurationScroller extends Scroller {

    /**
     * Milliseconds, starting at zero, so the scroller behaves like a plain Scroller until this is
     * set.
     */
    private int duration;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public CustomDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Use the fixed duration when one is set, otherwise the received one
        super.startScroll(startX, startY, dx, dy, this.duration > 0 ? this.duration : duration);
    }

}
