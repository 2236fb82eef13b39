/*
 * Draws a pie as a full circle in one color, with a sector in a second color covering a fraction
 * of it. The sector starts at twelve o'clock and runs clockwise. setSectionSweepDegree stores the
 * fraction and requests a redraw. animateSweep moves the fraction over one second through that
 * same setter. onDraw fits the largest centered square inside the padding and paints the circle
 * first, then the sector over it.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

/**
 * 饼图：整圆为总量，扇区为其中一部分；扇区大小以 0~1 的占比表示
 */
public class SectorView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * 扇区占比（0~1）
     */
    private float sweep;

    public SectorView(Context context) {
        this(context, null);
    }

    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Util.getColorSafe(context, R.color.color_2798fd));
        sectorPaint.setColor(Util.getColorSafe(context, R.color.color_fe6359));
    }

    /**
     * Returns the stored fraction from 0 to 1, not an angle in degrees.
     */
    public float getCurrentDegree() {
        return sweep;
    }

    public void setSectionSweepDegree(float sweep) {
        // The value is a fraction of the circle, so 0.25 draws a 90° quarter and 1 covers the
        // whole circle.
        this.sweep = sweep;
        invalidate();
    }

    public void animateSweep(float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(1000);
        // Each animation frame goes through the setter, so every frame invalidates and redraws the
        // view.
        animator.addUpdateListener(animation -> setSectionSweepDegree((float) animation.getAnimatedValue()));
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taking the smaller inner side keeps the pie round. In a 300×200 view with no padding,
        // size is 200, left is 50 and top is 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawOval(oval, circlePaint);
        // Starting at -90° puts the sector's edge at the top. useCenter set to true closes the arc
        // through the center into a wedge.
        canvas.drawArc(oval, -90, 360 * sweep, true, sectorPaint);
    }
}
