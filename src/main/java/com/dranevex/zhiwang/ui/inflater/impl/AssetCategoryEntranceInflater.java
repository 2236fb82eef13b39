/*
 * Renders one asset-category entry card from the category's KeyValue list, picking entries by id.
 * total_amount fills the left side and the right key, logo sets the icon, interest sets the
 * right-hand figures, and category drives a balance-account case and the red dot. When showAmount
 * is false, money values are masked with four asterisks and the interest value is greyed.
 * createView records the right value's inflated colours so a later bind can restore them after
 * masking.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetsRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.ViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

public class AssetCategoryEntranceInflater implements ViewInflater<AssetsRecord.CategoryItems> {
    // red dot flags keyed by category
    private Map<String, String> redDotMap;
    // text colours of tv_right_value as inflated
    private ColorStateList rightValueColors;

    /**
     * The map is kept by reference; without it, bindView stops before the balance account layout
     * and the red dot update.
     */
    public void setRedDotMap(Map<String, String> map) {
        this.redDotMap = map;
    }

    public View createView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_layout_asset_entrance, parent, false);
        rightValueColors = ((TextView) view.findViewById(R.id.tv_right_value)).getTextColors();
        return view;
    }

    /**
     * Each section is bound only when its entry exists; a missing total_amount leaves those
     * left-side views as they were.
     */
    public void bindView(View view, AssetsRecord.CategoryItems data, boolean showAmount) {
        KeyValue kvTotalAmount = KeyValueUtil.findById(data.category_items, "total_amount");
        if (kvTotalAmount != null) {
            ((TextView) view.findViewById(R.id.tv_left_key)).setText(kvTotalAmount.key);
            view.setTag(kvTotalAmount.key);

            TextView leftValue = (TextView) view.findViewById(R.id.tv_left_value);
            if (!TextUtils.isEmpty(kvTotalAmount.extra)) {
                leftValue.setVisibility(View.VISIBLE);
                leftValue.setText(kvTotalAmount.extra);
            } else {
                leftValue.setVisibility(View.GONE);
            }

            TextView rightKey = (TextView) view.findViewById(R.id.tv_right_key);
            // The right key shows the total amount's value, or four asterisks when amounts are
            // hidden; the interest section below decides whether it is visible.
            if (showAmount) {
                rightKey.setText(kvTotalAmount.value);
            } else {
                rightKey.setText("****");
            }

            TextView bottomKey = (TextView) view.findViewById(R.id.tv_left_extra);
            // The icon field is used as text for the line under the left label; when it is empty,
            // that line is hidden.
            if (TextUtils.isEmpty(kvTotalAmount.icon)) {
                bottomKey.setVisibility(View.GONE);
            } else {
                bottomKey.setVisibility(View.VISIBLE);
                bottomKey.setText(kvTotalAmount.icon);
            }
        }

        KeyValue kvLogo = KeyValueUtil.findById(data.category_items, "logo");
        ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
        // No image is loaded for a missing or empty logo, and the icon view is not touched.
        if (kvLogo != null && !TextUtils.isEmpty(kvLogo.value)) {
            Util.loadImage(ivIcon, kvLogo.value);
        }

        KeyValue kvInterest = KeyValueUtil.findById(data.category_items, "interest");
        final TextView tvRightKey = (TextView) view.findViewById(R.id.tv_right_key);
        final TextView tvRightValue = (TextView) view.findViewById(R.id.tv_right_value);
        final TextView tvRightExtra = (TextView) view.findViewById(R.id.tv_right_extra);
        if (kvInterest != null) {
            // A non-empty interest extra replaces the key/value pair with one rich line whose
            // colour tags are drawn in g_red.
            if (!TextUtils.isEmpty(kvInterest.extra)) {
                tvRightExtra.setVisibility(View.VISIBLE);
                tvRightKey.setVisibility(View.GONE);
                tvRightValue.setVisibility(View.GONE);
                tvRightExtra
                        .setText(StringFormatUtil.applyColorTags(kvInterest.extra,
                                Util.getColorSafe(view.getContext(), R.color.g_red)));
            } else {
                tvRightExtra.setVisibility(View.GONE);
                tvRightKey.setVisibility(View.VISIBLE);
                tvRightValue.setVisibility(View.VISIBLE);
                if (showAmount) {
                    // Restores the inflated colours, which undoes the grey set while amounts were
                    // masked on an earlier bind of the same view.
                    if (rightValueColors != null) {
                        tvRightValue.setTextColor(rightValueColors);
                    }
                    tvRightValue.setText(StringFormatUtil.colorize(view.getContext(), kvInterest.value));
                } else {
                    tvRightValue.setText("****");
                    tvRightValue.setTextColor(Util.getColorSafe(view.getContext(), R.color.c_light_grey));
                }
            }
        } else {
            tvRightExtra.setVisibility(View.GONE);
            tvRightKey.setVisibility(View.GONE);
            tvRightValue.setVisibility(View.GONE);
        }

        KeyValue kvCategory = KeyValueUtil.findById(data.category_items, "category");
        // With no map or no category entry, the red dot keeps its current state.
        if (redDotMap == null || kvCategory == null) {
            return;
        }

        // Balance accounts show the total amount on the right in color_363636 instead of interest,
        // masked when amounts are hidden. This overrides the visibility the interest section
        // chose.
        if ("balance_account".equals(kvCategory.key)) {
            tvRightKey.setVisibility(View.GONE);
            tvRightValue.setVisibility(View.GONE);
            KeyValue kv = KeyValueUtil.findById(data.category_items, "total_amount");
            if (kv != null && !TextUtils.isEmpty(kv.value)) {
                tvRightExtra.setVisibility(View.VISIBLE);
                tvRightExtra.setTextColor(ContextCompat
                        .getColor(tvRightExtra.getContext(), R.color.color_363636));
                if (showAmount) {
                    tvRightExtra.setText(kv.value);
                } else {
                    tvRightExtra.setText("****");
                }
            } else {
                tvRightExtra.setVisibility(View.GONE);
            }
        }

        // The dot shows only when the map has a non-empty flag for this category key; a null or
        // empty value hides it.
        if (redDotMap.containsKey(kvCategory.key) && !TextUtils.isEmpty(redDotMap.get(kvCategory.key))) {
            view.findViewById(R.id.v_red_dot).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.v_red_dot).setVisibility(View.GONE);
        }
    }

}
