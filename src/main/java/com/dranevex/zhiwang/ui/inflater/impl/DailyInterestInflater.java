/*
 * Adds a daily interest row to a portfolio asset view, but only when the asset's detail tips
 * contain a "daily_yield" entry. The row's label is that entry's key, or a string resource when
 * the key is empty. Tapping the row opens FundDailyInterestActivity for the asset and tracks a
 * label that depends on the channel.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.fund.FundDailyInterestActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class DailyInterestInflater extends PortfolioAssetInflater {

    @Override
    protected View createView(Context context, ViewGroup parent, final AssetItemRecord data) {
        ItemView itemView = new ItemView(context);
        // Fills the width, wraps the height and sits margin_10 below the previous view.
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        itemView.setLayoutParams(mlp);
        return itemView;
    }

    @Override
    protected void updateView(final AssetItemRecord data) {
        ItemView itemView = (ItemView) getItemView();
        // Repeats the lookup from shouldShow and uses the result without a null check, so it
        // expects data for which shouldShow returned true.
        final KeyValue keyValue = KeyValueUtil.findById(data.asset_detail_tips, "daily_yield");
        itemView.setVisibility(View.VISIBLE);
        itemView.setDividerVisible(false);
        // TextUtils.isEmpty also treats a null key as empty, so the label then falls back to the
        // daily_interest_detail string.
        itemView.setItemData(TextUtils.isEmpty(keyValue.key) ? itemView.getContext().getString(R.string.daily_interest_detail) : keyValue.key, null, null, v -> {
            Intent intent = new Intent(itemView.getContext(), FundDailyInterestActivity.class);
            // The asset id and title travel to the activity as intent extras.
            intent.putExtra("asset_id", data.asset_id);
            intent.putExtra("asset_title", data.asset_title);
            itemView.getContext().startActivity(intent);
            // Calling equalsIgnoreCase on the constant means a null channel falls through to the
            // else branch.
            if("portfolio_education".equalsIgnoreCase(data.channel)){
                TrackingUtil.trackClick(itemView.getContext(), itemView.getContext().getString(R.string.daily_interest_detail));
            }else{
                TrackingUtil.trackClick(itemView.getContext(), itemView.getContext().getString(R.string.label_show_daily_interest));
            }
        });
    }

    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        // The checks short-circuit in order, so a null record or null tips never reaches the
        // lookup.
        return data != null && data.asset_detail_tips != null &&
            (KeyValueUtil.findById(data.asset_detail_tips, "daily_yield") != null);
    }
}
