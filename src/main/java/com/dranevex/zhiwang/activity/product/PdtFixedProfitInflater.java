/*
 * Inflates the fixed-profit product layout, reusing the parent's inflation and binding, so only
 * the layout resource differs.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;

public class PdtFixedProfitInflater extends PdtFloatProfitInflater {

    @Override
    public View createView(Product product, Context context) {
        return inflateWithLayout(product, context, R.layout.product_fixed_profit_view);
    }
}
