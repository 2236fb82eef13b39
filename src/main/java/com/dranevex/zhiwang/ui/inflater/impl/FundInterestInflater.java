/*
 * Shows the total amount card from the "total_amount" tip, with its label, its amount (animated)
 * and its extra text. The card's colors follow the base class's paused state and are set on every
 * update. The amount's text size depends on whether the value contains a decimal point. The card
 * appears only when that tip exists.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.AnimationUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

public class FundInterestInflater extends PortfolioAssetInflater {

    @Override
    protected View createView(Context context, ViewGroup viewGroup, AssetItemRecord data) {
        return LayoutInflater.from(context).inflate(R.layout.layout_fund_interest_info, viewGroup, false);
    }

    @Override
    protected void updateView(AssetItemRecord data) {
        View portfolioDetailCardView = getItemView();
        // Both branches set background and text colors, so calling this on each update recolors
        // the card if the paused state has changed.
        applyThemeColors(portfolioDetailCardView.getContext(), portfolioDetailCardView);
        KeyValue totalIncomeKeyValue = KeyValueUtil.findById(data.asset_detail_tips, "total_amount");
        TextView tvLastDayInterest = (TextView) portfolioDetailCardView.findViewById(R.id.tv_last_day_interest);
        TextView tvLastDayInterestValue = (TextView) portfolioDetailCardView.findViewById(R.id.tv_last_day_interest_value);
        TextView tvLastDayInterestvValueExtra = (TextView) portfolioDetailCardView.findViewById(R.id.tv_last_day_interest_extra);
        // Read without a null check; updateView relies on the entry that shouldShow requires, and
        // on a non-null value.
        tvLastDayInterest.setText(totalIncomeKeyValue.key);
        tvLastDayInterestValue.setText(totalIncomeKeyValue.value);
        // A value with a decimal point, e.g. "1234.56", gets font_45 as a float pixel size; one
        // without, e.g. "--", gets font_25 rounded to whole pixels.
        if (totalIncomeKeyValue.value.contains(".")) {
            tvLastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, portfolioDetailCardView.getContext().getResources().getDimension(R.dimen.font_45));
        } else {
            tvLastDayInterestValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, portfolioDetailCardView.getContext().getResources().getDimensionPixelSize(R.dimen.font_25));
        }
        tvLastDayInterestvValueExtra.setText(totalIncomeKeyValue.extra);
        // The value is set as plain text first and then handed to AnimationUtil with a 1000L
        // duration.
        AnimationUtil.animateAmountText(tvLastDayInterestValue, totalIncomeKeyValue.value, 1000L);
    }


    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        if (data == null || data.asset_detail_tips == null || data.asset_detail_tips.length == 0) {
            return false;
        }
        KeyValue value = KeyValueUtil.findById(data.asset_detail_tips, "total_amount");
        return value != null;
    }

    // Paused state: white card with grey text; otherwise red card with white text.
    private void applyThemeColors(Context context, View view) {

        // isPaused comes from the base class and picks one of the two color schemes.
        if (isPaused()) {
            view.setBackgroundColor(Util.getColorSafe(context, R.color.white));
            // The card's root is cast to ViewGroup here, so the inflated layout's root must be a
            // ViewGroup.
            Util.setChildTextColors((ViewGroup) view, Util.getColorSafe(context, R.color.color_666666));
        } else {
            view.setBackgroundColor(Util.getColorSafe(context, R.color.color_fa394d));
            Util.setChildTextColors((ViewGroup) view, Util.getColorSafe(context, R.color.white));
        }

    }
}
