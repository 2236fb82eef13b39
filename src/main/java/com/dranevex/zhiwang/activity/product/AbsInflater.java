/*
 * Abstract base for product-detail section builders. Each subclass builds its section through
 * createView from Inflatable and fills it in bindView. The base also hands out fresh full-width,
 * wrap-content LinearLayout params with the margin_10 dimension on the top, the bottom or both.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;

public abstract class AbsInflater implements Inflatable {

    /**
     * Fills an already inflated section with the product's data. It is package-private, so only
     * inflaters in this package implement or call it.
     */
    abstract void bindView(View inflatedView, Product product, Context context);

    public LinearLayout.LayoutParams createTopMarginParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        return params;
    }

    public LinearLayout.LayoutParams createBottomMarginParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        return params;
    }

    /**
     * The dimension is read once per side. Each helper returns a new params object, so a caller
     * can change it without touching views that use another one.
     */
    public LinearLayout.LayoutParams createVerticalMarginParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        return params;
    }
}
