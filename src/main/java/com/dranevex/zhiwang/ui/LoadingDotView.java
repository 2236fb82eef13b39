/*
 * Shows a horizontal row of three grey dot text views and animates them so they appear one by one,
 * then all hide and the cycle restarts forever. setDuration builds the animation from the current
 * children, and startWithDelay runs that animation, so setDuration must be called first.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class LoadingDotView extends LinearLayout {
    private final int dotCount = 3;

    private Context context;
    private Animation animation;

    public LoadingDotView(Context context) {
        this(context, null);
    }

    public LoadingDotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        createDots();
    }

    private void createDots() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        this.setOrientation(HORIZONTAL);

        for (int i = 0; i < dotCount; i++) {
            TextView tvDot = new TextView(context);
            tvDot.setText(".");
            tvDot.setTextColor(getResources().getColor(R.color.c_light_grey));
            // The size is given in pixels because getDimensionPixelSize has already converted the
            // dimension resource.
            tvDot.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_22));

            this.addView(tvDot);
        }
    }

    /**
     * Each call builds a new animation over the current children and hides them at once; every
     * cycle lasts the given milliseconds.
     */
    public void setDuration(long duration) {
        animation = new LoadDotAnimation(this);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setDuration(duration);
    }

    public void startWithDelay(long delayInMillis) {
        // Reset clears the state of any earlier run so the same animation can start again from its
        // beginning.
        animation.reset();

        if (delayInMillis <= 0) {
            startAnimation(animation);
        } else {
            // The start time is moved forward by the delay, and setAnimation attaches it with that
            // start time kept, while startAnimation begins on the next frame.
            animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + delayInMillis);
            setAnimation(animation);
        }
    }

    public void stopAnimation() {
        clearAnimation();
    }

    class LoadDotAnimation extends Animation {
        private View[] dots;

        public LoadDotAnimation(ViewGroup root) {

            // The children are captured only once; with no children, dots stays null, which
            // applyTransformation checks.
            if (root.getChildCount() > 0) {
                dots = new View[root.getChildCount()];

                for (int i = 0; i < dots.length; i++) {
                    dots[i] = root.getChildAt(i);
                    dots[i].setVisibility(View.INVISIBLE);
                }
            }

            this.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Hiding every dot on each repeat makes every cycle start empty, since
                    // applyTransformation only ever makes dots visible.
                    for (int i = 0; i < dots.length; i++) {
                        dots[i].setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (dots != null && dots.length > 0) {
                // With 3 dots, time 0.2 gives 0.6 and shows nothing, 0.5 gives 1.5 and shows dot
                // 0, 0.7 gives 2.1 and shows dot 1, and above 0.99 the last dot shows; earlier
                // dots stay visible.
                if (dots.length * interpolatedTime >= 1) {
                    if (interpolatedTime > 0.99) {
                        dots[dots.length - 1].setVisibility(View.VISIBLE);
                    } else {
                        dots[(int) (dots.length * interpolatedTime) - 1].setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
