/*
 * Renders a two-slot information strip from the product's intro items with id "plan_info".
 * createView filters the items, stores them as the view tag and then calls bindView. bindView
 * reads only that tag, filling the left slot from the first item and the right slot from the
 * second; further items are ignored.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

/**
 * 产品信息条
 */
public class PensionPlanInfoInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        // An empty array, like null, yields no view.
        if (product == null || product.product_intro_items == null||product.product_intro_items.length == 0) {
            return null;
        }
        List<KeyValue> filterList = KeyValueUtil.filterById(product.product_intro_items, "plan_info");
        if (filterList == null||filterList.isEmpty()) {
            return null;
        }

        // The tag must be set before bindView, which reads the list from the tag rather than from
        // product.
        View view = LayoutInflater.from(context).inflate(R.layout.view_pension_plan_info_inflater, null);
        view.setTag(filterList);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        LinearLayout llLeftInfo = view.findViewById(R.id.linear_info_left);
        LinearLayout llRightInfo = view.findViewById(R.id.linear_info_right);

        TextView tvLeftInfoHint = view.findViewById(R.id.tv_info_left_hint);
        TextView tvLeftInfoContent = view.findViewById(R.id.tv_info_left_content);
        TextView tvRightInfoHint = view.findViewById(R.id.tv_info_right_hint);
        TextView tvRightInfoContent = view.findViewById(R.id.tv_info_right_content);

        // Both slots start INVISIBLE rather than GONE so each keeps its space. With only one item,
        // the left slot shows and the right stays an empty gap.
        llLeftInfo.setVisibility(View.INVISIBLE);
        llRightInfo.setVisibility(View.INVISIBLE);

        List<KeyValue> tag = (List<KeyValue>) view.getTag();

        if (tag.size() > 0) {
            llLeftInfo.setVisibility(View.VISIBLE);
            KeyValue keyValue = tag.get(0);
            tvLeftInfoHint.setText(keyValue.key);
            // A non-empty extra is joined to the value with StringUtil.concatNonEmpty and shown in
            // red; otherwise the value alone is shown in color_363636. Both branches set the
            // color, so a rebound view never keeps the previous color.
            if (!TextUtils.isEmpty(keyValue.extra)) {
                tvLeftInfoContent.setText(StringUtil.concatNonEmpty(new CharSequence[]{keyValue.value, keyValue.extra}));
                tvLeftInfoContent.setTextColor(Util.getColorSafe(context, R.color.g_red));
            }else {
                tvLeftInfoContent.setText(keyValue.value);
                tvLeftInfoContent.setTextColor(Util.getColorSafe(context,R.color.color_363636));
            }
        }

        // Same rule as the left slot, applied to the second item.
        if (tag.size() > 1) {
            llRightInfo.setVisibility(View.VISIBLE);
            KeyValue keyValue = tag.get(1);
            tvRightInfoHint.setText(keyValue.key);
            if (!TextUtils.isEmpty(keyValue.extra)) {
                tvRightInfoContent.setText(StringUtil.concatNonEmpty(new CharSequence[]{keyValue.value, keyValue.extra}));
                tvRightInfoContent.setTextColor(Util.getColorSafe(context, R.color.g_red));
            }else {
                tvRightInfoContent.setText(keyValue.value);
                tvRightInfoContent.setTextColor(Util.getColorSafe(context,R.color.color_363636));
            }
        }
    }
}
