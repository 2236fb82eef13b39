/*
 * Renders the "choose_reason" entry from a product's product_intro_items as a title and content
 * pair. It returns null, so nothing is added, when the product, its items or that entry is absent.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;

public class PdtChooseReasonInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {

        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0) {
            return null;
        }
        KeyValue keyValue = KeyValueUtil.findById(product.product_intro_items, "choose_reason");
        if (keyValue == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_pdt_choose_reason_inflater, null);
        // The matched KeyValue itself is the tag, so bindView shows the entry found here and
        // ignores the product it is passed.
        view.setTag(keyValue);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        KeyValue keyValue = (KeyValue) view.getTag();
        TextView title = (TextView) view.findViewById(R.id.tv_choose_reason_hint);
        TextView content = (TextView) view.findViewById(R.id.tv_choose_reason_content);
        title.setText(keyValue.key);
        content.setText(keyValue.value);
    }
}
