/*
 * Builds a product view that shows the annual rate and an optional rate tip. createView passes a
 * layout id to inflateWithLayout, which inflates it, caches the two text views in a ViewHolder
 * stored as the view's tag, and then calls bindView to fill them. bindView depends on that tag
 * already being set.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;

public class PdtFloatProfitInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        return inflateWithLayout(product, context, R.layout.product_float_profit_view);
    }

    /**
     * Returns null and inflates nothing when product is null. Any layout passed in needs
     * annual_rate and annual_rate_tip text views.
     */
    protected View inflateWithLayout(Product product, Context context, int layoutId) {
        View view = null;
        if (product != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the root's layout params from the XML are not applied
            // here.
            view = inflater.inflate(layoutId, null);

            ViewHolder holder = new ViewHolder();
            holder.annualRateView = (TextView) view.findViewById(R.id.annual_rate);
            holder.rateTipView = (TextView) view.findViewById(R.id.annual_rate_tip);

            // The tag must be set before bindView, which casts getTag() back to ViewHolder.
            view.setTag(holder);

            bindView(view, product, context);
        }
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        if (view != null) {
            // A null product hides the whole view rather than clearing its text.
            if (product == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                ViewHolder holder = (ViewHolder) view.getTag();

                holder.annualRateView.setText(product.formatAnnualRate());
                // A null or empty tip hides the tip view, so no blank line is left behind.
                if (TextUtils.isEmpty(product.annual_rate_tip)) {
                    holder.rateTipView.setVisibility(View.GONE);
                } else {
                    holder.rateTipView.setVisibility(View.VISIBLE);
                    holder.rateTipView.setText(product.annual_rate_tip);
                }
            }
        }
    }

    class ViewHolder {
        TextView annualRateView;
        TextView rateTipView;
    }
}
