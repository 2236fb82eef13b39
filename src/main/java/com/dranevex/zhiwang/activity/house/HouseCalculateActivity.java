/*
 * Collects four inputs (total need, amount prepared, plan time and monthly saving), sends them to
 * a calculation service and opens the resulting plan screen. onCreate sets the title, input styles
 * and click listener at once and starts a page-info request. That request's infos entries relabel
 * the screen and set the hints that calculate later falls back to for empty fields. A successful
 * calculation starts HouseInvestPlanActivity with the parsed program, the inputs, and the
 * portfolio_house_id and modify extras that callers supply through createIntent.
 */
package com.dranevex.zhiwang.activity.house;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.HouseCalculateProgram;
import com.dranevex.zhiwang.bean.HouseInputBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TextViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_house_calculate)
public class HouseCalculateActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.all_need)
    EditText totalNeedInput;

    @InjectView(R.id.all_need_unit)
    TextView totalNeedUnit;

    @InjectView(R.id.prepared)
    EditText preparedInput;

    @InjectView(R.id.prepared_unit)
    TextView preparedUnit;

    @InjectView(R.id.plan_time)
    EditText planTimeInput;

    @InjectView(R.id.plan_time_unit)
    TextView planTimeUnit;

    @InjectView(R.id.month_save)
    EditText monthSaveInput;

    @InjectView(R.id.month_save_unit)
    TextView monthSaveUnit;

    @InjectView(R.id.btn)
    Button calculateButton;

    /**
     * Page-info entries looked up by id in applyKeyValues; stays null until the page-info request
     * succeeds.
     */
    private KeyValue[] keyValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only starts the request, so its response arrives after initTitle and initViews have
        // already run.
        loadPageInfo();
        initTitle();
        initViews();
    }

    /**
     * Callers supply portfolio_house_id and modify through this intent. Without them, reads fall
     * back to 0 and false.
     */
    public static Intent createIntent(Context context, long portfolioHouseId, boolean modify) {
        Intent data = new Intent(context, HouseCalculateActivity.class);
        data.putExtra("portfolio_house_id", portfolioHouseId);
        data.putExtra("modify", modify);
        return data;
    }

    private void loadPageInfo() {
        // The request is sent with null params.
        CommonHttper.requestWithParams(URLConfig.housePageInfoUrl, null, new ResponseListener(this, null) {
            @Override
            protected boolean interceptError(VolleyError volleyError) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject rep) {
                // On any other code, the labels and hints from the layout stay in place.
                if (rep.optInt("return_code", -1) == 0) {
                    keyValues = GsonUtil.fromJson(rep.optString("infos"), KeyValue[].class);
                    // applyKeyValues runs first so the hints are in place, then initViews binds
                    // the input styles and click listener again.
                    applyKeyValues();
                    initViews();
                }
            }
        });
    }

    private boolean isModify() {
        // A missing extra means the screen is not in modify mode.
        return getIntent().getBooleanExtra("modify", false);
    }

    private void initTitle() {
        // In modify mode the fixed modify title is set here, and applyKeyValues later leaves it
        // alone instead of applying page_title.
        if(isModify()){
            setTitle(R.string.modify_confirm_info);
        }
    }

    private void initViews() {
        setupInputStyles();
        calculateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the calculate button is registered with this listener, and the id check ignores any
        // other view.
        if (v.getId() == R.id.btn) {
            TrackingUtil.trackClick(this, calculateButton.getText().toString());
            calculate();
        }
    }

    private void calculate() {
        final HouseInputBean input = new HouseInputBean();
        // An empty field falls back to its hint text, so unfilled fields use the hints set from
        // page info, or the layout's own hints if that request has not succeeded.
        input.total_need = TextViewUtil.getTextOrDefault(totalNeedInput, totalNeedInput.getHint().toString());
        input.current_total = TextViewUtil.getTextOrDefault(preparedInput, preparedInput.getHint().toString());
        input.monthly_invest_amount = TextViewUtil.getTextOrDefault(monthSaveInput, monthSaveInput.getHint().toString());
        input.plan_time = TextViewUtil.getTextOrDefault(planTimeInput, planTimeInput.getHint().toString());

        Map<String, String> params = new HashMap<>();
        // total_need and current_total are first joined with the literal "0000" through
        // StringUtil.concatNonEmpty and then converted by DecimalUtil.toCentsString.
        // monthly_invest_amount is converted without that suffix, and plan_time is sent as
        // entered.
        params.put("total_need", DecimalUtil.toCentsString(StringUtil.concatNonEmpty(new CharSequence[]{input.total_need, "0000"})));
        params.put("current_total", DecimalUtil.toCentsString(StringUtil.concatNonEmpty(new CharSequence[]{input.current_total, "0000"})));
        params.put("monthly_invest_amount", DecimalUtil.toCentsString(input.monthly_invest_amount));
        params.put("plan_time", input.plan_time);
        // portfolio_house_id defaults to 0 when the intent lacks it, and the same default is
        // passed on to the plan screen below.
        params.put("portfolio_house_id", StringUtil.longToString(getIntent().getLongExtra("portfolio_house_id", 0)));

        CommonHttper.requestWithParams(URLConfig.houseCalculateProgramsUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected boolean interceptError(VolleyError volleyError) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                if (jsonObject.optInt("return_code", -1) == 0) {
                    // The whole response is parsed as the HouseCalculateProgram. input carries the
                    // values with hint fallbacks applied but before the "0000" suffix and
                    // conversion.
                    Intent intent = HouseInvestPlanActivity.createIntent(HouseCalculateActivity.this, GsonUtil.fromJson(jsonObject.toString(), HouseCalculateProgram.class), input, getIntent().getLongExtra("portfolio_house_id", 0), isModify());
                    startActivity(intent);
                } else {
                    // A failure with an empty return_message shows nothing.
                    String auth_warning = jsonObject.optString("return_message");
                    if (!TextUtils.isEmpty(auth_warning)){
                        DialogUtil.buildMessageDialogRes(HouseCalculateActivity.this,
                                auth_warning,
                                R.string.bt_confirm,
                                null);
                    }
                }
            }
        });
    }

    private void applyKeyValues() {
        // Every entry is optional, and a missing id leaves that part of the layout unchanged. For
        // the four input entries, key becomes the label, value the hint and extra the unit text.
        KeyValue kv = KeyValueUtil.findById(keyValues, "page_title");
        if (kv != null && !isModify()) {
            setTitle(kv.key);
        }
        kv = KeyValueUtil.findById(keyValues, "calculator_desc");
        if (kv != null) {
            TextView view = (TextView) findViewById(R.id.input_tip);
            view.setText(kv.key);
        }
        kv = KeyValueUtil.findById(keyValues, "total_need");
        if (kv != null) {
            TextView view = (TextView) findViewById(R.id.all_need_key);
            view.setText(kv.key);
            totalNeedInput.setHint(kv.value);
            totalNeedUnit.setText(kv.extra);
        }
        kv = KeyValueUtil.findById(keyValues, "current_total");
        if (kv != null) {
            TextView view = (TextView) findViewById(R.id.prepared_key);
            view.setText(kv.key);
            preparedInput.setHint(kv.value);
            preparedUnit.setText(kv.extra);
        }
        kv = KeyValueUtil.findById(keyValues, "plan_time");
        if (kv != null) {
            TextView view = (TextView) findViewById(R.id.plan_time_key);
            view.setText(kv.key);
            planTimeInput.setHint(kv.value);
            planTimeUnit.setText(kv.extra);
        }
        kv = KeyValueUtil.findById(keyValues, "monthly_invest_amount");
        if (kv != null) {
            TextView view = (TextView) findViewById(R.id.month_save_key);
            view.setText(kv.key);
            monthSaveInput.setHint(kv.value);
            monthSaveUnit.setText(kv.extra);
        }
        kv = KeyValueUtil.findById(keyValues, "button");
        if (kv != null) {
            calculateButton.setText(kv.key);
        }
    }

    /**
     * Runs on every initViews call, so after page info loads it runs a second time on the same
     * views.
     */
    private void setupInputStyles() {
        //将TextView和EditText绑定
        TextViewUtil.bindTextColorByEmptiness(this, totalNeedInput, totalNeedUnit, R.color.color_dbdbdb, R.color.color_363636);
        TextViewUtil.bindTextColorByEmptiness(this, preparedInput, preparedUnit, R.color.color_dbdbdb, R.color.color_363636);
        TextViewUtil.bindTextColorByEmptiness(this, planTimeInput, planTimeUnit, R.color.color_dbdbdb, R.color.color_363636);
        TextViewUtil.bindTextColorByEmptiness(this, monthSaveInput, monthSaveUnit, R.color.color_dbdbdb, R.color.color_363636);
        //限制可输入字符
        TextViewUtil.limitNumberInput(totalNeedInput);
        TextViewUtil.limitNumberInput(preparedInput);
        TextViewUtil.limitNumberInput(planTimeInput);
        TextViewUtil.limitNumberInput(monthSaveInput);
    }
}
