/*
 * Draws a row of equally spaced dots, such as a page indicator, filling the one at selectedIndex
 * with selectedColor and the rest with unselectedColor. The size is derived from count, radius and
 * dotMargin, not from the parent's constraints. Each setter only invalidates, so a change that
 * alters the size takes effect at the next layout pass.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

public class DotViewGroup extends View {
    private int count;
    private float radius;
    private int selectedColor;
    private int unselectedColor;
    private float dotMargin;

    Paint paint;

    /**
     * Index of the highlighted dot; any value outside [0, count) highlights none.
     */
    private int selectedIndex = 0;


    public DotViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DotViewGroup);
        count = array.getInt(R.styleable.DotViewGroup_dvg_count, 1);
        radius = array.getDimension(R.styleable.DotViewGroup_dvg_radius, 10);
        selectedColor = array.getColor(R.styleable.DotViewGroup_dvg_selectedColor, Util.getColorSafe(context, R.color.color_999999));
        unselectedColor = array.getColor(R.styleable.DotViewGroup_dvg_unselectedColor, Util.getColorSafe(context, R.color.color_dbdbdb));

        // The margin default comes from a dimension resource, read in whole pixels.
        dotMargin = array.getDimension(R.styleable.DotViewGroup_dvg_dotMargin, context.getResources().getDimensionPixelSize(R.dimen.margin_5));
        array.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    public DotViewGroup(Context context) {
        this(context, null);
    }

    public DotViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setCount(int count){
        this.count = count;
        invalidate();
    }


    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setUnSelectedColor(int unSelectedColor) {
        this.unselectedColor = unSelectedColor;
        invalidate();
    }

    public void setDotMargin(float dotMargin) {
        this.dotMargin = dotMargin;
        invalidate();
    }

    /**
     * This int overload is separate from View's setSelected(boolean) and only changes which dot is
     * highlighted.
     */
    public void setSelected(int index) {
        this.selectedIndex = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call's result is replaced right away; the measure specs have no effect on the
        // final size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is all diameters plus the gaps between them, e.g. radius 10, count 3, margin 5
        // gives 60 + 10 = 70 wide and 20 tall.
        setMeasuredDimension((int) (radius * 2 * count + dotMargin * (count - 1)), (int) radius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < count; i++) {
            if (i == selectedIndex) {
                paint.setColor(selectedColor);
            } else {
                paint.setColor(unselectedColor);
            }
            // Center x of dot i is radius(2i + 1) + margin·i; for i = 2 in the example that is 50
            // + 10 = 60.
            canvas.drawCircle(radius * (i * 2 + 1) + dotMargin * i, radius, radius, paint);
        }
    }
}
