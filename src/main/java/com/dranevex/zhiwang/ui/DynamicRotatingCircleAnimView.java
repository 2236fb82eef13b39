/*
 * Draws a light grey ring with a red quarter arc on top of it. While start() runs, a ValueAnimator
 * moves the arc's angle from 0 to 360 once a second, forever, and each update redraws the view.
 * stop() cancels and drops the animator, and detaching from the window calls stop(), so the
 * endless animation does not outlive the view.
 */
package com.dranevex.zhiwang.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading indicator: an arc turning round a faint circle while started.
 */
public class DynamicRotatingCircleAnimView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;
    private ValueAnimator animator;

    public DynamicRotatingCircleAnimView(Context context) {
        this(context, null);
    }

    public DynamicRotatingCircleAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3dp stroke in pixels, shared by ring and arc; at density 2 this is 6 px.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(stroke);
        circlePaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.RED);
    }

    public void start() {
        // Cancels any running animator first, so calling start twice never leaves two animators
        // updating angle.
        stop();
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // Each frame stores the new angle and invalidates, so onDraw paints the arc at that
            // angle.
            angle = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the square by the stroke width so the stroke is not clipped at the edges. For a
        // 100x60 view with a 6 px stroke: size = 60 - 12 = 48, left = 26, top = 6.
        float inset = circlePaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawOval(oval, circlePaint);
        // Subtracting 90 puts angle 0 at the top of the circle, and the arc sweeps 90 degrees
        // clockwise from there.
        canvas.drawArc(oval, angle - 90, 90, false, arcPaint);
    }
}
