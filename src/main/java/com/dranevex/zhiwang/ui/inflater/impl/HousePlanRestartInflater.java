/*
 * Supplies the restart action for a house plan: createRestartTask returns a Runnable that opens
 * the house plan detail for the record's portfolio_house_id when it runs.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;

import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.util.ContextUtil;

public class HousePlanRestartInflater extends PortfolioPlanRestartInflater {

    @Override
    public Runnable createRestartTask(final Context context, final AssetItemRecord itemData) {
        return () -> ContextUtil.openHousePlanDetail(context, itemData.portfolio_house_id);
    }

}
