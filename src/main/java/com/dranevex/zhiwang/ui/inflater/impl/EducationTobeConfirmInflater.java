/*
 * Shows a strip telling the user that trades await confirmation. Its text comes from the
 * "tobe_confirm_asset" tip, with color tags rendered in grey. The strip appears only when the
 * record has pending trades and that tip has non-empty text. A tap records a fixed click label and
 * opens the education record list with the pending trades as JSON and the asset id.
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
import com.dranevex.zhiwang.activity.asset.education.EducationRecordListActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class EducationTobeConfirmInflater extends PortfolioAssetInflater {

    @Override
    protected View createView(Context context, ViewGroup viewGroup, AssetItemRecord data) {
        return LayoutInflater.from(context).inflate(R.layout.view_entrance_asset_tobe_confirm, viewGroup, false);
    }

    @Override
    protected void updateView(AssetItemRecord data) {
        View view = getItemView();
        // No null check here; updateView relies on the entry that shouldShow requires.
        KeyValue keyValue = KeyValueUtil.findById(data.asset_detail_tips, "tobe_confirm_asset");

        TextView textView = (TextView) view.findViewById(R.id.tv_to_be_confirmed);
        textView.setText(StringFormatUtil.applyColorTags(keyValue.key, Util.getColorSafe(view.getContext(), R.color.color_666666)));

        view.setOnClickListener(v -> {
            TrackingUtil.trackClick(v.getContext(), "交易确认小条");
            // The pending trades are serialized when the strip is tapped and passed to the intent
            // as one string.
            String tobeConfirm = GsonUtil.toJson(data.tobe_confirmed);
            Intent intent = EducationRecordListActivity.createConfirmIntent(view.getContext(), tobeConfirm, data.asset_id, false);
            view.getContext().startActivity(intent);
        });
    }

    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        // Both are needed: at least one pending trade, and a tip entry with a non-empty label.
        if (data == null || data.tobe_confirmed == null || data.tobe_confirmed.length == 0) {
            return false;
        }
        KeyValue value = KeyValueUtil.findById(data.asset_detail_tips, "tobe_confirm_asset");
        return !(value == null || TextUtils.isEmpty(value.key));
    }
}
