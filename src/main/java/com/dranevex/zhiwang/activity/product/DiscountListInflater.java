/*
 * Shows a product's discounts as a wrapping row of tappable labels. createView inflates the
 * container, keeps its AutoLineFeedLayout in a ViewHolder stored as the root's tag, and calls
 * bindView. bindView clears that layout and adds one TextView per discount. Tapping a label opens
 * the discount URL and logs a tracking event labelled with the product name.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductDiscount;
import com.dranevex.zhiwang.ui.AutoLineFeedLayout;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class DiscountListInflater extends AbsInflater {


    @Override
    public View createView(Product product, Context context) {
        // No discounts means no section. bindView depends on this check because it loops over
        // prod_discounts without testing for null itself.
        if (product == null || product.prod_discounts == null || product.prod_discounts.length == 0)
        {
            return null;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.product_discount_layout, null);

        ViewHolder vh = new ViewHolder();
        vh.layout = (AutoLineFeedLayout)root.findViewById(R.id.product_discount_auto_lining);
        vh.layout.setChildMarginLeft(context.getResources().getDimensionPixelOffset(R.dimen.margin_5));
        // bindView reads the holder back from this tag, so it only works on roots made by
        // createView.
        root.setTag(vh);

        bindView(root, product, context);

        return root;
    }

    @Override
    void bindView(View rootView, Product product, Context context) {
        if (rootView == null) return;

        ViewHolder vh = (ViewHolder) rootView.getTag();
        // Cleared first so that rebinding does not add the labels a second time.
        vh.layout.removeAllViews();


        for (ProductDiscount discount: product.prod_discounts)
        {
            TextView text = (TextView)LayoutInflater.from(context).inflate(R.layout.product_discount_item_layout, null);
            text.setText(discount.name);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context is cast to BaseActivity, so this section has to be built with a
                    // context of that type.
                    ContextUtil.openUrl(((BaseActivity) context), discount.url);
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.discount_desc), StringUtil.concatNonEmpty(product.name, "-产品介绍"),
                            TrackingUtil.productParams(product));
                }
            });
            vh.layout.addView(text);
        }
    }

    class ViewHolder
    {
        AutoLineFeedLayout layout;
    }
}
