/*
 * Shows the education plan's action rows as a vertical list in a fixed order: risk level, daily
 * yield, trade records, auto invest, redeem. Only rows whose type appears in the record's detail
 * tips are kept. The PortfolioAssetInflater hooks drive it: shouldShow decides whether the group
 * appears at all, createView builds the container and unbound rows, and updateView rebuilds the
 * children and binds each row with the asset id and title.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

public class EducationItemViewGroupInflater extends PortfolioAssetInflater {

    /**
     * The order of this list is the display order; each type keeps one EducationItemView that is
     * reused across updates.
     */
    private List<EducationItemView> itemViews = new ArrayList<>();
    /**
     * Set in createView; updateView depends on it.
     */
    private LinearLayout viewGroup;

    public EducationItemViewGroupInflater() {

        EducationItemView riskLevel = new EducationItemView("risk_level");
        EducationItemView dailyYield = new EducationItemView("daily_yield");
        EducationItemView tradeRecords = new EducationItemView("trade_records");
        EducationItemView autoInvest = new EducationItemView("auto_invest");
        EducationItemView redeem = new EducationItemView("redeem");

        itemViews.add(riskLevel);
        itemViews.add(dailyYield);
        itemViews.add(tradeRecords);
        itemViews.add(autoInvest);
        itemViews.add(redeem);

    }

    @Override
    protected View createView(Context context, ViewGroup viewGroup, AssetItemRecord data) {
        this.viewGroup = new LinearLayout(context);
        // Starts from the parent's own layout params and adds a bottom margin below the group.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewGroup.getLayoutParams());
        params.bottomMargin = Util.getDimensionPixels(R.dimen.margin_10);
        this.viewGroup.setLayoutParams(params);
        this.viewGroup.setOrientation(LinearLayout.VERTICAL);
        for (EducationItemView view : itemViews
                ) {
            // Rows are only created here; their text and click handlers are bound in updateView.
            if (view.hasItemData(data.asset_detail_tips)) {
                View itemView = view.createView(context);
                this.viewGroup.addView(itemView);
            }
        }
        return this.viewGroup;
    }

    @Override
    protected void updateView(AssetItemRecord data) {
        // Clearing first lets a row whose type vanished from the new data drop out, and lets kept
        // rows be re-added without already having a parent.
        viewGroup.removeAllViews();
        for (EducationItemView view : itemViews
                ) {
            if (view.hasItemData(data.asset_detail_tips)) {
                View itemView = view.getItemView();
                // A type absent when createView ran but present now has no row yet, so one is
                // created here.
                if (itemView == null) {
                    itemView = view.createView(viewGroup.getContext());
                }
                viewGroup.addView(itemView);
                view.bindData(data.asset_detail_tips, data.asset_id, data.asset_title);
            }
        }
    }

    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        // Missing or empty tips hide the group; otherwise it shows when at least one of the five
        // types is present.
        if (data == null || data.asset_detail_tips == null || data.asset_detail_tips.length <= 0) {
            return false;
        }

        for (EducationItemView view : itemViews
                ) {
            if (view.hasItemData(data.asset_detail_tips)) {
                return true;
            }
        }
        return false;
    }
}
