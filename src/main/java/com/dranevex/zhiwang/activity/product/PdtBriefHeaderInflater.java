/*
 * Renders the header summary for a product: an order-count line with bold style tags applied, and
 * an instruction text paired with a divider. createView inflates the layout, caches the three
 * child views in a ViewHolder tag and calls bindView. bindView shows or hides each part depending
 * on whether its text is empty.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 渲染头部简要说明，如：【累计有212人已成交】【产品经过了重重风控体系审核，安全可靠】...
 */
public class PdtBriefHeaderInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.product_header_brief_layout, null);
        ViewHolder holder = new ViewHolder();
        holder.orderCount = (TextView) view.findViewById(R.id.product_order_count);
        holder.brief = (TextView) view.findViewById(R.id.product_brief);
        holder.divider = view.findViewById(R.id.product_instruction_divider);
        // bindView casts this tag back, so it only works on views produced by createView.
        view.setTag(holder);

        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        if (view == null) {
            return;
        }

        if (product == null) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        final ViewHolder tag = (ViewHolder) view.getTag();

        // order_count_str is passed through applyStyleTags with the BOLD style; an empty or null
        // string hides the line.
        if (!TextUtils.isEmpty(product.order_count_str)) {
            tag.orderCount.setVisibility(View.VISIBLE);
            tag.orderCount.setText(StringFormatUtil.applyStyleTags(product.order_count_str, SpanStringBuilder.FontStyle.BOLD));
        } else {
            tag.orderCount.setVisibility(View.GONE);
        }

        // The divider follows the instruction text: both are hidden together when instruction is
        // null or empty, and both are shown together otherwise.
        if (TextUtils.isEmpty(product.instruction)) {
            tag.brief.setVisibility(View.GONE);
            tag.divider.setVisibility(View.GONE);
        } else {
            tag.brief.setVisibility(View.VISIBLE);
            tag.divider.setVisibility(View.VISIBLE);
            tag.brief.setText(product.instruction);
        }
    }

    class ViewHolder {
        TextView orderCount;
        TextView brief;
        View divider;
    }
}
