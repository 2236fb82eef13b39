/*
 * Lets the user pick a new monthly invest date for a plan from dates passed in a Params extra, and
 * submits it after a trade password prompt. readParams preselects the date matching the current
 * one. bindViews fills the header, tip, hint and next-date text. Tapping the field opens a picker
 * whose choice updates the field and the next-date text. Confirming with an empty field just
 * closes; otherwise the chosen date's unit, the plan id and the password are posted to the URL
 * from Params, and success returns RESULT_OK.
 */
package com.dranevex.zhiwang.activity.asset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PortfolioAssetPlanDetailBean;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_pension_modify)
public class ModifyInvestMonthDateActivity extends BaseActivity {

    /**
     * The chosen date: its id shows in the field, its key feeds the next-date text, and its unit
     * is what gets submitted.
     */
    private KeyValue selectedPeriod;
    private Params params;

    @InjectView(R.id.extra)
    TextView extraView;

    @InjectView(R.id.content)
    TextView contentView;

    private FundAutoInvestPeriodDialog periodDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readParams();
        bindViews();
    }

    /**
     * Callers build the intent here so that Params travels under the key readParams reads.
     */
    public static Intent createIntent(Context context, Params params) {
        Intent intent = new Intent(context, ModifyInvestMonthDateActivity.class);
        intent.putExtra("modify", params);
        return intent;
    }

    private void readParams() {
        params = (Params) getIntent().getSerializableExtra("modify");
        // With no params or no dates, nothing is preselected and selectedPeriod stays null.
        if (params == null || params.payDates == null
                || params.payDates.dates == null || params.payDates.dates.length == 0) {
            return;
        }

        // For example, with date ids "5", "10", "15" and a current date of "10", the index is 1
        // and that date is preselected; an unmatched current date picks index 0.
        int index = findCurrentDateIndex();
        selectedPeriod = params.payDates.dates[index];
    }

    private void bindViews() {
        // Without params or payDates the views keep their layout defaults.
        if (params == null || params.payDates == null) return;

        ((TextView) findViewById(R.id.header)).setText(params.payDates.desc);
        ((TextView) findViewById(R.id.tip)).setText(params.payDates.tip);
        findViewById(R.id.unit).setVisibility(View.GONE);

        // The field takes no focus or cursor, so it acts only as a trigger for the picker, and the
        // current date shows as a hint, leaving the text empty until a pick.
        contentView.setFocusable(false);
        contentView.setCursorVisible(false);
        contentView.setHint(params.monthInvestDate);
        contentView.setOnClickListener(v -> {

            TrackingUtil.trackClick(ModifyInvestMonthDateActivity.this, "每月投资日期");
            // The picker is built on the first tap and reused; its listener stores the choice,
            // puts its id in the field and shows its key in red colour tags.
            if (periodDialog == null) {
                periodDialog = new FundAutoInvestPeriodDialog(ModifyInvestMonthDateActivity.this, params.payDates.dates);
                periodDialog.setOnKeyValueConfirmClickListener((FundAutoInvestPeriodDialog.OnKeyValueConfirmClickListener) value -> {
                    selectedPeriod = value;
                    contentView.setText(value.id);
                    extraView.setText(StringFormatUtil.applyColorTags(value.key, Util.getColorSafe(this, R.color.color_e81532)));
                });
            }

            // Each opening highlights the index of the date from params, not the last pick.
            periodDialog.selectIndex(findCurrentDateIndex());
            periodDialog.show();
        });

        extraView.setVisibility(View.VISIBLE);
        extraView.setText(StringFormatUtil.applyColorTags(params.nextInvestDate,
                Util.getColorSafe(this, R.color.color_e81532)));

        final Button button = (Button) findViewById(R.id.btn_ok);
        button.setOnClickListener(v -> {

            // The field text is set only by a picker choice, so an empty field means nothing was
            // chosen and the screen just closes.
            if (TextUtils.isEmpty(contentView.getText().toString())) {
                finish();
                return;
            }

            TrackingUtil.trackClick(ModifyInvestMonthDateActivity.this, button.getText().toString());
            // The prompt's callback submits the change with the entered password.
            showTradePasswordInput("修改每月投资日期", tradePassword -> submitModify(tradePassword));
        });
    }

    // Index of the current month invest date among the selectable dates, 0 if not found.
    private int findCurrentDateIndex() {
        if (params.payDates.dates == null || params.payDates.dates.length == 0) return 0;

        int index = 0;
        String monthDate = params.monthInvestDate;
        for (int i = 0; i < params.payDates.dates.length; i++) {
            if (TextUtils.equals(params.payDates.dates[i].id, monthDate)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void submitModify(String tradePassword) {
        Map<String, String> params = new HashMap<>();
        params.put("trade_password", tradePassword);
        // The parameter name for the plan id comes from Params, so the same screen can post to
        // different endpoints.
        params.put(this.params.portfolioIdName, StringUtil.longToString(this.params.portfolioId));
        params.put("date", selectedPeriod.unit);
        CommonHttper.requestWithParams(this.params.requestUrl,
                params, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {

                    @Override
                    protected void onSuccess(JSONObject object) {
                        // A missing return_code reads as -1, so only an explicit 0 counts as
                        // success; any other code shows return_message when present and keeps the
                        // screen open.
                        int errorCode = object.optInt("return_code", -1);
                        if (errorCode == 0) {
                            TopSnackbarUtil.show(ModifyInvestMonthDateActivity.this, ModifyInvestMonthDateActivity.this.getString(R.string.modify_successfully));
                            ModifyInvestMonthDateActivity.this.setResult(Activity.RESULT_OK);
                            ModifyInvestMonthDateActivity.this.finish();
                        } else {
                            String errorMsg = object.optString("return_message");
                            if (!TextUtils.isEmpty(errorMsg)) {
                                TopSnackbarUtil.show(ModifyInvestMonthDateActivity.this, errorMsg);
                            }
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    /**
     * Input for this screen; it is Serializable so it can travel as an intent extra.
     * monthInvestDate is matched against each date's id, and nextInvestDate is shown through
     * colour tags.
     */
    public static class Params implements Serializable {
        public String monthInvestDate;
        public String nextInvestDate;
        public PortfolioAssetPlanDetailBean.PayDates payDates;
        public String portfolioIdName;
        public long portfolioId;
        public String requestUrl;
    }
}
