/*
 * Shows two key/value pairs in one KeyValuePairView: the newest yield, and the position revenue
 * with gain_balance as a fallback, each coloured by the trend of its value. It then sets the
 * background and text colours according to isPaused(). shouldShow only needs a non-empty
 * asset_detail_tips, so either pair may be null when handed to setKeyValuePair.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.KeyValuePairView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

public class AssetViewInflater extends PortfolioAssetInflater {
    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord item) {
        // Built in code rather than inflated from a layout, so it needs its own full-width,
        // wrap-height layout params.
        KeyValuePairView view = new KeyValuePairView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    protected void updateView(AssetItemRecord item) {
        KeyValuePairView view = (KeyValuePairView) getItemView();
        KeyValue newestYield = KeyValueUtil.findById(item.asset_detail_tips, "newest_yield");
        KeyValue posYield = KeyValueUtil.findById(item.asset_detail_tips, "positions_revenue");
        // 没有 positions_revenue 时改用 gain_balance
        if (posYield == null) {
            posYield = KeyValueUtil.findById(item.asset_detail_tips, "gain_balance");
        }

        // A fresh default style is made on each update, so a trend colour from an earlier record
        // can't carry over when a pair is now missing.
        KeyValuePairView.KeyValueTextStyle style = view.createDefaultStyle(view.getContext());
        style.showDivider = false;

        if (newestYield != null) {
            // reservedInt carries the first pair's trend colour and reservedIntTwo the second's;
            // each is set only when its pair exists.
            style.reservedInt = Util.getTrendColor(view.getContext(), newestYield.value);
        }
        if (posYield != null) {
            style.reservedIntTwo = Util.getTrendColor(view.getContext(), posYield.value);
        }

        view.setKeyValuePair(newestYield, posYield, style);
        // Runs after setKeyValuePair, so the colours it sets on the child text views are applied
        // last.
        updateColors(view.getContext(), view);
    }

    @Override
    protected boolean shouldShow(AssetItemRecord item) {
        return item != null
                && item.asset_detail_tips != null && item.asset_detail_tips.length != 0;
    }

    private void updateColors(Context context, View view) {
        // Each branch sets both the background and the text colour, so a change in the paused
        // state is fully applied on the next update.
        if (isPaused()) {
            ViewCompat.setBackground(view, Util.getDrawableCompat(view.getContext(), R.drawable.bg_asset_view));

            // 文本色改为灰色
            Util.setChildTextColors((ViewGroup) view, Util.getColorSafe(context, R.color.color_666666));
        } else {
            // 背景为红色
            ViewCompat.setBackground(view, Util.getDrawableCompat(view.getContext(), R.color.color_fa394d));

            // 文本为白色
            Util.setChildTextColors((ViewGroup) view, Util.getColorSafe(context, R.color.white));
        }
    }
}
