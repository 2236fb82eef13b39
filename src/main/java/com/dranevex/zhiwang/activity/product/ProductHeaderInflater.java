/*
 * Fills the product header with the annual rate and a "%" unit, an optional rate hint and an
 * optional bold purchase-count line. createView returns null for a null product; otherwise it
 * inflates the header layout and binds it. When the product carries interest_tip_qa text, the hint
 * gets an explain icon, and tapping it opens a message dialog with that text and a confirm button.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

public class ProductHeaderInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        if (product == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_header, null);
        bindView(view, product, context);
        return view;
    }

    /**
     * There is no null check here, so the product must be non-null; createView guarantees this for
     * its own call.
     */
    @Override
    void bindView(View convertView, Product product, final Context context) {
        TextView tvExpectedHint = (TextView) convertView.findViewById(R.id.tv_expected_interest_hint);
        TextView tvAnnualRate = (TextView) convertView.findViewById(R.id.tv_product_interest_rate);
        TextView tvInterestUnit = (TextView) convertView.findViewById(R.id.tv_product_rate_unit);
        TextView tvAlreadyBuyCount = (TextView) convertView.findViewById(R.id.tv_product_buy_count);
        tvAnnualRate.setText(product.formatAnnualRate());
        tvInterestUnit.setText("%");
        // The hint is hidden when annual_rate_tip is null or empty; otherwise it shows that text.
        if (TextUtils.isEmpty(product.annual_rate_tip)) {
            tvExpectedHint.setVisibility(View.GONE);
        } else {
            tvExpectedHint.setVisibility(View.VISIBLE);
            tvExpectedHint.setText(product.annual_rate_tip);
        }
        // The purchase-count line is shown only when order_count_str is non-empty, and it is
        // passed through bold style tags.
        if (!TextUtils.isEmpty(product.order_count_str)) {
            tvAlreadyBuyCount.setVisibility(View.VISIBLE);
            tvAlreadyBuyCount.setText(StringFormatUtil.applyStyleTags(product.order_count_str, SpanStringBuilder.FontStyle.BOLD));
        } else {
            tvAlreadyBuyCount.setVisibility(View.GONE);
        }
        // The icon and click handler depend only on interest_tip_qa, independent of whether the
        // hint above was hidden.
        if (!TextUtils.isEmpty(product.interest_tip_qa)) {
            tvExpectedHint.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    Util.getDrawableCompat(context, R.drawable.ic_explain),
                    null);
            tvExpectedHint.setCompoundDrawablePadding(Util.getDimensionPixels(R.dimen.margin_5));
            tvExpectedHint.setOnClickListener((View v) -> {
                DialogUtil.buildMessageDialogRes(context, product.interest_tip_qa, R.string.bt_confirm, null);
            });
        }
    }
}
