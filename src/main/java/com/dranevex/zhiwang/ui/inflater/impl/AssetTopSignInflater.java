/*
 * Shows a notification bar at the top of the asset page from the "notification_tip" entry: its key
 * is the bar text, and its value is a URL opened on tap. shouldShow requires that entry, so
 * updateView dereferences it without checking. createView only inflates the layout, and updateView
 * rebinds the text and the click handler.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 资产页最顶部的公告
 */
public class AssetTopSignInflater extends PortfolioAssetInflater {
    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord item) {
        return LayoutInflater.from(context).inflate(R.layout.layout_notification, parent, false);
    }

    @Override
    protected void updateView(AssetItemRecord item) {
        View view = getItemView();

        KeyValue keyValue = KeyValueUtil.findById(item.asset_detail_tips, "notification_tip");
        TextView barView = (TextView) view.findViewById(R.id.tv_notification_text);

        // keyValue is non-null only because shouldShow checked for this entry.
        barView.setText(keyValue.key);

        // Each update replaces the handler, which captures this update's entry; it tracks the text
        // currently shown and then opens the entry's value as a URL.
        view.setOnClickListener(v -> {
            TrackingUtil.trackClick(v.getContext(), barView.getText().toString());
            String url = keyValue.value;
            ContextUtil.openUrl(v.getContext(), url);
        });
    }

    @Override
    protected boolean shouldShow(AssetItemRecord item) {
        return item != null && item.asset_detail_tips != null
                && item.asset_detail_tips.length != 0
                && KeyValueUtil.findById(item.asset_detail_tips, "notification_tip") != null;
    }
}
