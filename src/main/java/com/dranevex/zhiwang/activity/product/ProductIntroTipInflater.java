/*
 * Fills a two-slot tip layout from the product's prod_intro_tips. createView returns null when
 * there are no tips. bindView writes the first two entries into the two title/content pairs and
 * ignores any further entries.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.StringUtil;

public class ProductIntroTipInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.prod_intro_tips == null || product.prod_intro_tips.length == 0) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_intro_tip, null);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View convertView, Product product, Context context) {
        TextView tvTitle1 = (TextView) convertView.findViewById(R.id.tv_intro_tip_title1);
        TextView tvTitle2 = (TextView) convertView.findViewById(R.id.tv_intro_tip_title2);
        TextView tvContent1 = (TextView) convertView.findViewById(R.id.tv_intro_tip_content1);
        TextView tvContent2 = (TextView) convertView.findViewById(R.id.tv_intro_tip_content2);

        // With only one tip, the second pair keeps whatever text the layout defines.
        if (product.prod_intro_tips.length > 0) {
            KeyValue keyValue = product.prod_intro_tips[0];
            tvTitle1.setText(StringUtil.objectToString(keyValue.key));
            tvContent1.setText(StringUtil.objectToString(keyValue.value));
        }
        if (product.prod_intro_tips.length > 1) {
            KeyValue keyValue = product.prod_intro_tips[1];
            tvTitle2.setText(StringUtil.objectToString(keyValue.key));
            tvContent2.setText(StringUtil.objectToString(keyValue.value));
        }
    }

}
