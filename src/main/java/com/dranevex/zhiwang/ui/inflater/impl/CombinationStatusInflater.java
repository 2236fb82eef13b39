/*
 * Builds and fills list rows for KeyValue items, each row with three texts and a colored dot. It
 * also has helpers that toggle a row's divider and that remove the dot along with the left margins
 * of the texts.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.DotView;
import com.dranevex.zhiwang.ui.inflater.ViewInflater;

public class CombinationStatusInflater implements ViewInflater<KeyValue> {
    public View createView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_28guzhai_tiaocang, parent, false);
    }

    public void bindView(View view, KeyValue data, int index) {
        TextView title = (TextView) view.findViewById(R.id.tv_item_data1);
        TextView value = (TextView) view.findViewById(R.id.tv_item_data2);
        TextView desc = (TextView) view.findViewById(R.id.tv_item_data3);
        DotView dot = (DotView) view.findViewById(R.id.dot_view);

        // The first text shows the value, the second shows the key and the third shows extra.
        title.setText(data.value);
        value.setText(data.key);
        desc.setText(data.extra);
        // The row index is passed to DotView as its color input.
        dot.setColor(index);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden divider takes up no space.
     */
    public void setDividerVisible(View view, boolean visible) {
        View divider = view.findViewById(R.id.view_divider);
        if (visible) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the dot, sets the left margin of both texts to 0 and requests a layout pass so the new
     * margins take effect. It assumes both texts have margin layout params.
     */
    public void resetMargins(View view) {
        View dot = view.findViewById(R.id.dot_view);
        TextView title = (TextView) view.findViewById(R.id.tv_item_data1);
        TextView value = (TextView) view.findViewById(R.id.tv_item_data2);

        dot.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) value.getLayoutParams();
        layoutParams2.leftMargin = 0;
        layoutParams1.leftMargin = 0;
        title.requestLayout();
        value.requestLayout();
    }
}
