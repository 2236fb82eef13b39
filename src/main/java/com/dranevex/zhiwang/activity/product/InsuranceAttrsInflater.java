/*
 * Shows three label/value pairs from prod_intro_tips: minimum annual rate, minimum amount and risk
 * level. createView returns null when the product or its tips are missing, otherwise inflates the
 * layout with a top margin, caches the six text views in the root's tag and binds. bindView finds
 * each entry by id and writes its key as the label and its value as the text. When an entry is
 * absent, both of its views are blanked so a rebound view shows no stale values.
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

public class InsuranceAttrsInflater extends AbsInflater {

    private class ViewHolder {
        TextView minAnnualRateLabel;
        TextView minAnnualRate;
        TextView minAmountLabel;
        TextView minAmount;
        TextView riskLevelLabel;
        TextView riskLevel;
    }

    @Override
    void bindView(View root, Product product, Context context) {
        // A root without the holder tag is left untouched; product is used without a null check,
        // so callers must pass one, as createView does.
        if (root == null || root.getTag() == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) root.getTag();

        KeyValue minAnnualRate = KeyValueUtil.findById(product.prod_intro_tips, "min_annual_rate");
        if (minAnnualRate != null) {
            holder.minAnnualRateLabel.setText(minAnnualRate.key);
            holder.minAnnualRate.setText(minAnnualRate.value);
        }
        else {
            holder.minAnnualRateLabel.setText("");
            holder.minAnnualRate.setText("");
        }

        KeyValue minAmount = KeyValueUtil.findById(product.prod_intro_tips, "min_amount");
        if (minAmount != null) {
            holder.minAmountLabel.setText(minAmount.key);
            holder.minAmount.setText(minAmount.value);
        }
        else {
            holder.minAmountLabel.setText("");
            holder.minAmount.setText("");
        }

        KeyValue riskLevel = KeyValueUtil.findById(product.prod_intro_tips, "risk_level");
        if (riskLevel != null) {
            holder.riskLevelLabel.setText(riskLevel.key);
            holder.riskLevel.setText(riskLevel.value);
        }
        else {
            holder.riskLevelLabel.setText("");
            holder.riskLevel.setText("");
        }
    }

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.prod_intro_tips == null) {
            return null;
        }

        // Inflated with no parent, so the root's params come only from the next line.
        View view = LayoutInflater.from(context).inflate(R.layout.insurance_attrs_layout, null);
        view.setLayoutParams(createTopMarginParams(context));

        ViewHolder holder = new ViewHolder();

        holder.minAnnualRateLabel = (TextView) view.findViewById(R.id.insurance_brief_min_annual_rate_label);
        holder.minAnnualRate = (TextView) view.findViewById(R.id.insurance_brief_min_annual_rate);

        holder.minAmountLabel = (TextView) view.findViewById(R.id.insurance_brief_min_amount_label);
        holder.minAmount = (TextView) view.findViewById(R.id.insurance_brief_min_amount);

        holder.riskLevelLabel = (TextView) view.findViewById(R.id.insurance_brief_risk_level_label);
        holder.riskLevel = (TextView) view.findViewById(R.id.insurance_brief_risk_level);

        // The holder must be tagged before bindView, which returns early on a null tag.
        view.setTag(holder);
        bindView(view, product, context);

        return view;
    }

}
