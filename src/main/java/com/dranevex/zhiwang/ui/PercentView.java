/*
 * A horizontal bar with rounded ends, split into colored segments in proportion to the given
 * values. setData sums the values into total, and onDraw divides the width between the two end
 * caps by those shares. The left cap takes the color of the first positive value and the right cap
 * the color of the last one. Segment colors cycle through the color array by index. The height is
 * the 4dp default unless the parent fixes it exactly.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.ui.chartview.Tools;

public class PercentView extends View {
    private Paint paint;
    private DrawFilter drawFilter;
    private float[] values;
    private int[] colors;
    /**
     * Divisor for each segment's share; setData falls back to 100 when the values sum to zero or
     * less.
     */
    private float total = 100;
    /**
     * Fallback palette, used when no colors are set or setColors gets null or an empty array.
     */
    private int defaultColors[] = {Color.parseColor("#E51F26"),
            Color.parseColor("#FF6948"),
            Color.parseColor("#FF9515"),
            Color.parseColor("#FFCA08"),
            Color.parseColor("#FFD9B2")};

    private int borderWidth = (int) Tools.dpToPx(4);

    public PercentView(Context context) {
        this(context, null);
    }

    public PercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        // The draw filter turns on anti-aliasing and bitmap filtering for the whole canvas in
        // onDraw.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        colors = defaultColors;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = measureSize(heightMeasureSpec, borderWidth);
        setMeasuredDimension(width, height);
    }

    /**
     * AT_MOST and UNSPECIFIED both return the default, so under wrap_content the bar is always
     * borderWidth pixels tall whatever bound the parent offers.
     */
    private int measureSize(int measureSpec, int defaultSize) {
        int result = defaultSize;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST: {
                result = defaultSize;
                break;
            }
            case MeasureSpec.UNSPECIFIED: {
                result = defaultSize;
                break;
            }
            case MeasureSpec.EXACTLY: {
                result = specSize;
                break;
            }
        }
        return result;
    }

    public void setDataWithColors(float[] values, int[] colors) {
        setData(values);
        this.colors = colors;
    }

    public void setData(float[] values) {
        // For example, {30, 70} gives a total of 100, while {0, 0} sums to 0 and is reset to 100.
        // Negative values lower the total even though onDraw skips them.
        total = 0;
        for (float value : values) {
            total += value;
        }
        this.values = values;
        if (total <= 0)
            total = 100;
    }

    public void setColors(int[] colors) {
        if (colors == null || colors.length <= 0) {
            this.colors = defaultColors;
        } else {
            this.colors = colors;
        }
    }

    float radius;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (values == null || values.length == 0)
            return;

        int width = getWidth();
        int height = getHeight();
        // With the radius at half the height, each cap is an exact semicircle and the segments
        // share the width minus one diameter.
        radius = height / 2.0f;
        canvas.setDrawFilter(drawFilter);

        float startX = radius;
        float endX;

        // 绘制起始半圆
        paint.setColor(getLeftHalfCircleColor());
        drawHalfCircle(canvas, radius, radius, radius, 0);
        // The seam line is drawn with the 1px stroke in the cap's color where the cap meets the
        // first segment.
        canvas.drawLine(radius, 0, radius, height, paint);

        // 绘制长方形
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= 0)
                continue;

            float percent = values[i] * 1.0f / total;
            // With width 200 and height 20, the radius is 10 and the inner width 180. For {30,
            // 70}, the first segment spans 10 to 64 and the second 64 to 190.
            endX = startX + ((width - radius * 2) * percent);
            // The last segment is stretched to the right cap to absorb float rounding, but only
            // when the last value is positive; a zero last value is skipped before this point.
            if (i == values.length - 1)
                endX = width - radius;
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect(startX, 0, endX, height, paint);
            startX = endX;
        }

        // 绘制结尾半圆
        int rightHalfCircleColor = getRightHalfCircleColor();
        paint.setColor(rightHalfCircleColor);
        canvas.drawLine(width - radius, 0, width - radius, height, paint);
        drawHalfCircle(canvas, width - radius, radius, radius, 2);
    }

    private int getLeftHalfCircleColor() {
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                return colors[i % colors.length];
            }
        }
        // Reached only when no value is positive.
        return Color.WHITE;
    }

    private int getRightHalfCircleColor() {
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] > 0) {
                return colors[i % colors.length];
            }
        }
        return Color.WHITE;
    }

    /**
     * 画半圆, quadrant % 4 为 0,1,2,3 时起始角度分别为 90,180,270,0 度
     */
    private void drawHalfCircle(Canvas canvas, float x, float y, float radius, int quadrant) {
        // The arc's bounding square is centered on (x, y). Angles run clockwise from three
        // o'clock, so quadrant 0 sweeps 90 to 270 through the left side and quadrant 2 sweeps 270
        // to 450 through the right side. useCenter fills the arc as a wedge.
        RectF rectF = new RectF(x - radius, y - radius, x + radius, y + radius);
        float startAngle = 0;
        switch (quadrant % 4) {
            case 0:
                startAngle = 90;
                break;
            case 1:
                startAngle = 180;
                break;
            case 2:
                startAngle = 270;
                break;
            default:
                break;
        }
        canvas.drawArc(rectF, startAngle, 180, true, paint);
    }
}
