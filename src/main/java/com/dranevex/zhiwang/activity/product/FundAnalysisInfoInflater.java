/*
 * Fills the fund management section with two optional rows, fund company and fund manager, each
 * looked up by id in product_intro_items. createView returns null only for a null product.
 * bindView shows a row and its divider when the entry exists and hides both otherwise. Each row
 * shows the entry key as its title and the extra as its content. A single-click handler on the
 * content tracks the title and then opens the entry value as a URL. The manager text is also
 * passed through applyColorTags with the g_red color.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 基金管理
 */
public class FundAnalysisInfoInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null) {
            return null;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.view_fund_analysis_info_inflater, null);
        bindView(root, product, context);
        return root;
    }

    @Override
    protected void bindView(View rootView, Product product, Context context) {
        // There is no null guard here, so rootView and product must be non-null.
        // product_intro_items is handed to findById as it is, even when null.
        View fundCompanyView = rootView.findViewById(R.id.view_fund_company);
        View fundManagerView = rootView.findViewById(R.id.view_fund_manager);
        View lineAboveCompany = rootView.findViewById(R.id.divider_above_company);
        View lineAboveManager = rootView.findViewById(R.id.divider_above_manager);

        KeyValue fundCompany = KeyValueUtil.findById(product.product_intro_items, "fund_company");
        KeyValue fundManager = KeyValueUtil.findById(product.product_intro_items, "fund_manager");
        // The divider and the row are switched together, so a hidden row leaves no divider line
        // behind.
        if (fundCompany != null) {
            lineAboveCompany.setVisibility(View.VISIBLE);
            fundCompanyView.setVisibility(View.VISIBLE);
            TextView textViewTitle = (TextView)fundCompanyView.findViewById(R.id.tv_title_left);
            TextView textViewContent = (TextView)fundCompanyView.findViewById(R.id.tv_title_right);

            textViewTitle.setText(fundCompany.key);
            textViewContent.setText(fundCompany.extra);
            textViewContent.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The title is read from the view at click time, so tracking uses whatever
                    // text the title shows then.
                    TrackingUtil.trackClick(context, textViewTitle.getText().toString());
                    ContextUtil.openUrl(context, fundCompany.value);
                }
            });
        } else {
            fundCompanyView.setVisibility(View.GONE);
            lineAboveCompany.setVisibility(View.GONE);
        }

        if (fundManager != null) {
            lineAboveManager.setVisibility(View.VISIBLE);
            fundManagerView.setVisibility(View.VISIBLE);
            TextView textViewTitle = (TextView)fundManagerView.findViewById(R.id.tv_title_left);
            TextView textViewContent = (TextView)fundManagerView.findViewById(R.id.tv_title_right);

            textViewTitle.setText(fundManager.key);
            // The manager's extra goes through StringFormatUtil.applyColorTags with the g_red
            // color before it is shown; the company text is set as it is.
            textViewContent.setText(StringFormatUtil.applyColorTags(fundManager.extra, Util.getColorSafe(context, R.color.g_red)));
            textViewContent.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(context, textViewTitle.getText().toString());
                    ContextUtil.openUrl(context, fundManager.value);
                }
            });
        } else {
            fundManagerView.setVisibility(View.GONE);
            lineAboveManager.setVisibility(View.GONE);
        }
    }
}
