/*
 * Fills the fund label layout for a product from its intro items. The "fund_icons" item supplies
 * up to two comma-separated labels. The "risk" item supplies a caption and a value whose colour
 * tags are rendered with the hex colour in its extra. createView inflates the layout and delegates
 * to bindView.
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
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

public class FundLabelInflater extends AbsInflater {

    @Override
    void bindView(View v, Product product, Context ctx) {
        // Without a view or product nothing is bound, so the labels keep their layout text.
        if (v == null || product == null) return;
        TextView labelValue = (TextView) v.findViewById(R.id.tv_label_value);
        TextView labelValue2 = (TextView) v.findViewById(R.id.tv_label_value2);
        TextView labelValue3 = (TextView) v.findViewById(R.id.tv_label_value3);
        TextView labelValue4 = (TextView) v.findViewById(R.id.tv_label_value4);
        KeyValue fundIcons = KeyValueUtil.findById(product.product_intro_items, "fund_icons");
        if (null != fundIcons) {
            String fundValue = StringUtil.objectToString(fundIcons.value).trim();
            // Only the whole string is trimmed. "A, B" gives "A" and " B", with the leading space
            // kept. An empty value gives one empty part, which blanks the first label.
            String[] strings = fundValue.split(",");
            if (strings != null && strings.length > 0)
                labelValue.setText(strings[0]);
            if (strings != null && strings.length > 1)
                labelValue2.setText(strings[1]);
        }
        KeyValue riskItem = KeyValueUtil.findById(product.product_intro_items, "risk");
        if (riskItem != null) {
            labelValue3.setText(StringUtil.objectToString(riskItem.key));
            // Green is the default colour; applyColorTags then applies the colour parsed from the
            // risk item's extra.
            labelValue4.setTextColor(Util.getColorSafe(ctx, R.color.i_green));
            String value = StringUtil.objectToString(riskItem.value);
            labelValue4.setText(StringFormatUtil.applyColorTags(value, Util.parseHexColor(StringUtil.objectToString(riskItem.extra))));
        }
    }

    @Override
    public View createView(Product product, Context ctx) {
        View v = null;
        if (product != null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.layout_fund_label_inflater, null);
            bindView(v, product, ctx);
        }
        return v;
    }

}
