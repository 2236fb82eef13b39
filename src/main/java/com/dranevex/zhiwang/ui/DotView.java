/*
 * Draws one filled circle in a configurable color, sized as a square whose side is the smaller of
 * the two measured dimensions. The radius is recomputed as half that side during measure, so
 * drawing always fits the measured square.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.R;

public class DotView extends View {

    /**
     * Default is a red from the attributes; setColor applies a new one on the next draw.
     */
    private int color;//点的颜色
    private int radius;//圆的半径
    private Paint paint;

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DotView);
        color = array.getColor(R.styleable.DotView_dv_color, Color.parseColor("#E51F26"));
        // Default 10 px when the attribute is absent.
        radius = array.getDimensionPixelSize(R.styleable.DotView_dv_radius, 10);
        array.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis picks its size independently and the smaller wins; e.g. EXACTLY 50 wide and
        // wrap height with radius 10 gives min(50, 20) = 20.
        int size = Math.min(chooseSize(widthMeasureSpec, radius * 2), chooseSize(heightMeasureSpec, radius * 2));
        // Overwrites any radius from attributes or setRadius with half the measured side.
        radius = (int) (size * 1.0f / 2);
        setMeasuredDimension(size, size);
    }

    private int chooseSize(int spec, int defaultSize) {
        int specSize = MeasureSpec.getSize(spec);
        int specMode = MeasureSpec.getMode(spec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                // For wrap or unconstrained specs the wanted diameter is used even when AT_MOST
                // allows more.
                return defaultSize;
            default:
            case MeasureSpec.EXACTLY:
                return specSize;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);
        // Centered at (radius, radius) from the view's top-left corner.
        canvas.drawCircle(radius, radius, radius, paint);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setRadius(int radius) {
        // Only redraws; the view's size is not recomputed until the next measure, which then
        // resets radius.
        this.radius = radius;
        invalidate();
    }
}
