/*
 * Builds the fund-combination card: a header plus one row per strategy entry, taken either from a
 * product's intro data or from an asset record's detail tips. createView and createAssetView both
 * go through inflateView, which stores a ViewHolder as the root view's tag. bindView,
 * bindAssetItem, addItems, bindHeader and setShiftClickListener all read that tag back, so they
 * must only be given views made by inflateView. Product rows open the product detail screen when
 * tapped; asset rows cannot be tapped, and their header also gets an icon list.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.CombinationHeader;
import com.dranevex.zhiwang.util.KeyValueUtil;

public class FundCombination extends AbsInflater {

    @Override
    void bindView(View view, Product product, Context context) {
        // A null view or product leaves the inflated layout unbound rather than failing.
        if (view == null || product == null) { return; }

        bindHeader(context, view,
                KeyValueUtil.findById(product.product_intro_items, "combination_tip"),
                null);

        // Without strategy entries the header is still bound, but the row list keeps whatever it
        // held before, since addItems (which clears it) is never reached.
        KeyValue[] strategies = product.prod_intro_tips;
        if (strategies == null) {
            return;
        }

        addItems(context, view, strategies, true);
    }

    void bindAssetItem(View view, AssetItemRecord product, Context context) {
        if (view == null || product == null) { return; }

        KeyValue tipKV = KeyValueUtil.findById(product.asset_detail_tips, "combination_tip");
        KeyValue iconKV = KeyValueUtil.findById(product.asset_detail_tips,
                "combination_icons");
        // The icon value is a comma-separated list with spaces stripped first, so " a, b " yields
        // ["a","b"]; a missing or empty entry passes null icons to the header.
        String[] icons = iconKV == null || TextUtils.isEmpty(iconKV.value) ? null
                : iconKV.value.replace(" ", "").split(",");
        bindHeader(context, view, tipKV, icons);

        KeyValue[] strategies = product.asset_tips;
        if (strategies == null) {
            return;
        }

        addItems(context, view, strategies, false);
    }

    @Override
    public View createView(Product product, Context context) {
        View view = inflateView(context);
        bindView(view, product, context);
        return view;
    }

    public View createAssetView(AssetItemRecord product, Context context) {
        View view = inflateView(context);
        bindAssetItem(view, product, context);
        return view;
    }

    private void addItems(Context context, final View view, KeyValue[] items, boolean clickable) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Clearing first lets the same view be rebound without piling up duplicate rows.
        holder.container.removeAllViews();

        for (int i = 0; i < items.length; i++) {
            KeyValue item = items[i];

            View child = LayoutInflater.from(context).inflate(R.layout.item_fund_combination,
                    holder.container, false);
            TextView leftText = (TextView) child.findViewById(R.id.tv_left);
            // Each row shows the value on the left, the key in the middle and the extra text on
            // the right.
            leftText.setText(item.value);

            TextView middleText = (TextView) child.findViewById(R.id.tv_middle);
            middleText.setText(item.key);

            TextView rightText = (TextView) child.findViewById(R.id.tv_right);
            rightText.setText(item.extra);

            // Only the final row hides its divider, so a three-item list shows dividers under rows
            // 0 and 1 only.
            if (i == items.length - 1) {
                child.findViewById(R.id.tv_divider).setVisibility(View.GONE);
            }

            // The row's tag carries the entry id, which the click handler reads back as the
            // product id.
            child.setTag(item.id);
            if (clickable) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // An id of "1024" opens product 1024. A non-numeric id, or a context
                            // that is not a BaseActivity, throws inside the try and is only
                            // logged.
                            long pid = Long.valueOf(String.valueOf(v.getTag()));
                            ((BaseActivity) context).openProductDetailById(pid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            holder.container.addView(child);
        }
    }

    private void bindHeader(Context context, View view,
                            KeyValue strategy, String[] icons) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.header.bind(strategy, icons);
    }

    public void setShiftClickListener(View combinationView, View.OnClickListener listener) {
        ViewHolder viewHolder = (ViewHolder) combinationView.getTag();
        viewHolder.header.setShiftButtonClickListener(listener);
    }

    private class ViewHolder {
        public LinearLayout container;
        public CombinationHeader header;
    }

    public View inflateView(Context context) {
        // The view is inflated without a parent, so its layout params are set explicitly to the
        // top-margin params from createTopMarginParams.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_fund_combination, null);
        view.setLayoutParams(createTopMarginParams(context));

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.container = (LinearLayout) view.findViewById(R.id.ll_funds_container);
        viewHolder.header = (CombinationHeader) view.findViewById(R.id.v_combination_header);

        view.setTag(viewHolder);
        return view;
    }
}
