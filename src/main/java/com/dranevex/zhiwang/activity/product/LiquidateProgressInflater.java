/*
 * Shows the invest_people text and the invest_progress text and bar from product_intro_items. Both
 * texts pass through StringFormatUtil.applyColorTags with g_red, and the progress entry's extra is
 * parsed as the bar value. createView returns null when the items are missing or empty. bindView
 * fills each half only when its entry is found, leaving the other half as inflated.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 投资进度
 */

public class LiquidateProgressInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.lqdt_progress_layout, null);
        ViewHolder holder = new ViewHolder();
        holder.investTitle = view.findViewById(R.id.lqdt_invest_title);
        holder.investContent = view.findViewById(R.id.lqdt_invest_content);
        holder.progressTitle = view.findViewById(R.id.lqdt_prog_title);
        holder.progressContent = view.findViewById(R.id.lqdt_prog_content);
        holder.progressBar = view.findViewById(R.id.lqdt_prog_bar);

        view.setTag(holder);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Both entries are looked up independently, so either can be present without the other.
        KeyValue investkv = KeyValueUtil.findById(product.product_intro_items, "invest_people");
        if (investkv != null) {
            holder.investTitle.setText(investkv.key);
            holder.investContent.setText(StringFormatUtil.applyColorTags(investkv.value, Util.getColorSafe(context, R.color.g_red)));
        }
        KeyValue progkv = KeyValueUtil.findById(product.product_intro_items, "invest_progress");

        if (progkv != null) {
            holder.progressTitle.setText(progkv.key);
            holder.progressContent.setText(StringFormatUtil.applyColorTags(progkv.value, Util.getColorSafe(context, R.color.g_red)));
            // extra is trimmed, parsed as a double and truncated toward zero, so " 37.9 " sets the
            // bar to 37. ProgressBar itself clamps values outside its range.
            if (progkv.extra != null) {
                try {
                    holder.progressBar.setProgress((int) Double.parseDouble(progkv.extra.trim()));
                } catch (NumberFormatException ignored) {
                    // unparsable progress leaves the bar as inflated
                }
            }

        }
    }

    private class ViewHolder {
        TextView investTitle;
        TextView investContent;
        TextView progressTitle;
        TextView progressContent;
        ProgressBar progressBar;
    }
}
