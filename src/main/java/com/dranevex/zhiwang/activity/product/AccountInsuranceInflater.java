/*
 * Builds one clickable row for a product's account insurance entry. createView returns null when
 * the product has no account_insurance entries. Otherwise it inflates the action-view layout at
 * button height with a selector background and calls bindView. bindView finds the entry with id
 * account_insurance, shows its key as the title and its extra as the content, and opens its value
 * as a URL on click. It hides the row when there is no such entry.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

public class AccountInsuranceInflater extends AbsInflater {

    @Override
    void bindView(View rootView, Product product, Context context) {
        if (rootView == null) return;
        // An absent or empty array hides the row, so no text from an earlier bind stays visible.
        if (product == null || product.account_insurance == null || product.account_insurance.length == 0)
        {
            rootView.setVisibility(View.GONE);
            return;
        }

        KeyValue keyValue = KeyValueUtil.findById(product.account_insurance, "account_insurance");
        // Entries can exist without one of this id; that case hides the row too.
        if (keyValue == null) { rootView.setVisibility(View.GONE); return; }

        // Set back to VISIBLE because an earlier bind may have set the row to GONE.
        rootView.setVisibility(View.VISIBLE);

        TextView tvTitle = (TextView)rootView.findViewById(R.id.tv_action_view_title);
        tvTitle.setText(keyValue.key);

        TextView tvContent = (TextView)rootView.findViewById(R.id.tv_action_view_content);
        tvContent.setTextColor(Util.getColorSafe(context, R.color.color_363636));
        tvContent.setText(keyValue.extra);

        // The listener captures this keyValue, so each rebind replaces the URL with the new
        // entry's value.
        rootView.setOnClickListener((v) ->
                ContextUtil.openUrl(context, keyValue.value)
        );
    }

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.account_insurance == null || product.account_insurance.length == 0)
        {
            return null;
        }

        // Inflated without a parent, so the layout params are set by hand here, with the height
        // taken from the bt_height dimension.
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_action_view, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Util.getDimensionPixels(R.dimen.bt_height)
        ));

        Drawable rippleDrawable = context.getResources().getDrawable(R.drawable.selector_my_list2);
        ViewCompat.setBackground(rootView, rippleDrawable);

        bindView(rootView, product, context);

        return rootView;
    }
}
