/*
 * Shows a calculated house investment program as a stack of sections and runs the submit action
 * for it. onCreate reads the program from the "housing_program" extra and builds five inflaters
 * once; after that, renderInflaters rebuilds the container from whatever program is current. The
 * program is replaced when the modify screen returns (8090) or after login (2001, via
 * refreshProgram). The submit button works only when the program's infos enable it. A click first
 * checks login, then asks for the trade password in modify mode, opens an existing asset, or
 * starts the plan. Request parameters come from the values on screen plus the intent's input bean.
 */
package com.dranevex.zhiwang.activity.house;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.bean.HouseInputBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HouseBuyGoalInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HouseInvestForecastInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HouseInvestPlanSuggestInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HouseMakePlanInflater;
import com.dranevex.zhiwang.ui.inflater.impl.InitialPaymentForecastInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TextViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(value = R.layout.activity_house_invest_plan)
public class HouseInvestPlanActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.content_container)
    ViewGroup contentContainer;
    @InjectView(R.id.btn)
    Button submitButton;
    /**
     * Current program; replaced on returns from the modify screen and after login, and handed to
     * every inflater on each render.
     */
    private HouseCalculateProgram program;
    /**
     * Built once in initInflaters; their order is the order of the sections in contentContainer.
     */
    private ArrayList<DataViewInflater> inflaters = new ArrayList<DataViewInflater>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because the title, sections and button all depend on it; a null program
        // leaves title and button unchanged but is still passed to each inflater.
        readProgramFromIntent(getIntent());
        initInflaters();
        updateTitle();
        renderInflaters();
        updateSubmitButton();
    }

    public static Intent createIntent(Context context, HouseCalculateProgram program, HouseInputBean inputBean, long portfolioHouseId, boolean modify) {
        Intent intent = new Intent(context, HouseInvestPlanActivity.class);
        intent.putExtra("housing_program", program);
        intent.putExtra("input", inputBean);
        intent.putExtra("portfolio_house_id", portfolioHouseId);
        intent.putExtra("modify", modify);
        return intent;
    }

    private void readProgramFromIntent(Intent intent) {
        program = (HouseCalculateProgram) intent.getSerializableExtra("housing_program");
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is wired to this listener, and only by updateSubmitButton.
        if (v.getId() != R.id.btn) return;

        TrackingUtil.trackClick(this, submitButton.getText().toString());

        // The login screen returns through onActivityResult with 2001, which recalculates the
        // program rather than resuming the submit, so the user has to click again.
        if (!QxfApplication.isLogin()) {
            startActivityForResult(createLoginIntent(this), 2001);
            return;
        }

        onPrimaryAction();
    }

    private void showTradePasswordDialog() {
        TrackingUtil.onEvent(this, "input", "输入交易密码");
        final InputTradePasswordDialog passwordDialog =
                new InputTradePasswordDialog(this);
        passwordDialog.setTitle(R.string.input_trade_password_title);
        passwordDialog.setMessage(R.string.modify_housing_invest_plan);
        passwordDialog.setBankHintText(null);
        // The encrypted password goes into requestPlan, which sends it together with
        // portfolio_house_id only in modify mode.
        passwordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
            requestPlan(passwordDialog.getEncryptedPassword());
            passwordDialog.dismiss();
        });
        showManagedDialog(passwordDialog);
    }

    private void onPrimaryAction() {
        if (isModifyMode()) {
            showTradePasswordDialog();
            return;
        }

        // A program that already carries an asset_id parsing above zero opens that asset instead
        // of creating a new plan.
        if (StringUtil.parseLongOrZero(program.asset_id) > 0) {
            ContextUtil.openAssetDetail(this, program.asset_id);
        } else {
            submitPlan();
        }
    }

    private boolean isModifyMode() {
        // Defaults to false, so a screen started without the extra takes the new-plan path.
        return getIntent().getBooleanExtra("modify", false);
    }

    private long getPortfolioHouseId() {
        // Defaults to 0 when the extra is absent.
        return getIntent().getLongExtra("portfolio_house_id", 0);
    }

    private void updateTitle() {
        if (isModifyMode()) {
            // Modify mode takes precedence over any page_title sent by the server.
            setTitle(R.string.modify_housing_invest_plan);
        } else if (program != null && !TextUtils.isEmpty(program.page_title)) {
            setTitle(program.page_title);
        }
    }

    private void initInflaters() {
        {
            HouseBuyGoalInflater inflater = new HouseBuyGoalInflater();
            inflaters.add(inflater);
        }

        {
            HouseInvestPlanSuggestInflater inflater = new HouseInvestPlanSuggestInflater();
            inflaters.add(inflater);
        }

        {
            HouseMakePlanInflater inflater = new HouseMakePlanInflater();
            inflater.setCallback(new HouseMakePlanInflater.Callback() {

                @Override
                public void onPlanSelected(int flag) {
                    // The intent's bean is overwritten with the on-screen values, so the modify
                    // screen's hints and resent fields match what the user currently sees rather
                    // than the original input.
                    HouseInputBean inputBean = (HouseInputBean) getIntent().getSerializableExtra("input");
                    inputBean.plan_time = TextViewUtil.getDigitsText((TextView) findViewById(R.id.time_value));
                    inputBean.monthly_invest_amount = TextViewUtil.getDigitsText((TextView) findViewById(R.id.month_value));
                    inputBean.planned_first_invest_amount = TextViewUtil.getDigitsText((TextView) findViewById(R.id.initial_value));
                    // flag becomes the modify screen's type, which picks the field edited there;
                    // its result returns under 8090.
                    Intent intent = HouseInvestModifyActivity.createIntent(HouseInvestPlanActivity.this, inputBean, flag);
                    startActivityForResult(intent, 8090);
                }
            });
            inflaters.add(inflater);
        }

        {
            HouseInvestForecastInflater inflater = new HouseInvestForecastInflater();
            inflaters.add(inflater);
        }

        {
            InitialPaymentForecastInflater inflater = new InitialPaymentForecastInflater();
            inflaters.add(inflater);
        }

    }

    private void renderInflaters() {
        // Clearing first lets this run again for a new program without duplicating sections.
        contentContainer.removeAllViews();

        for (DataViewInflater inflater : inflaters) {
            View itemView = inflater.inflateView(this, contentContainer, program);
            if (itemView != null) {
                contentContainer.addView(itemView);
            }
        }
    }

    private void updateSubmitButton() {
        // Without infos, or without a "submit_button" entry, the button keeps its layout state and
        // gets no click listener.
        if (program == null || program.infos == null || program.infos.length == 0) {
            return;
        }

        KeyValue keyValue = KeyValueUtil.findById(program.infos, "submit_button");
        if (keyValue == null) {
            return;
        }

        submitButton.setText(keyValue.key);
        // The entry's key is the button label, and only the value "1" enables it and attaches the
        // listener.
        if (TextUtils.equals(keyValue.value, "1")) {
            // 可以提交投资计划
            submitButton.setEnabled(true);
            submitButton.setOnClickListener(this);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results, including the modify screen closing on an empty box, change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 8090:
                // Only the sections are rebuilt here; the title and submit button keep their
                // previous state.
                readProgramFromIntent(data);
                renderInflaters();
                break;
            case 2001:
                // After login the program is recalculated from the same on-screen values, then
                // title, sections and button are all refreshed.
                refreshProgram();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submitPlan() {
        requestPlan(null);
    }

    private void requestPlan(String tradePassword) {
        // Shared by new plans, which pass a null password, and modify mode, which passes the
        // encrypted one.
        CommonHttper.requestWithParams(URLConfig.houseProgramStartUrl,
                buildPlanParams(tradePassword), new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        int returnCode = jsonObject.optInt("return_code", -1);
                        if (returnCode == 0) {
                            // optLong gives 0 when portfolio_house_id is absent.
                            final long portfolioHouseId = jsonObject.optLong("portfolio_house_id");
                            long assetId = jsonObject.optLong("asset_id", 0);
                            final String returnMsg = jsonObject.optString("return_message");
                            // In modify mode the success screen is shown regardless of asset_id or
                            // alert.
                            if (isModifyMode()) {
                                Intent intent = ModifyPortfolioPlanSuccessActivity
                                        .createIntent(HouseInvestPlanActivity.this, "您的买房投资计划将按照新方案执行");
                                startActivity(intent);
                            } else {
                                final MsgAlert msgAlert = GsonUtil.fromJson(
                                        jsonObject.optString("alert"), MsgAlert.class);
                                // A created asset opens its detail; with no asset, an alert offers
                                // the next step, and without an alert the house plan is fetched at
                                // once. A negative asset_id also falls through to the last branch.
                                if (assetId > 0) {
                                    ContextUtil.openAssetDetail(HouseInvestPlanActivity.this, StringUtil.longToString(assetId));
                                } else if (assetId == 0 && msgAlert != null) {
                                    // The more_action_tip button fetches the plan while close_tip
                                    // only records the click; both are tracked with the return
                                    // message and the tip text.
                                    DialogUtil.buildConfirmDialog(HouseInvestPlanActivity.this,
                                            returnMsg, msgAlert.more_action_tip, msgAlert.close_tip,
                                            (dialog, which) -> {
                                                TrackingUtil.trackClick(HouseInvestPlanActivity.this,
                                                        StringUtil.concatNonEmpty(returnMsg, "-",
                                                                msgAlert.more_action_tip));
                                                fetchHousePlan(portfolioHouseId);
                                            }, (dialog, which) -> {
                                                TrackingUtil.trackClick(HouseInvestPlanActivity.this,
                                                        StringUtil.concatNonEmpty(returnMsg, "-",
                                                                msgAlert.close_tip));
                                            });
                                } else {
                                    fetchHousePlan(portfolioHouseId);
                                }
                            }
                        } else {
                            String errorMessage = jsonObject.optString(
                                    "return_message");
                            // An empty return_message shows nothing, so such a failure passes
                            // without any dialog.
                            if (!TextUtils.isEmpty(errorMessage)) {
                                DialogUtil.buildMessageDialogRes(HouseInvestPlanActivity.this, errorMessage,
                                        R.string.bt_confirm, null);
                            }
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    private Map<String, String> buildPlanParams(String tradePassword) {
        // The bean may be null, in which case total_need and current_total are left out of the
        // request.
        HouseInputBean inputBean = (HouseInputBean) getIntent().getSerializableExtra("input");

        Map<String, String> params = new HashMap<String, String>();
        if (inputBean != null) {
            params.put("total_need", DecimalUtil.toCentsString(StringUtil.concatNonEmpty(inputBean.total_need, "0000")));
            params.put("current_total", DecimalUtil.toCentsString(
                    StringUtil.concatNonEmpty(inputBean.current_total, "0000")));
        }
        // Plan values are read from views found by id in the rendered layout, so they reflect the
        // latest edit returned from the modify screen.
        params.put("monthly_invest_amount",
                DecimalUtil.toCentsString(TextViewUtil.getDigitsText((TextView) findViewById(R.id.month_value))));
        // Same "0000" joining as in the modify screen, so "50" is sent as the conversion of
        // "500000".
        params.put("planned_first_invest_amount",
                DecimalUtil.toCentsString(StringUtil.concatNonEmpty(TextViewUtil.getDigitsText((TextView)
                        findViewById(R.id.initial_value)), "0000")));
        params.put("plan_time", TextViewUtil.getDigitsText((TextView) findViewById(R.id.time_value)));

        // The password and portfolio id are added only together, and only in modify mode with a
        // non-empty password.
        if (isModifyMode() && !TextUtils.isEmpty(tradePassword)) {
            params.put("portfolio_house_id", StringUtil.longToString(getPortfolioHouseId()));
            params.put("trade_password", tradePassword);
        }

        return params;
    }

    private void refreshProgram() {
        CommonHttper.requestWithParams(URLConfig.houseCalculateProgramsUrl,
                buildPlanParams(null), new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // The response replaces the program without checking return_code.
                        program = GsonUtil.fromJson(jsonObject.toString(), HouseCalculateProgram.class);
                        updateTitle();
                        renderInflaters();
                        updateSubmitButton();
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }
}
