/*
 * Shows pension calculation programs and lets the user recompute them, starting from a result JSON
 * and an input bean passed in the intent. Three view inflaters split the screen: the input section
 * sends new inputs through requestCalculate, the life pager reports which program is selected, and
 * the balance section and next button follow that selection. All of them share result and
 * selectedIndex. A new calculation replaces result whole, while an OnReCalculateEvent carrying a
 * monthly payback amount patches only the program at selectedIndex. The next button leads, through
 * an optional credit dialog, to the invest plan screen for the selected program.
 */
package com.dranevex.zhiwang.activity.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionCalculateResult;
import com.dranevex.zhiwang.bean.PensionInputBean;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.dialog.PensionCreditDialog;
import com.dranevex.zhiwang.event.OnReCalculateEvent;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.inflater.impl.CalculateBalanceInflater;
import com.dranevex.zhiwang.ui.inflater.impl.CalculateInputInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionLifePagerInflater;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 养老金  计算
 */
@Layout(R.layout.activity_pension_calculate)
public class PensionCalculateActivity extends BaseActivity {

    /**
     * Parsed from the intent, then replaced or patched by the two requests. Every program lookup
     * indexes result.programs with selectedIndex.
     */
    private PensionCalculateResult result;
    /**
     * Index into result.programs of the program shown in the balance section. It starts at 0 and
     * changes only when the life pager reports a new position.
     */
    private int selectedIndex;

    private CalculateInputInflater inputInflater;
    private CalculateBalanceInflater balanceInflater;
    private PensionLifePagerInflater lifePagerInflater;

    /**
     * The inputs behind the current result. It is updated only after a calculation succeeds, so a
     * payback recalculation uses the last accepted inputs, not a failed attempt.
     */
    private PensionInputBean inputBean;

    @InjectView(R.id.btn_next_step)
    Button nextButton;

    /**
     * The calculation result travels as a JSON string. portfolioId and isModify are read back by
     * buildParams and openInvestPlan.
     */
    public static Intent newIntent(Context context, String resultJson, PensionInputBean inputBean,
                                   long portfolioId, boolean isModify) {
        Intent intent = new Intent(context, PensionCalculateActivity.class);
        intent.putExtra("pension_result_data", resultJson);
        intent.putExtra("pension_input", inputBean);
        intent.putExtra("portfolio_pension_id", portfolioId);
        intent.putExtra("modify", isModify);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be parsed before the inflaters are made, because the input inflater receives
        // inputBean when it is constructed.
        readPensionExtras();
        initInflaters();
        bindViews();
        // Registered here and unregistered in onDestroy, so recalculation events reach this screen
        // only while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private boolean isModify() {
        // Read from the intent on every call; it is false when the extra is absent.
        return getIntent().getBooleanExtra("modify", false);
    }

    @Subscribe
    public void onEvent(OnReCalculateEvent event) {
        // The event's recalculateSource is sent as the monthly payback amount for the selected
        // program.
        recalculateWithPayback(event.recalculateSource);
    }

    private void readPensionExtras() {
        // GsonUtil parses the string passed through newIntent; bindViews checks for a null result
        // or empty programs before using it.
        result = GsonUtil.fromJson(getIntent().getStringExtra("pension_result_data"), PensionCalculateResult.class);
        inputBean = (PensionInputBean) getIntent().getSerializableExtra("pension_input");
    }

    private void initInflaters() {
        // The input section hands its bean and a callback to requestCalculate, which reports
        // success or failure back through that callback.
        inputInflater = new CalculateInputInflater(this, inputBean, (inputBean, callback) -> requestCalculate(inputBean, callback));
        balanceInflater = new CalculateBalanceInflater();
        // Selecting a pager page moves selectedIndex, then redraws the balance and the next button
        // for the new program.
        lifePagerInflater = new PensionLifePagerInflater((position) -> {
            selectedIndex = position;
            refreshBalance();
            updateNextButton();
        });
    }

    private void bindViews() {
        // Without programs, none of the three sections is bound.
        if (result == null || result.programs == null || result.programs.length == 0) {
            return;
        }
        inputInflater.bind(findViewById(R.id.calculate_input));
        // The balance section is first bound with no program. It shows one only after a selection
        // or a payback recalculation.
        balanceInflater.bindData(findViewById(R.id.calculate_balance), null);
        lifePagerInflater.bind(findViewById(R.id.view_life_pager), result.programs);
    }

    private void refreshBalance() {
        balanceInflater.bindData(findViewById(R.id.calculate_balance),
                result.programs[selectedIndex]);
    }

    private void refreshLifePager() {
        lifePagerInflater.bind(findViewById(R.id.view_life_pager), result.programs);
    }

    private void updateNextButton() {
        // The selected program's next_step_button entry drives the button: extra "1" enables it
        // and value becomes its label. Without that entry the button is left unchanged.
        KeyValue nextStepButton = KeyValueUtil.findById(
                result.programs[selectedIndex].details, "next_step_button");
        if (nextStepButton == null) {
            return;
        }
        nextButton.setEnabled(TextUtils.equals(nextStepButton.extra, "1"));
        nextButton.setText(nextStepButton.value);
        nextButton.setOnClickListener(nextStepListener);
    }

    private void openInvestPlan() {
        // Passes the inputs, the selected program, the result's investment advice, the portfolio
        // id (0 when absent) and the modify flag to the invest plan screen.
        startActivity(PensionInvestPlanActivity.createIntent(
                this, inputBean, result.programs[selectedIndex], result.investment_advice,
                getIntent().getLongExtra("portfolio_pension_id", 0L),
                isModify()));
    }

    private View.OnClickListener nextStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackingUtil.trackClick(PensionCalculateActivity.this, ((Button) v).getText().toString());
            // A credit_info entry on the selected program puts a credit dialog, showing its key
            // text, in front of the invest plan. The dialog is given openInvestPlan as its
            // callback rather than having it called here.
            final KeyValue creditInfo = KeyValueUtil.findById(result.programs[selectedIndex].details, "credit_info");
            if (creditInfo != null) {
                PensionCreditDialog dialog = new PensionCreditDialog(PensionCalculateActivity.this, PensionCalculateActivity.this::openInvestPlan);
                dialog.setInfo(creditInfo.key);
                dialog.show();
            } else {
                openInvestPlan();
            }
        }
    };

    //=============================================================================================
    //  HTTP
    //=============================================================================================

    private void requestCalculate(final PensionInputBean inputBean,
                                  final CalculateInputInflater.RequestCallback callback) {
        // Parameters come from the bean being tried, not the stored one, which changes only on
        // success.
        Map<String, String> params = buildParams(inputBean);

        CommonHttper.requestWithParams(URLConfig.pensionCalculateProgramsUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                // A missing return_code counts as -1, which is a failure.
                int result = json.optInt("return_code", -1);
                String message = json.optString("return_message");
                if (result == 0) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    PensionCalculateActivity.this.inputBean = inputBean; // 成功后记住最近一次inputBean
                    // The full response replaces result, and the pager is rebound with the new
                    // programs.
                    PensionCalculateActivity.this.result = GsonUtil.fromJson(json.toString(), PensionCalculateResult.class);
                    refreshLifePager();
                } else {
                    // A failure message is shown only when the server sent one; the callback hears
                    // of the failure either way.
                    if (!TextUtils.isEmpty(message)) {
                        DialogUtil.buildMessageDialogRes(PensionCalculateActivity.this, message, R.string.bt_confirm, null);
                    }
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // Network or HTTP errors also report failure to the input section's callback.
                if (callback != null) {
                    callback.onFailure();
                }
                return false;
            }
        });
    }

    private void recalculateWithPayback(final String payback) {
        // Starts from the stored inputs and adds the payback amount and the id of the selected
        // program.
        Map<String, String> params = buildParams(inputBean);
        params.put("month_payback_amount", payback);
        params.put("program_id", StringUtil.longToString(result.programs[selectedIndex].program_id));

        CommonHttper.requestWithParams(URLConfig.pensionProgramUpdateUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                String message = json.optString("return_message");
                int returnCode = json.optInt("return_code", -1);
                if (returnCode == 0) {
                    // Takes the entry at selectedIndex from the returned array, so the returned
                    // programs have to keep the order of result.programs. The other programs keep
                    // their earlier values.
                    PensionProgram[] programs = GsonUtil.fromJson(json.optString("programs"), PensionProgram[].class);
                    result.programs[selectedIndex] = programs[selectedIndex];// 替换当前选中的方案
                    // Balance, pager and button are all redrawn, because the replaced program
                    // feeds each of them.
                    refreshBalance();
                    refreshLifePager();
                    updateNextButton();
                } else {
                    if (!TextUtils.isEmpty(message)) {
                        DialogUtil.buildMessageDialogRes(PensionCalculateActivity.this, message, R.string.bt_confirm, null);
                    }
                }

            }

            @Override
            protected boolean interceptError(VolleyError volleyError) {
                return false;
            }
        });
    }

    /**
     * Shared by both requests. In modify mode it adds portfolio_pension_id from the intent, which
     * is 0 when the extra is absent.
     */
    private Map<String, String> buildParams(PensionInputBean inputBean) {
        Map<String, String> params = new HashMap<>();
        params.put("age", inputBean.age);
        params.put("seniority", inputBean.seniority);
        params.put("retire_age", inputBean.retireAge);
        params.put("income", inputBean.income);
        params.put("location", inputBean.location);
        if (isModify()) {
            params.put("portfolio_pension_id", StringUtil.longToString(getIntent().getLongExtra("portfolio_pension_id", 0L)));
        }
        return params;
    }
}
