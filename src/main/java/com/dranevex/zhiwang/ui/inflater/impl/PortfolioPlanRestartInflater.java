/*
 * Abstract entry row for a record whose tips include a stimulate_restart entry. It shows that
 * entry's key, colour-tagged, and on tap records a click and runs the Runnable a subclass returns
 * from createRestartTask.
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
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public abstract class PortfolioPlanRestartInflater extends PortfolioAssetInflater {

    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord record) {
        return LayoutInflater.from(context).inflate(R.layout.view_entrance_asset_tobe_confirm, parent, false);
    }

    @Override
    protected void updateView(AssetItemRecord record) {
        View itemView = getItemView();

        // stimulate_restart is read without a null check; shouldShow returns true only when that
        // entry is present.
        final KeyValue stimulate = KeyValueUtil.findById(record.asset_detail_tips, "stimulate_restart");
        final TextView toBeConfirmed = (TextView) itemView.findViewById(R.id.tv_to_be_confirmed);
        toBeConfirmed.setText(StringFormatUtil.applyColorTags(stimulate.key, Util.getColorSafe(itemView.getContext(), R.color.color_e81532)));
        itemView.setOnClickListener(v -> {
            TrackingUtil.trackClick(v.getContext(), toBeConfirmed.getText().toString());
            // A new task is created on each tap and run at once on the calling thread, with the
            // item view's context.
            createRestartTask(itemView.getContext(), record).run();
        });
    }

    @Override
    protected boolean shouldShow(AssetItemRecord record) {
        return record != null
                && record.asset_detail_tips != null
                && record.asset_detail_tips.length != 0
                && KeyValueUtil.findById(record.asset_detail_tips, "stimulate_restart") != null;
    }

    /**
     * Subclasses supply the restart action for the given record.
     */
    public abstract Runnable createRestartTask(Context context, AssetItemRecord record);
}
