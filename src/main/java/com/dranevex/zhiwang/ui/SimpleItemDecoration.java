/*
 * Draws a drawable divider between the children of a RecyclerView laid out in one direction, and
 * reserves room for it. getItemOffsets gives every item except adapter position 0 a leading gap
 * the size of the divider. onDraw paints the divider just past each attached child's bottom (or
 * right) edge, so it falls into the next item's gap, and spans the parent's padded width (or
 * height). Orientation and showLastDivider are read on each draw, so changing them takes effect on
 * the next redraw.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dranevex.zhiwang.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 默认使用1 px的分割线
 */
public class SimpleItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Loaded once in the constructor; its intrinsic height (vertical) or width (horizontal) sets
     * both the reserved gap and the painted thickness.
     */
    Drawable divider;
    private int orientation;
    /**
     * When false, both draw loops skip the last attached child; getItemOffsets ignores this flag,
     * so the gaps stay.
     */
    private boolean showLastDivider = true;

    public SimpleItemDecoration(Context context) {
        // Delegates with the bundled shape drawable and vertical orientation.
        this(context, R.drawable.simple_item_decoration_shape_1_px, LinearLayoutManager.VERTICAL);
    }

    public SimpleItemDecoration(Context context, int drawableId) {
        this(context, drawableId, LinearLayoutManager.VERTICAL);
    }

    public SimpleItemDecoration(Context context, int drawableId, @SimpleItemDecorationOrientation int orientation) {
        divider = ContextCompat.getDrawable(context, drawableId);
        setOrientation(orientation);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SimpleItemDecorationOrientation {
    }

    public void setOrientation(@SimpleItemDecorationOrientation int orientation) {
        // Only the two LinearLayoutManager constants pass, so the else branch in onDraw and
        // getItemOffsets always means HORIZONTAL.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    public void setShowLastDivider(boolean showLastDivider) {
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // Counts only attached child views, not adapter items; with one child and showLastDivider
        // false the count is 0, and with no children it is -1, so the loop does not run in either
        // case.
        final int childCount = parent.getChildCount() - (showLastDivider ? 0 : 1);
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider begins after the bottom margin, e.g. bottom 200 and margin 8 with a 1 px
            // divider gives bounds 208 to 209.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount() - (showLastDivider ? 0 : 1);
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same placement rule as drawVertical, on the x axis, using the right margin and the
            // intrinsic width.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Uses the adapter position rather than the child index, so only the first adapter item
        // lacks a gap; a view reporting NO_POSITION (-1) still gets one.
        int position = parent.getChildAdapterPosition(view);
        //如果第一个不显示分割线，这里就直接return吧
        if (position == 0) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap sits above each item, which is where drawVertical paints the divider of the
            // item before it.
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }
}
