/*
 * Fills the hooks of BasePortfolioPlanDetailActivity for a pension portfolio's investment plan.
 * The plan bean and portfolio id come in as intent extras, which loadDetail reads. bindViews gives
 * each layout section to a base-class helper. Stop, restart and date-change requests all identify
 * the plan by portfolio_pension_id and use pension URLs. When the date screen returns OK,
 * reloadData fetches the detail again, rebinds the views and posts OnPensionUpdateEvent.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.PortfolioAssetPlanDetailBean;
import com.dranevex.zhiwang.event.OnPensionUpdateEvent;
import com.dranevex.zhiwang.http.PensionHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(value = R.layout.activity_pension_plan_detail)
public class PensionPlanDetailActivity extends BasePortfolioPlanDetailActivity {

    /**
     * Read in loadDetail and sent as a string with every stop, restart, date-change and detail
     * request.
     */
    private long portfolioId;

    /**
     * The extra keys here must match the ones read back in loadDetail.
     */
    public static Intent createIntent(Context context, long portfolioId, PortfolioAssetPlanDetailBean portfolioAssetPlanDetailBean) {
        Intent intent = new Intent(context, PensionPlanDetailActivity.class);
        intent.putExtra("portfolio_pension_id", portfolioId);
        intent.putExtra("pension_plan_detail", portfolioAssetPlanDetailBean);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initToolbar() {

        TextView goalTitle = (TextView) findViewById(R.id.title_goal);
        // Sets the goal heading to the retirement goal text.
        goalTitle.setText(R.string.retire_goal);

    }

    @Override
    protected void loadDetail() {

        planDetail = (PortfolioAssetPlanDetailBean) getIntent().getSerializableExtra("pension_plan_detail");

        // If the extra is missing, the id stays 0.
        portfolioId = getIntent().getLongExtra("portfolio_pension_id", 0L);

    }

    @Override
    protected void bindViews() {

        // Each section is filled from planDetail by a base-class helper. This method runs again
        // after reloadData replaces planDetail.
        showWarn((TextView) findViewById(R.id.tv_notification));

        addTargets((ViewGroup) findViewById(R.id.ll_goal));

        addPlans((ViewGroup) findViewById(R.id.ll_plan));

        showPayDates((TextView) findViewById(R.id.invest_next_day));

        setupBottomActions((ViewGroup) findViewById(R.id.bottom_btn));

    }

    @Override
    protected Map<String, String> buildStopParams(String password) {

        // Same parameters as buildRestartParams: the trade password, plus the id as a
        // string under portfolio_pension_id.
        Map<String, String> param = new HashMap<String, String>();
        param.put("trade_password", password);
        param.put("portfolio_pension_id", StringUtil.longToString(portfolioId));

        return param;

    }

    @Override
    protected String getStopUrl() {

        // Paired with buildStopParams for pausing the plan.
        return URLConfig.pensionPlanPauseUrl;

    }

    @Override
    protected Map<String, String> buildRestartParams(String password) {

        Map<String, String> param = new HashMap<String, String>();
        param.put("trade_password", password);
        param.put("portfolio_pension_id", StringUtil.longToString(portfolioId));

        return param;

    }

    @Override
    protected String getRestartUrl() {

        return URLConfig.pensionPlanRestartUrl;
    }

    @Override
    protected void onDatePicked(String monthInvestDate, String nextInvestDate) {

        ModifyInvestMonthDateActivity.Params params = new ModifyInvestMonthDateActivity.Params();
        params.payDates = planDetail.pay_dates;
        params.monthInvestDate = monthInvestDate;
        params.nextInvestDate = nextInvestDate;
        params.portfolioId = portfolioId;
        // The id field name and the URL make the shared date screen send a pension request. 8070
        // is the request code that onActivityResult checks.
        params.portfolioIdName = "portfolio_pension_id";
        params.requestUrl = URLConfig.pensionPlanDateModifyUrl;
        startActivityForResult(ModifyInvestMonthDateActivity.createIntent(this, params), 8070);

    }

    @Override
    protected void onModifyClicked() {

        // Opens the pension calculator for this portfolio.
        ContextUtil.openPensionCalculate(this, portfolioId, true, false);

    }

    @Override
    protected void reloadData() {

        PensionHttper.requestPensionDetail(portfolioId, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {

            @Override
            protected void onSuccess(JSONObject response) {

                // A missing return_code reads as -1. Only an explicit 0 replaces planDetail; any
                // other code keeps the data already shown.
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    // The whole response is parsed as the bean. Then the views are rebound and an
                    // OnPensionUpdateEvent is posted on the default EventBus so that subscribers
                    // elsewhere can refresh.
                    planDetail = GsonUtil.fromJson(response.toString(),
                            PortfolioAssetPlanDetailBean.class);
                    bindViews();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new OnPensionUpdateEvent());
                }

            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8070: returning from the invest date change screen
        if (resultCode == RESULT_OK && requestCode == 8070) {
            reloadData();
        }

    }
}
