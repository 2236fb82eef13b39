/*
 * Shows the product's introduction, the entry KeyValueUtil.findById returns from
 * product_intro_items for "product_introduction", as a title and a body. createView returns null
 * when the items or that entry are missing, so callers get no view rather than an empty one.
 * bindView looks the entry up again and fills the two TextViews kept in the ViewHolder tag.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;

/**
 * 产品简介
 */

public class LiquidateBriefInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null) {
            return null;
        }

        KeyValue kv = KeyValueUtil.findById(product.product_intro_items, "product_introduction");

        if (kv == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.lqdt_pdt_brief_layout, null);
        // A bottom margin of margin_10 is added to the params the base class supplies for the top
        // margin.
        LinearLayout.LayoutParams params = createTopMarginParams(context);
        params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        view.setLayoutParams(params);

        ViewHolder holder = new ViewHolder();
        holder.titleView = view.findViewById(R.id.lqdt_pdt_brief_title);
        holder.contentView = view.findViewById(R.id.lqdt_pdt_brief_content);
        view.setTag(holder);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        ViewHolder holder = (ViewHolder) view.getTag();
        KeyValue kv = KeyValueUtil.findById(product.product_intro_items, "product_introduction");
        // If the entry is missing at rebind, both texts keep what they showed before.
        if (kv != null) {
            holder.titleView.setText(kv.key);
            holder.contentView.setText(kv.value);
        }
    }

    private class ViewHolder {
        TextView titleView;
        TextView contentView;
    }
}
