/*
 * Shows the insurer, the seller and the historical annual rate from prod_intro_tips as label/value
 * pairs, with the rate also showing a third extra text. createView returns null when the product
 * or its tips are missing, otherwise it caches the seven text views in the root's tag and binds.
 * bindView finds each entry by id and blanks all of that entry's views when it is missing, so a
 * rebind never leaves old text. No layout params are set on the root here.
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

public class InsuranceProviderInflater extends AbsInflater {

    private class ViewHolder {
        TextView insuranceCompanyLabel;
        TextView insuranceCompany;
        TextView salesCompanyLabel;
        TextView salesCompany;
        TextView historyAnnualRateLabel;
        TextView historyAnnualRateValue;
        TextView historyAnnualRateExtra;
    }

    @Override
    void bindView(View root, Product product, Context context) {
        if (root == null) {
            return;
        }

        // A root without the holder, such as one not built by createView, is returned from
        // unchanged.
        ViewHolder holder = (ViewHolder) root.getTag();
        if (holder == null) {
            return;
        }

        // key becomes the label and value the company name.
        KeyValue insuranceCompany =
                KeyValueUtil.findById(product.prod_intro_tips, "insurance_company");
        if (insuranceCompany != null) {
            holder.insuranceCompanyLabel.setText(insuranceCompany.key);
            holder.insuranceCompany.setText(insuranceCompany.value);
        }
        else {
            holder.insuranceCompanyLabel.setText("");
            holder.insuranceCompany.setText("");
        }

        KeyValue salesCompany = KeyValueUtil.findById(product.prod_intro_tips, "sales_company");
        if (salesCompany != null) {
            holder.salesCompanyLabel.setText(salesCompany.key);
            holder.salesCompany.setText(salesCompany.value);
        }
        else {
            holder.salesCompanyLabel.setText("");
            holder.salesCompany.setText("");
        }

        // This entry alone also uses extra, shown in a third text view beside its value.
        KeyValue historyAnnualRate =
                KeyValueUtil.findById(product.prod_intro_tips, "history_annual_rate");
        if (historyAnnualRate != null) {

            holder.historyAnnualRateLabel.setText(historyAnnualRate.key);
            holder.historyAnnualRateValue.setText(historyAnnualRate.value);
            holder.historyAnnualRateExtra.setText(historyAnnualRate.extra);
        }
        else {
            holder.historyAnnualRateLabel.setText("");
            holder.historyAnnualRateValue.setText("");
            holder.historyAnnualRateExtra.setText("");
        }

    }

    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.prod_intro_tips == null) {
            return null;
        }

        View view =
                LayoutInflater.from(context).inflate(R.layout.insurance_provider_layout, null);

        ViewHolder holder = new ViewHolder();
        holder.insuranceCompanyLabel =
                (TextView) view.findViewById(R.id.insurance_provider_insurance_company_label);
        holder.insuranceCompany = (TextView) view.findViewById(R.id.insurance_provider_insurance_company);

        holder.salesCompanyLabel =
                (TextView) view.findViewById(R.id.insurance_provider_sales_company_label);
        holder.salesCompany = (TextView) view.findViewById(R.id.insurance_provider_sales_company);

        holder.historyAnnualRateLabel =
                (TextView) view.findViewById(R.id.insurance_provider_history_annual_rate_label);
        holder.historyAnnualRateValue = (TextView) view.findViewById(R.id.insurance_provider_history_annual_rate_value);
        holder.historyAnnualRateExtra = (TextView) view.findViewById(R.id.insurance_provider_history_annual_rate_extra);

        // The holder must be tagged before bindView, which returns early without it.
        view.setTag(holder);
        bindView(view, product, context);

        return view;

    }
}
