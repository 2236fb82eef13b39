/*
 * Builds the fund strategy section: a title with a "more" link from the "strategy" entry, followed
 * by one title/description row per "detail" entry of the product's intro items. createView
 * inflates the layout, caches its views in a ViewHolder tag and binds. bindView can rebind the
 * same view because it clears the row container first.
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
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;

public class FundStrategyBrief extends AbsInflater {

    @Override
    void bindView(View container, Product product, Context context) {
        // Without intro items nothing is cleared or hidden, so the view keeps any earlier content.
        if (container == null || product == null || product.product_intro_items == null) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) container.getTag();
        viewHolder.container.removeAllViews();
        final KeyValue strategy = KeyValueUtil.findById(product.product_intro_items, "strategy");
        // With no strategy entry, both the title and the link are hidden.
        if (strategy == null) {
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.moreView.setVisibility(View.GONE);
        } else {
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.moreView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(strategy.key);
            viewHolder.moreView.setText(strategy.extra);
            viewHolder.moreView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The strategy entry's value is the URL opened by the link.
                    ContextUtil.openUrl(context, strategy.value);
                }
            });
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        for (KeyValue detail : product.product_intro_items) {
            // Matching ignores case, so "Detail" also counts; entries with any other id are
            // skipped.
            if (!"detail".equalsIgnoreCase(detail.id)) {
                continue;
            }
            View child = inflater.inflate(R.layout.item_title_multi_description,
                    viewHolder.container, false);
            TextView titleText = (TextView) child.findViewById(R.id.tv_brief_title);
            titleText.setText(detail.key);

            TextView contentText = (TextView) child.findViewById(R.id.tv_brief_content);
            contentText.setText(detail.value);
            // Only the first detail row hides its divider; with three details, rows two and three
            // each show one.
            if (viewHolder.container.getChildCount() == 0) {
                child.findViewById(R.id.tv_divider).setVisibility(View.GONE);
            }
            viewHolder.container.addView(child);
        }
    }

    @Override
    public View createView(Product product, Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_fund_strategy, null);
        view.setLayoutParams(createTopMarginParams(context));

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.container = (LinearLayout) view.findViewById(R.id.ll_brief_container);
        viewHolder.titleView = (TextView) view.findViewById(R.id.tv_brief_title);
        viewHolder.moreView = (TextView) view.findViewById(R.id.tv_brief_more);

        view.setTag(viewHolder);

        bindView(view, product, context);

        return view;
    }

    private class ViewHolder {
        public LinearLayout container;
        public TextView titleView;
        public TextView moreView;
    }
}
