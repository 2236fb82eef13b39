/*
 * Shows a combination section for an asset record that carries a combination_tip entry. The
 * section holds a header bound to that tip and an icon list, plus a pension detail view filled
 * from the record's asset_tips. The header's shift button shows the tip's unit text in a confirm
 * dialog when that text is non-empty.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.CombinationHeader;
import com.dranevex.zhiwang.ui.buy.PensionDetailView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Arrays;

public class PortfolioCombinationInflater extends PortfolioAssetInflater {

    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord assetItemRecord) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_portfolio_pension_combination_inflater, parent, false);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        // Inflating against parent gives the root the layout params that parent generates; the
        // cast to MarginLayoutParams requires parent to produce that type so a top margin can be
        // set.
        params.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        itemView.setLayoutParams(params);
        return itemView;
    }

    @Override
    protected void updateView(AssetItemRecord record) {
        View itemView = getItemView();
        CombinationHeader combinationHeader = (CombinationHeader) itemView.findViewById(R.id.v_combination_header);
        PensionDetailView detailView = (PensionDetailView) itemView.findViewById(R.id.v_pension_detail);
        final KeyValue tip = KeyValueUtil.findById(record.asset_detail_tips, "combination_tip");
        KeyValue icons = KeyValueUtil.findById(record.asset_detail_tips, "combination_icons");
        // icons.value is a comma list with spaces stripped before splitting, so "a, b ,c" becomes
        // ["a","b","c"]; a missing or empty entry passes null.
        combinationHeader.bind(tip, icons != null && !TextUtils.isEmpty(icons.value) ? icons.value.replace(" ", "").split(",") : null);
        combinationHeader.setShiftButtonClickListener(v -> {
            // tip is the combination_tip entry that shouldShow requires; a tap with an empty unit
            // does nothing.
            if (TextUtils.isEmpty(tip.unit) == false) {
                DialogUtil.buildMessageDialogRes(itemView.getContext(), tip.unit, R.string.bt_confirm, null);
            }
        });
        detailView.setPensionDetailData(Arrays.asList(record.asset_tips));
    }

    @Override
    protected boolean shouldShow(AssetItemRecord record) {
        return record != null
                && record.asset_detail_tips != null
                && record.asset_detail_tips.length != 0
                && KeyValueUtil.findById(record.asset_detail_tips, "combination_tip") != null;
    }
}
