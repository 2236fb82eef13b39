/*
 * Lays children out left to right and starts a new row when the next child would pass the right
 * padding. onMeasure estimates the row count from the children's summed widths and gives every row
 * the height of the tallest child. onLayout uses the same tallest height per row, bottom-aligns
 * each child within its row, and separates rows by dividerHeight. Both spacing settings default to
 * 0 and are read during measure and layout, so they take effect on the next layout pass.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoLineFeedLayout extends ViewGroup {
    public AutoLineFeedLayout(Context context) {
        super(context);
    }

    public AutoLineFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLineFeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Horizontal gap added before every child, including the first one on each row.
     */
    private int childMarginLeft = 0;


    /**
     * Vertical gap between rows; it is not added above the first row or below the last.
     */
    private int dividerHeight = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        int childTotalWidth = 0, childTotalHeight = 0, myTotalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A spec of 0 is UNSPECIFIED with size 0, so each child measures at its own preferred
            // size whatever this layout's width is.
            child.measure(0, 0);
            childTotalWidth += child.getMeasuredWidth() + childMarginLeft;
            if (childTotalHeight <= child.getMeasuredHeight()) {
                childTotalHeight = child.getMeasuredHeight();
            }
        }
        // Integer division plus one: children totalling 500 px across a 200 px inner width give
        // 500/200+1 = 3 lines, and exactly 400 px also gives 3.
        int lineNum = childTotalWidth / (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()) + 1; //总行数
        // With a tallest child of 40, divider 10, 3 lines and padding 5 top and bottom: 40*3 +
        // 2*10 + 10 = 150, which is then resolved against the height spec.
        myTotalHeight = childTotalHeight * lineNum + (lineNum - 1) * dividerHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec), resolveSize(myTotalHeight, heightMeasureSpec));
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int realChildCount = getChildCount();
        if (realChildCount <= 0) {
            return;
        }
        int childW = 0, childH = 0, singleChildH = 0;
        int childX = 0, lineNum = 1;//当前绘制第一个行
        int lastChildY;
        // childX is the right edge of the last placed child; each child spans childX - childW to
        // childX after its width and margin are added.
        childX += getPaddingLeft();
        // Row height comes from the tallest child overall, not the tallest per row, matching
        // onMeasure.
        int maxChildH = 0;
        for (int i = 0; i < realChildCount; i++) {
            maxChildH = Math.max(maxChildH, getChildAt(i).getMeasuredHeight());
        }
        for (int i = 0; i < realChildCount; i++) {
            View child = getChildAt(i);
            //获得子控件的宽和高；
            childW = child.getMeasuredWidth();
            singleChildH = child.getMeasuredHeight();
            // The child's bottom edge follows from the current line number, the tallest child's
            // height and the dividers above it.
            childH = lineNum * maxChildH + (lineNum - 1) * dividerHeight + getPaddingTop();
            //计算下一个位置
            childX += childW + childMarginLeft;
            // r - l is this view's width, so rightLimit is the inner right edge in its own
            // coordinates.
            int rightLimit = r - l - getPaddingRight();
            //需要折行
            if (childX > rightLimit) {
                // A wrapped child is placed at x = left padding + childMarginLeft on the new line.
                childX = getPaddingLeft() + childW + childMarginLeft;//新行起始位置
                lineNum++;
                childH = lineNum * maxChildH + (lineNum - 1) * dividerHeight + getPaddingTop();
            }


            lastChildY = childH - singleChildH;
            //放置该控件
            child.layout(childX - childW,
                    lastChildY,
                    childX,
                    childH);
        }

    }

    public void setChildMarginLeft(int childMarginLeft) {
        this.childMarginLeft = childMarginLeft;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }
}
