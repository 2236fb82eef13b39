/*
 * Adds a "redeem" row to a pension asset's detail view. The row is shown only when the asset's
 * detail tips include a "redeem" entry, and its label is that entry's key. A tap is recorded as a
 * tracking event, then checked against the redeem-management URL; on success the returned JSON is
 * parsed into a PensionRedeemManagementBean and passed to PensionRedeemManageActivity with the
 * asset and pension ids.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.asset.pension.PensionRedeemManageActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionRedeemManagementBean;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.ui.inflater.PortfolioRedeem;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

public class PensionRedeemInflater extends PortfolioAssetInflater implements PortfolioRedeem {
    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord assetItem) {
        ItemView item = new ItemView(context);
        // The row fills the parent's width, with a 10 margin above and below.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margin.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        margin.bottomMargin = Util.getDimensionPixels(R.dimen.margin_10);
        item.setLayoutParams(margin);
        return item;
    }

    @Override
    protected void updateView(AssetItemRecord assetItem) {
        final ItemView item = (ItemView) getItemView();
        // The redeem entry is found whenever shouldShow returned true for the same asset; only its
        // key is shown, with the other item fields left null.
        KeyValue redeem = KeyValueUtil.findById(assetItem.asset_detail_tips, "redeem");
        item.setItemData(redeem.key, null, null, v -> {
            TrackingUtil.onEvent(v.getContext(), "Click", v.getContext().getString(R.string.redeem_manage));
            // The callback receives the redeem data as a JSONObject only after the validity check
            // passes.
            ContextUtil.checkRedeemValid(item.getContext(),
                    URLConfig.redeemManagementUrl, assetItem.asset_id, (redeemData) -> {
                        openRedeemManage(redeemData, assetItem);
                    });
        });
    }

    @Override
    protected boolean shouldShow(AssetItemRecord assetItem) {
        // The checks short-circuit in order, so findById only ever gets a non-null, non-empty tips
        // array.
        return assetItem != null && assetItem.asset_detail_tips != null &&
                assetItem.asset_detail_tips.length != 0 &&
                KeyValueUtil.findById(assetItem.asset_detail_tips, "redeem") != null;
    }

    private void openRedeemManage(JSONObject redeem, AssetItemRecord assetItem) {
        View item = getItemView();
        // The JSON response is turned back into a string so Gson can map it onto
        // PensionRedeemManagementBean for the intent.
        Intent i = PensionRedeemManageActivity
                .createIntent(item.getContext(), assetItem.asset_id, assetItem.portfolio_pension_id,
                        GsonUtil.fromJson(redeem.toString(), PensionRedeemManagementBean.class));
        item.getContext().startActivity(i);
    }
}
