/*
 * Animates a TextView's text from one number to another. On each frame the Animation framework
 * calls applyTransformation, which interpolates a long between startValue and endValue, writes it
 * as digits or as a cents-formatted amount, and passes it to the optional listener.
 */
package com.dranevex.zhiwang.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.dranevex.zhiwang.util.DecimalUtil;

public class NumberIncreaseAnimation extends Animation {
    TextView textView;
    long startValue;
    long endValue;
    private boolean useFormatting;
    private NumberIncreaseAnimationListener increaseListener;

    public NumberIncreaseAnimation(TextView textView, long startValue, long endValue) {
        this.textView = textView;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    /**
     * The listener receives each number shown.
     */
    public void setIncreaseListener(NumberIncreaseAnimationListener increaseListener) {
        this.increaseListener = increaseListener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        long currentValue = interpolateValue(interpolatedTime);
        if (useFormatting) {
            textView.setText(formatValue(currentValue));
        } else {
            textView.setText(String.valueOf(currentValue));
        }
        if (increaseListener != null) {
            increaseListener.onNumberChanged(currentValue);
        }
    }

    private String formatValue(long currentValue) {
        return DecimalUtil.formatCents(currentValue);
    }

    private long interpolateValue(float interpolatedTime) {
        // Past 0.99 of the run the exact end value is returned, so truncation by the cast cannot
        // leave the final frame short. For example, start 0 and end 1000 at time 0.5 give 500.
        if (interpolatedTime > 0.99) {
            return endValue;
        }
        // The difference may be negative, so a decreasing range also works; the cast truncates
        // toward zero.
        return (long) (startValue + ((endValue - startValue) * interpolatedTime));
    }
}
