/*
 * Shows a single "trade records" row for a portfolio asset, and a tap on it opens
 * TradeRecordActivity. createView builds an ItemView with a top margin, updateView sets its title
 * and click handler from the record, and shouldShow rejects a null record or a null trade_records.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.ItemView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class TradeRecordInflater extends PortfolioAssetInflater {
    @Override
    protected View createView(Context context, ViewGroup parent, final AssetItemRecord data) {
        ItemView view = new ItemView(context);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // margin_10 is converted to pixels and used as spacing above the row.
        params.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    protected void updateView(final AssetItemRecord data) {
        // The cast assumes the base class returns the ItemView that createView built.
        final ItemView view = (ItemView) getItemView();
        view.setDividerVisible(false);
        // data.trade_records is dereferenced without a check, so this needs a record that passes
        // shouldShow.
        KeyValue kv = data.trade_records.tip;
        // Uses the tip's key when it is present and non-empty; otherwise, for example with a null
        // tip, it falls back to the localized trade_records string.
        String title = kv != null && !TextUtils.isEmpty(kv.key) ? kv.key : StringUtil.objectToString(R.string.trade_records);
        // Opens the record list for data.asset_id and then logs a "LoadMore" event labelled with
        // the trade_records string.
        view.setItemData(title, null, null, view1 -> {
            Intent intent = TradeRecordActivity.createIntent(view.getContext(), data.asset_id, null);
            view.getContext().startActivity(intent);
            TrackingUtil.onEvent(view.getContext(), "LoadMore", StringUtil.objectToString(R.string
                    .trade_records));
        });
    }

    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        return data != null && data.trade_records != null;
    }
}
