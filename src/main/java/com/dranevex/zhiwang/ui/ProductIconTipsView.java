/*
 * Rebuilds a vertical list of rows from a list of KeyValue tips on each setTipInfos call; each row
 * vertically centres an optional icon and the tip's key text.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

/**
 * A column of product tips, one row per tip: its icon and its text.
 */
public class ProductIconTipsView extends LinearLayout {

    public ProductIconTipsView(Context context) {
        this(context, null);
    }

    public ProductIconTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTipInfos(List<KeyValue> tips) {
        // Old rows are removed first, so repeated calls replace the rows rather than add to them;
        // a null list leaves the view empty.
        removeAllViews();
        if (tips == null) {
            return;
        }
        // 14dp in pixels, used for both the icon's width and height; at density 2 that is 28px,
        // with a 14px gap before the text.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        for (KeyValue tip : tips) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Rows whose icon is null or empty get no image, so their text starts at the row's
            // left edge.
            if (tip.icon != null && !tip.icon.isEmpty()) {
                ImageView icon = new ImageView(getContext());
                LayoutParams params = new LayoutParams(iconSize, iconSize);
                params.rightMargin = iconSize / 2;
                row.addView(icon, params);
                Util.loadImage(icon, tip.icon);
            }
            TextView text = new TextView(getContext());
            text.setText(tip.key);
            row.addView(text);
            addView(row);
        }
    }
}
