/*
 * Builds the house portfolio header from the intro's infos entries: a description line, a left
 * stat pair for "start_capital" and a right stat pair for "auto_invest". Each part is shown only
 * when its entry is found and is hidden otherwise, and hasContent records whether any part was
 * shown. The method returns null for a null intro or empty infos. It also returns null when infos
 * is non-empty but none of the three entries is found, so callers must handle null in both cases.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.HousePlanIntro;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;

public class HousePortfolioHeadInflater implements DataViewInflater<HousePlanIntro> {
    @Override
    public View inflateView(Context context, ViewGroup parent, HousePlanIntro mainData) {
        if (mainData == null || mainData.infos == null || mainData.infos.length == 0) {
            return null;
        }

        boolean hasContent = false;
        View view = LayoutInflater.from(context).inflate(R.layout.view_housing_portfolio_head_inflater, parent, false);
        TextView tvInvestDesc = (TextView) view.findViewById(R.id.tv_invest_desc);
        LinearLayout linearLeftContainer = (LinearLayout) view.findViewById(R.id.linear_left_container);
        TextView tvLeftContent = (TextView) view.findViewById(R.id.tv_left_content);
        TextView tvLeftHint = (TextView) view.findViewById(R.id.tv_left_hint);
        LinearLayout linearRightContainer = (LinearLayout) view.findViewById(R.id.linear_right_container);
        TextView tvRightContent = (TextView) view.findViewById(R.id.tv_right_content);
        TextView tvRightHint = (TextView) view.findViewById(R.id.tv_right_hint);

        // The description line shows the entry's key, not its value.
        KeyValue item = KeyValueUtil.findById(mainData.infos, "invest_desc");
        if (item != null) {
            hasContent = true;
            tvInvestDesc.setVisibility(View.VISIBLE);
            tvInvestDesc.setText(item.key);
        } else {
            tvInvestDesc.setVisibility(View.GONE);
        }
        item = KeyValueUtil.findById(mainData.infos, "start_capital");
        if (item != null) {
            hasContent = true;
            linearLeftContainer.setVisibility(View.VISIBLE);
            // In both stat pairs, the key becomes the small hint and the value the main content.
            tvLeftHint.setText(item.key);
            tvLeftContent.setText(item.value);
        } else {
            linearLeftContainer.setVisibility(View.GONE);
        }
        item = KeyValueUtil.findById(mainData.infos, "auto_invest");
        if (item != null) {
            hasContent = true;
            linearRightContainer.setVisibility(View.VISIBLE);
            tvRightHint.setText(item.key);
            tvRightContent.setText(item.value);
        } else {
            linearRightContainer.setVisibility(View.GONE);
        }

        // For example, infos holding only an entry under some other id leaves all three parts
        // hidden and hasContent false, so the inflated view is dropped and null is returned.
        if (hasContent) {
            return view;
        } else {
            return null;
        }
    }
}
