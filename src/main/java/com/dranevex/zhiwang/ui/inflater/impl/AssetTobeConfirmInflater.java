/*
 * Shows a tappable "to be confirmed" entry only when the record has tobe_confirmed items and a
 * non-empty "tobe_confirm_asset" tip. createView only inflates the layout. updateView sets the
 * tip's key as coloured label text and installs a click handler that serializes tobe_confirmed to
 * JSON and opens AssetToBeConfirmedActivity with it. It also logs a show event each time it runs.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.fund.AssetToBeConfirmedActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class AssetTobeConfirmInflater extends PortfolioAssetInflater {
    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord item) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_entrance_asset_tobe_confirm, parent, false);

        return view;
    }

    @Override
    protected void updateView(AssetItemRecord item) {
        final View view = getItemView();
        // Non-null here because shouldShow demands this entry with a non-empty key.
        final KeyValue pair = KeyValueUtil.findById(item.asset_detail_tips, "tobe_confirm_asset");
        TextView label = (TextView) view.findViewById(R.id.tv_to_be_confirmed);
        // Runs the key through applyColorTags with the color_e81532 colour, so the tagged parts of
        // the text take that colour.
        label.setText(StringFormatUtil.applyColorTags(pair.key, Util.getColorSafe(view.getContext(), R.color.color_e81532)));
        // The listener is replaced on every update, and the JSON is built only at tap time from
        // the item captured here.
        view.setOnClickListener(v -> {
            TrackingUtil.trackClick(view.getContext(), pair.key);

            String json = GsonUtil.toJson(item.tobe_confirmed);
            Intent intent = AssetToBeConfirmedActivity.createIntent(v.getContext(), json);
            v.getContext().startActivity(intent);
        });

        // Fires on each updateView call, not once per view, so repeated refreshes log repeated
        // show events.
        TrackingUtil.onEvent(view.getContext(), "Show", StringUtil.concatNonEmpty("待确定资产白条", "-", pair.key));
    }

    @Override
    protected boolean shouldShow(AssetItemRecord item) {
        // Without pending items the entry is hidden whatever the tips contain.
        if (item == null
                || item.tobe_confirmed == null || item.tobe_confirmed.length == 0) {
            return false;
        }

        KeyValue pair = KeyValueUtil.findById(item.asset_detail_tips, "tobe_confirm_asset");
        return pair != null && !TextUtils.isEmpty(pair.key);
    }
}
