/*
 * Lists a product's product_list_items as rows of title, value and unit inside one LinearLayout,
 * leaving out invest_progress. createView returns null for a missing or empty list. bindView
 * clears and rebuilds every row and colours the annual_rate row red. A row gets an explain icon
 * that opens a message dialog when interest_banner_tip_qa is non-empty and the row's unit is "1".
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 收益信息
 */

public class LiquidateProfitInflater extends AbsInflater {


    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_list_items == null || product.product_list_items.length == 0) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.lqdt_profit_layout, null);

        ViewHolder holder = new ViewHolder();
        holder.parentLayout = view.findViewById(R.id.lqdt_profit_parent);
        view.setTag(holder);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Clearing first keeps a second bind from appending duplicate rows.
        holder.parentLayout.removeAllViews();
        for (KeyValue kv : product.product_list_items) {
            // A list holding only invest_progress therefore leaves the layout empty, even though
            // createView still returned a view.
            if ("invest_progress".equals(kv.id)) {
                // 投资进度由LiquidateProgressInflater展示
                continue;
            }

            View itemView = LayoutInflater.from(context).inflate(R.layout.lqdt_profit_item_layout, null);
            TextView titleView = itemView.findViewById(R.id.lqdt_profit_item_title);
            TextView contentView = itemView.findViewById(R.id.lqdt_profit_item_content);
            TextView unitView = itemView.findViewById(R.id.lqdt_profit_item_unit);
            titleView.setText(kv.key);
            contentView.setText(kv.value);
            unitView.setText(kv.extra);
            // annual_rate is the only id drawn in g_red; every other row sets color_363636 on both
            // its value and its unit.
            if ("annual_rate".equals(kv.id)) {
                contentView.setTextColor(Util.getColorSafe(context, R.color.g_red));
                unitView.setTextColor(Util.getColorSafe(context, R.color.g_red));
            } else {
                contentView.setTextColor(Util.getColorSafe(context, R.color.color_363636));
                unitView.setTextColor(Util.getColorSafe(context, R.color.color_363636));
            }

            holder.parentLayout.addView(itemView);

            // 有说明文字时显示提示图标，点击弹出说明
            if (!TextUtils.isEmpty(product.interest_banner_tip_qa) && TextUtils.equals(kv.unit, "1")) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getDrawableCompat(context, R.drawable.ic_explain), null);
                titleView.setCompoundDrawablePadding(Util.getDimensionPixels(R.dimen.margin_5));
                // The dialog shows the tip with a single bt_confirm button and no click handler.
                titleView.setOnClickListener(v -> DialogUtil.buildMessageDialogRes(context, product.interest_banner_tip_qa, R.string.bt_confirm, null));
            }
        }
    }

    private class ViewHolder {
        LinearLayout parentLayout;
    }
}
