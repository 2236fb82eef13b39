/*
 * Rebuilds a horizontal legend from a list of categories. For each category it adds a 12x2dp bar
 * coloured from line_color, with a 10dp left and 4dp right margin, followed by a TextView showing
 * pic_tip.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.bean.Category;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

/**
 * Legend of a fund chart: one colour mark and name per category line.
 */
public class FundCategoryView extends LinearLayout {

    public FundCategoryView(Context context) {
        this(context, null);
    }

    public FundCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setFundCategory(List<Category> categories) {
        // Old views are removed first, so each call replaces the legend, and a null list leaves it
        // empty.
        removeAllViews();
        if (categories == null) {
            return;
        }
        int markWidth = dp(12);
        for (Category category : categories) {
            // Null entries are skipped without adding a mark or a name.
            if (category == null) {
                continue;
            }
            View mark = new View(getContext());
            mark.setBackgroundColor(Util.parseHexColor(category.line_color));
            LayoutParams markParams = new LayoutParams(markWidth, dp(2));
            markParams.leftMargin = dp(10);
            markParams.rightMargin = dp(4);
            addView(mark, markParams);
            TextView name = new TextView(getContext());
            name.setText(category.pic_tip);
            addView(name);
        }
    }

    private int dp(float value) {
        // The int cast truncates toward zero. At density 1.5, dp(12) = 18, dp(10) = 15 and dp(2) =
        // 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
