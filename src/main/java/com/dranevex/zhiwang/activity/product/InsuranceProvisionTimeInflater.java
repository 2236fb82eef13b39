/*
 * Shows the "nav_date" entry of prod_intro_tips as one line in the same layout
 * InsuranceBriefInflater uses, at the font_14 size. createView returns null when the product or
 * its tips are missing, otherwise it stores the text view in the root's tag and binds.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;

public class InsuranceProvisionTimeInflater extends AbsInflater {

    private class ViewHolder {
        TextView provision;
    }

    @Override
    void bindView(View root, Product product, Context context) {
        if (root == null || root.getTag() == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) root.getTag();

        KeyValue navDate = KeyValueUtil.findById(product.prod_intro_tips, "nav_date");
        if (navDate != null) {
            // Key and value are joined with no separator, so key "Date:" and value "X" show as
            // "Date:X".
            holder.provision.setText(navDate.key + navDate.value);
        }
        else {
            // A missing entry blanks the line instead of keeping text from an earlier bind.
            holder.provision.setText("");
        }

        // COMPLEX_UNIT_PX is used because getDimension already returns pixels.
        holder.provision.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.font_14));
    }

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.prod_intro_tips == null) {
            return null;
        }

        View view =
                LayoutInflater.from(context).inflate(R.layout.insurance_time_and_brief_layout, null);

        ViewHolder holder = new ViewHolder();
        holder.provision = (TextView) view.findViewById(R.id.insurance_provision);
        view.setTag(holder);
        bindView(view, product, context);

        return view;
    }

}
