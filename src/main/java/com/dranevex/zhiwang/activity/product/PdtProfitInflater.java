/*
 * Renders the product's headline annual rate and an optional hint beneath it. Products whose
 * template is "channel_normal" (any case) get layout 2, and all others get layout 1. Both layouts
 * go through createViewWithLayout, which expects the same two view ids in each, caches them in a
 * ViewHolder tag and calls bindView.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;

/**
 * 渲染头部利率展示，如：【年化收益:10%】
 */
public class PdtProfitInflater extends AbsInflater {
    @Override
    /**
     * 根据产品形态进行UI轻微调整
     */
    public View createView(Product product, Context context) {
        // A null product falls into the else branch and then gets null back from
        // createViewWithLayout.
        if (product != null && "channel_normal".equalsIgnoreCase(product.template)) {
            return createViewWithLayout(product, context, R.layout.product_profit_header_layout_2);
        } else {

            return createViewWithLayout(product, context, R.layout.product_profit_header_layout_1);
        }

    }

    protected View createViewWithLayout(Product product, Context context, int layoutId) {
        if (product == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(layoutId, null);
        ViewHolder tag = new ViewHolder();
        tag.content = (TextView) view.findViewById(R.id.pdt_profit_header_content);
        tag.hint = (TextView) view.findViewById(R.id.pdt_profit_header_content_hint);
        view.setTag(tag);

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
        // The rate text comes from Product.formatAnnualRate; the hint is shown only when
        // annual_rate_tip is non-empty.
        tag.content.setText(product.formatAnnualRate());
        if (TextUtils.isEmpty(product.annual_rate_tip)) {
            tag.hint.setVisibility(View.GONE);
        } else {
            tag.hint.setVisibility(View.VISIBLE);
            tag.hint.setText(product.annual_rate_tip);
        }
    }

    class ViewHolder {
        TextView content;
        TextView hint;
    }
}
