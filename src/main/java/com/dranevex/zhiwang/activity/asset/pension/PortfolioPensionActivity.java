package com.dranevex.zhiwang.activity.asset.pension;

import android.content.Context;
import android.content.Intent;

import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.PensionPlanDetailActivity;

/**
 * The pension plan opened from a web page ("pension_product") by its id alone: the plan detail is
 * loaded from the server instead of being passed in.
 */
@Layout(value = R.layout.activity_pension_plan_detail)
public class PortfolioPensionActivity extends PensionPlanDetailActivity {

    public static Intent newIntent(Context context, long portfolioPensionId, String callbackContext) {
        Intent intent = new Intent(context, PortfolioPensionActivity.class);
        intent.putExtra("portfolio_pension_id", portfolioPensionId);
        intent.putExtra("context", callbackContext);
        return intent;
    }

    @Override
    protected void loadDetail() {
        super.loadDetail();
        if (planDetail == null) {
            reloadData();
        }
    }
}
