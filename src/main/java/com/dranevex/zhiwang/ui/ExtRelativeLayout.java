/*
 * RelativeLayout that passes each size change, with the new and old sizes, to one optional
 * listener.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes.
 */
public class ExtRelativeLayout extends RelativeLayout {

    public interface OnSizeChangeListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private OnSizeChangeListener onSizeChangeListener;

    public ExtRelativeLayout(Context context) {
        super(context);
    }

    public ExtRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a single listener; a new one replaces the old, and null stops the reports.
     */
    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        onSizeChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener runs after super has handled the change. On the first layout the old width
        // and height are 0.
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangeListener != null) {
            onSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
