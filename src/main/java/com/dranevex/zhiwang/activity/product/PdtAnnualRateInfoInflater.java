/*
 * Shows the annual_rate_info entry of product_intro_items beside the product name, with key as the
 * hint, value as the rate and extra as its unit. createView returns null when that entry is
 * absent. Otherwise it stores the found KeyValue itself as the view's tag for bindView.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;

/**
 * 年化提醒
 */

public class PdtAnnualRateInfoInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0) {
            return null;
        }
        KeyValue kv = KeyValueUtil.findById(product.product_intro_items, "annual_rate_info");
        if (kv == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_annual_rate_info_inflater, null);
        view.setTag(kv);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        // The tag holds the KeyValue found at creation, so a rebind with another product updates
        // the name but keeps the earlier rate texts.
        KeyValue kv = (KeyValue) view.getTag();
        TextView name = view.findViewById(R.id.tv_product_name);
        TextView hint = view.findViewById(R.id.tv_annual_rate_hint);
        TextView rate = view.findViewById(R.id.tv_annual_rate);
        TextView rateUnit = view.findViewById(R.id.tv_annual_rate_unit);

        name.setText(product.name);
        hint.setText(kv.key);
        rate.setText(kv.value);
        rateUnit.setText(kv.extra);
    }

}
