/*
 * Shows one redeem row on a portfolio asset page when the asset's detail tips hold an entry with
 * id "redeem", and turns a tap on it into a server check followed by navigation. createView builds
 * a bare ItemView and updateView labels it and wires the click. The click's callback passes the
 * returned JSON to handleRedeemOptions. With a single option, buildRedeemIntent opens that
 * option's redeem screen directly; with several, an entrance screen lists them. Each step reaches
 * the row through the base class's getItemView.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.house.HouseRedeemActivity;
import com.dranevex.zhiwang.activity.house.HouseRedeemEntranceActivity;
import com.dranevex.zhiwang.activity.house.InitialCapitalRedeemActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.RedeemOption;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.ui.inflater.PortfolioRedeem;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

public class HouseRedeemInflater extends PortfolioAssetInflater implements PortfolioRedeem {

    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord data) {
        ItemView itemView = new ItemView(context);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        lp.bottomMargin = Util.getDimensionPixels(R.dimen.margin_10);
        itemView.setLayoutParams(lp);
        return itemView;
    }

    @Override
    protected void updateView(AssetItemRecord data) {
        ItemView itemView = (ItemView) getItemView();
        // redeem.key is read without a null check, so this relies on the same lookup that
        // shouldShow requires to be non-null.
        final KeyValue redeem = KeyValueUtil.findById(data.asset_detail_tips, "redeem");
        itemView.setItemData(redeem.key, null, null, v -> {

            TrackingUtil.trackClick(itemView.getContext(), redeem.key);

            // After tracking, the tap asks houseRedeemValidUrl about this asset, and navigation
            // happens only in the callback that receives the JSON reply.
            ContextUtil.checkRedeemValid(itemView.getContext(), URLConfig.houseRedeemValidUrl,
                    data.asset_id,
                    redeemOptionJson -> handleRedeemOptions(redeemOptionJson, data));
        });
    }

    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        // A null record, a null or empty tips array, or no "redeem" entry each hide the row.
        return data != null && data.asset_detail_tips != null && data.asset_detail_tips.length != 0
                && KeyValueUtil.findById(data.asset_detail_tips, "redeem") != null;
    }

    private void handleRedeemOptions(JSONObject redeemOptionJsonObject, AssetItemRecord data) {
        View itemView = getItemView();
        // A null reply ends the tap with no navigation and no message.
        if (redeemOptionJsonObject == null) return;

        String redeemOptionJson = redeemOptionJsonObject.optString("options");
        RedeemOption[] optionList = GsonUtil.fromJson(redeemOptionJson, RedeemOption[].class);

        // If "options" is missing or parses to nothing, optionList is null or empty and the tap
        // does nothing.
        if (optionList == null || optionList.length == 0) return;

        Intent intent;
        // With one option its screen opens directly. With two or more, the entrance activity
        // receives the raw options string, asset id and title so the user can choose there.
        if (optionList.length == 1) {
            intent = buildRedeemIntent(optionList[0], data);
        } else {
            intent = HouseRedeemEntranceActivity.createIntent(itemView.getContext(), redeemOptionJsonObject.optString("options"),
                    data.asset_id, data.asset_title);
        }
        // buildRedeemIntent returns null for an incomplete option or an unknown type, so a single
        // such option leads nowhere.
        if (intent == null) return;
        itemView.getContext().startActivity(intent);
    }

    private Intent buildRedeemIntent(RedeemOption redeemOption, AssetItemRecord data) {
        View itemView = getItemView();
        Intent intent = null;
        // An option counts as usable only if it has a type and at least one tip.
        if (redeemOption == null || redeemOption.redeem_type == null
                || redeemOption.redeem_tips == null || redeemOption.redeem_tips.length == 0)
            return null;

        // "p2p" opens InitialCapitalRedeemActivity and "fund" opens HouseRedeemActivity. Any other
        // id leaves intent null.
        if (TextUtils.equals(redeemOption.redeem_type.id, "p2p")) {
            intent = InitialCapitalRedeemActivity.createIntent(itemView.getContext(), data.asset_id, redeemOption);
        } else if (TextUtils.equals(redeemOption.redeem_type.id, "fund")) {
            intent = HouseRedeemActivity.createIntent(itemView.getContext(), data.asset_id, redeemOption);
        }
        return intent;
    }
}
