/*
 * Animates a TextView counting up to an amount, and slides views sideways in and out.
 * animateAmountText parses the target text and animates a Double from 0 to that value with a
 * linear evaluator. It formats each frame into the view and restores the exact target text at the
 * end. The slide methods cancel any running property animation before starting a 250 ms
 * translation, so repeated calls do not pile up.
 */
package com.dranevex.zhiwang.util;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.widget.TextView;

public class AnimationUtil {
    @TargetApi(value = 11)
    public static void animateAmountText(final TextView textView, final String targetText, long durationMillis) {
        double targetValue = StringUtil.parseDoubleOrZero(targetText);
        ValueAnimator animation = ValueAnimator.ofObject(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // The animator passes a fraction that its interpolator has already shaped. Linear
                // blending then maps 0.5 between 0.0 and 200.0 to 100.0.
                return interpolate(fraction, (Double) startValue, (Double) endValue);
            }

            public Double interpolate(float fraction, Double startValue, Double endValue) {
                return startValue + (endValue - startValue) * fraction;
            }
        }, 0.0, targetValue);
        animation.setDuration(durationMillis);
        animation.addUpdateListener(animator -> {
            double animatedValue = ((Double) animator.getAnimatedValue()).doubleValue();
            StringBuilder sb = new StringBuilder("");
            // A leading "+" is kept on every frame. For "+12.50", each frame shows "+" followed by
            // the formatted current value.
            if (targetText.startsWith("+")) {
                sb.append("+");
            }
            sb.append(DecimalUtil.formatAmount(animatedValue));
            textView.setText(sb);
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending, or being cancelled, always leaves the original string in the view, so
                // rounding in the frames never remains.
                textView.setText(targetText);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                textView.setText(targetText);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    public static void setAnimatedText(TextView courseAmountText, String text, long duration) {
        animateAmountText(courseAmountText, text, duration);
    }

    public static void slideOutView(final View targetView, ViewPropertyAnimatorListener onEndListener) {
        if (targetView != null && targetView.animate() != null) {
            targetView.animate().cancel();
            // translationX is in pixels: the view moves right by its width less 30, leaving a
            // 30-pixel strip on screen.
            ViewCompat.animate(targetView).translationX((float) (targetView.getWidth() - 30)).setDuration(250L).setListener(onEndListener).start();
        }
    }

    public static void slideInView(final View targetView, ViewPropertyAnimatorListener onStartListener) {
        if (targetView != null && targetView.animate() != null) {
            targetView.animate().cancel();
            ViewCompat.animate(targetView).translationX(0.0f).setDuration(250L).setListener(onStartListener).start();
        }
    }
}
