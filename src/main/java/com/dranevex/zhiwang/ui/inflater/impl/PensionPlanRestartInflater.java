/*
 * Overrides the restart action so restarting a pension plan opens that plan's detail page for the
 * asset's portfolio_pension_id.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;

import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.util.ContextUtil;

public class PensionPlanRestartInflater extends PortfolioPlanRestartInflater {
    @Override
    public Runnable createRestartTask(Context context, AssetItemRecord assetItem) {
        return () -> {
            ContextUtil.openPensionPlanDetail(context, assetItem.portfolio_pension_id);
        };
    }
}
