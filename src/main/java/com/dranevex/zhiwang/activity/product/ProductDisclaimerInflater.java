/*
 * Builds an optional disclaimer block for a product, returning null when context or product is
 * null or when both the disclaimer text and the icon URL are empty. Otherwise it inflates the
 * disclaimer layout and shows the icon and the text each only when present, so a block with text
 * alone hides the icon.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.Util;

public class ProductDisclaimerInflater implements DataViewInflater<Product> {

    @Override
    public View inflateView(Context context, ViewGroup parent, Product product) {
        View itemView = null;
        if (context != null && product != null
                && (!TextUtils.isEmpty(product.disclaimer) || !TextUtils.isEmpty(product.disclaimer_icon_url))) {
            // Inflated with no parent, so the caller must add the returned view itself.
            itemView = LayoutInflater.from(context).inflate(R.layout.layout_product_disclaimer, null);

            ImageView disclaimerIcon = (ImageView) itemView.findViewById(R.id.img_disclaimer_icon);
            TextView disclaimerContent = (TextView) itemView.findViewById(R.id.tv_disclaimer_content);

            // Hidden with GONE rather than left empty, so a missing icon takes no room next to the
            // text.
            if (!TextUtils.isEmpty(product.disclaimer_icon_url)) {
                disclaimerIcon.setVisibility(View.VISIBLE);
                Util.loadImage(disclaimerIcon, product.disclaimer_icon_url);
            } else {
                disclaimerIcon.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(product.disclaimer)) {
                disclaimerContent.setVisibility(View.VISIBLE);
                disclaimerContent.setText(product.disclaimer);
            } else {
                disclaimerContent.setVisibility(View.GONE);
            }

        }
        return itemView;
    }


}
