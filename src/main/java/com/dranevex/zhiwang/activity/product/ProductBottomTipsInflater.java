/*
 * Adds a fixed tip text below a product page. createView builds a TextView in code from a string
 * resource, ignores the product and always returns a view. bindView is empty because the text
 * never depends on the product.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.Util;

public class ProductBottomTipsInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        TextView textView = new TextView(context);
        textView.setText(context.getString(R.string.p2p_bottom_tips));
        // The dimension value is applied as raw pixels through COMPLEX_UNIT_PX.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getDimensionPixels(R.dimen.font_12));
        // These are LinearLayout params, so the margins and horizontal centering take effect only
        // in a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Util.getDimensionPixels(R.dimen.margin_20), 0,Util.getDimensionPixels(R.dimen.margin_25));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(params);
        return textView;
    }

    @Override
    void bindView(View view, Product product, Context context) {

    }
}
