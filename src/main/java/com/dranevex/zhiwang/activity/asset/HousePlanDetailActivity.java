/*
 * Shows the detail of one house-purchase investment plan on the shared plan-detail layout, using a
 * PortfolioAssetPlanDetailBean and a house plan id from the launch intent. loadDetail copies both
 * extras into planDetail and portfolioHouseId, and bindViews fills the warning, goals, plans, pay
 * dates and bottom actions from planDetail. The pause, restart, date-change and modify hooks all
 * identify the plan by portfolioHouseId, sent as "portfolio_house_id". When the date-change screen
 * returns RESULT_OK for request code 9000, reloadData fetches the plan again, replaces planDetail,
 * rebinds the views and posts OnHouseUpdateEvent.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.house.HouseCalculateActivity;
import com.dranevex.zhiwang.bean.PortfolioAssetPlanDetailBean;
import com.dranevex.zhiwang.event.OnHouseUpdateEvent;
import com.dranevex.zhiwang.http.HouseHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@Layout(R.layout.activity_pension_plan_detail)
public class HousePlanDetailActivity extends BasePortfolioPlanDetailActivity {
    /**
     * Id of this house plan, set in loadDetail; it is 0 when the intent carries no
     * "portfolio_house_id" extra.
     */
    private long portfolioHouseId;

    public static Intent createIntent(Context context, long portfolioHouseId, PortfolioAssetPlanDetailBean planDetail) {
        Intent intent = new Intent(context, HousePlanDetailActivity.class);
        // These extra keys must match the ones read back in loadDetail.
        intent.putExtra("portfolio_house_id", portfolioHouseId);
        intent.putExtra("housing_plan_detail", planDetail);
        return intent;
    }

    @Override
    public String getPageTitle() {
        // The title shows the paused form when KeyValueUtil.findById finds a "restart" entry in
        // planDetail.actions, and the normal form otherwise, so planDetail must already be loaded
        // when this runs.
        if (KeyValueUtil.findById(planDetail.actions, "restart") != null) {
            return "买房投资计划详情(暂停)";
        } else {
            return "买房投资计划详情(正常)";
        }
    }

    @Override
    protected void initToolbar() {
        ((TextView) findViewById(R.id.title_goal)).setText(R.string.house_goal);
    }

    @Override
    protected void loadDetail() {
        // The first display uses the bean passed in the intent, so no request is made before the
        // views are bound.
        planDetail = (PortfolioAssetPlanDetailBean) getIntent().getSerializableExtra("housing_plan_detail");
        portfolioHouseId = getIntent().getLongExtra("portfolio_house_id", 0);
    }

    @Override
    protected void bindViews() {
        // reloadData calls bindViews again after it replaces planDetail, so every view here is
        // filled from the current planDetail.
        showWarn((TextView) findViewById(R.id.tv_notification));
        addTargets((ViewGroup) findViewById(R.id.ll_goal));
        addPlans((ViewGroup) findViewById(R.id.ll_plan));
        showPayDates((TextView) findViewById(R.id.invest_next_day));
        setupBottomActions((ViewGroup) findViewById(R.id.bottom_btn));

    }

    @Override
    protected Map<String, String> buildStopParams(String password) {
        // The pause request carries the trade password plus the plan id as a string.
        Map<String, String> params = new HashMap<>();
        params.put("trade_password", password);
        params.put("portfolio_house_id", StringUtil.longToString(portfolioHouseId));
        return params;
    }

    @Override
    protected String getStopUrl() {
        return URLConfig.housePlanPauseUrl;
    }

    @Override
    protected Map<String, String> buildRestartParams(String password) {
        // Same two parameters as buildStopParams; only the URL from getRestartUrl differs.
        Map<String, String> params = new HashMap<>();
        params.put("trade_password", password);
        params.put("portfolio_house_id", StringUtil.longToString(portfolioHouseId));
        return params;
    }

    @Override
    protected String getRestartUrl() {
        return URLConfig.housePlanRestartUrl;
    }

    @Override
    protected void onDatePicked(String planDate, String investDate) {
        // The shared date screen receives the id name and the house date-modify URL, so it can
        // send the change for this plan. Request code 9000 is matched again in onActivityResult.
        ModifyInvestMonthDateActivity.Params params = new ModifyInvestMonthDateActivity.Params();
        params.payDates = planDetail.pay_dates;
        params.monthInvestDate = planDate;
        params.nextInvestDate = investDate;
        params.portfolioId = portfolioHouseId;
        params.portfolioIdName = "portfolio_house_id";
        params.requestUrl = URLConfig.housePlanDateModifyUrl;
        startActivityForResult(ModifyInvestMonthDateActivity.createIntent(HousePlanDetailActivity.this, params), 9000);

    }

    @Override
    protected void onModifyClicked() {
        // Opens the house calculator for this same plan id.
        startActivity(HouseCalculateActivity.createIntent(HousePlanDetailActivity.this, portfolioHouseId, true));
    }

    @Override
    protected void reloadData() {
        // The request runs with a progress dialog made from this activity and passed to
        // ResponseListener.
        HouseHttper.requestHouseDetail(portfolioHouseId, new ResponseListener(HousePlanDetailActivity.this, DialogUtil
                .showProgressDialog(HousePlanDetailActivity.this)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                // A missing return_code reads as -1. Any non-zero code leaves planDetail and the
                // views as they were.
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    // The whole response object, not a nested field, is parsed into the bean.
                    planDetail = GsonUtil.fromJson(response.toString(), PortfolioAssetPlanDetailBean.class);
                    bindViews();
                    // The event is posted after the rebind, so other subscribers hear of the
                    // change only once the new data is in place.
                    EventBus.getDefault().post(new OnHouseUpdateEvent());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the date screen (code 9000) triggers a reload; other
        // results are ignored.
        if (resultCode == RESULT_OK && requestCode == 9000) {
            reloadData();
        }
    }
}
