/*
 * Base for portfolio asset rows: inflate records the context and parent, then builds the view only
 * when the subclass's shouldShow accepts the record. refresh re-reads the paused flag and shows,
 * updates or drops the view each time. Subclasses supply createView, updateView and shouldShow.
 * inflate must be called first, because refresh reuses the stored context and parent when it has
 * to rebuild a dropped view.
 */
package com.dranevex.zhiwang.ui.inflater;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.KeyValueUtil;

public abstract class PortfolioAssetInflater {
    private boolean paused;

    private Context context;
    private ViewGroup parent;
    private View itemView;

    public View inflate(Context context, ViewGroup parent, AssetItemRecord data) {
        this.context = context;
        this.parent = parent;

        if (shouldShow(data)) {
            itemView = createView(context, parent, data);

            if (itemView != null) {
                // Runs the same path as later updates, so the new view is filled and the paused
                // flag is set; shouldShow is evaluated a second time here.
                refresh(data);
            }
            return itemView;
        } else {
            return null;
        }
    }

    public void refresh(AssetItemRecord data) {
        updatePausedState(data);

        if (shouldShow(data)) {
            if (itemView == null) {
                itemView = createView(context, parent, data);
            }

            updateView(data);
        } else {
            // A hidden row is set to GONE and forgotten, so a later refresh that shows it again
            // builds a fresh view through createView.
            if (itemView != null) {
                itemView.setVisibility(View.GONE);
                itemView = null;
            }
        }
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * paused is true only when the tip with id portfolio_plan_status exists and its key is pause;
     * any other case, including a missing tip, clears it.
     */
    private void updatePausedState(AssetItemRecord data) {
        KeyValue status = KeyValueUtil.findById(data.asset_detail_tips, "portfolio_plan_status");
        if (status != null && TextUtils.equals("pause", status.key)) {
            this.paused = true;
        } else {
            this.paused = false;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    protected abstract View createView(Context context, ViewGroup parent, AssetItemRecord data);

    protected abstract void updateView(AssetItemRecord data);

    protected abstract boolean shouldShow(AssetItemRecord data);
}
