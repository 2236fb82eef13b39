/*
 * Shows product.instruction as one text block with its color tags rendered in g_red at the font_16
 * size. createView returns null when the instruction is null or empty, otherwise it stores the
 * text view in the root's tag and binds at once. No layout params are set on the root here.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

public class InsuranceBriefInflater extends AbsInflater {

    private class ViewHolder {
        TextView provision;
    }

    @Override
    void bindView(View root, Product product, Context context) {
        if (root == null || root.getTag() == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) root.getTag();

        holder.provision.setText(StringFormatUtil.applyColorTags(product.instruction, Util.getColorSafe(context, R.color.g_red)));//要求的颜色值
        // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so any scaling in
        // the dimension is applied once.
        holder.provision.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.font_16));
    }

    @Override
    public View createView(Product product, Context context) {
        if (product == null || TextUtils.isEmpty(product.instruction)) {
            return null;
        }

        // This layout is also used by InsuranceProvisionTimeInflater, and only its provision text
        // view is read.
        View view =
                LayoutInflater.from(context).inflate(R.layout.insurance_time_and_brief_layout, null);

        ViewHolder holder = new ViewHolder();
        holder.provision = (TextView) view.findViewById(R.id.insurance_provision);
        view.setTag(holder);
        bindView(view, product, context);

        return view;
    }

}
