/*
 * Shows the outcome of buying a portfolio plan from the PayResult passed under the "pay_result"
 * extra. onCreate stores it, then setupViews renders the step rows and tip through renderResult,
 * hands the same object to the base class's showAccessory and showCampPopup, and wires the record
 * button. Every later read goes through the payResult field, so each branch checks payResult,
 * portfolio_plan_result and asset_item for null before use. goToAssets and the record button both
 * key off portfolio_plan_result.asset_item.value.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 组合计划购买结果页面
 * 
 * <pre>
 * PayResult.portfolio_plan_result
 *   |- KeyValue[] steps
 *   |- KeyValue   tip
 * </pre>
 */
@Layout(R.layout.activity_portfolio_plan_result)
public class PortfolioPlanResultActivity extends BaseResultActivity {
    /**
     * Wraps the three step rows; hidden when portfolio_plan_result or its steps array is null.
     */
    @InjectView(R.id.rl_buy_result)
    private RelativeLayout buyResultLayout;
    @InjectView(R.id.tv_pension_name)
    private TextView tipTitle; // 提示的标题tip.key

    /**
     * There are only three row layouts, so at most the first three entries of steps are shown;
     * renderResult hides all three before showing those that have data.
     */
    @InjectView(R.id.linear_step1)
    private LinearLayout step1Layout;
    @InjectView(R.id.linear_step2)
    private LinearLayout step2Layout;
    @InjectView(R.id.linear_step3)
    private LinearLayout step3Layout;
    @InjectView(R.id.tv_step1_key)
    private TextView step1Key;
    @InjectView(R.id.tv_step2_key)
    private TextView step2Key;
    @InjectView(R.id.tv_step3_key)
    private TextView step3Key;
    @InjectView(R.id.tv_step1_value)
    private TextView step1Value;
    @InjectView(R.id.tv_step2_value)
    private TextView step2Value;
    @InjectView(R.id.tv_step3_value)
    private TextView step3Value;
    @InjectView(R.id.tv_step1_extra)
    private TextView step1Extra;
    @InjectView(R.id.tv_step2_extra)
    private TextView step2Extra;
    @InjectView(R.id.tv_step3_extra)
    private TextView step3Extra;

    // 提示layout
    @InjectView(R.id.linear_result_tip)
    private LinearLayout resultTipLayout;
    @InjectView(R.id.tv_result_tip)
    private TextView resultTip; // 提示的内容tip.value

    // 查看记录Button
    @InjectView(R.id.btn_goto_record)
    private Button gotoRecordButton;



    /**
     * Set once in onCreate and read by renderResult, the click listener and goToAssets; may be
     * null, which each reader checks.
     */
    private PayResult payResult; // 购买结果


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is fetched with the untyped Bundle.get and cast, so the stored object must be
        // a PayResult.
        payResult = (PayResult) getIntent().getExtras().get("pay_result");

        setupViews();
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.save_money_success);
    }

    private void setupViews()
    {
        // Rendering runs before the accessory and campaign popup calls, and all three read the
        // same payResult.
        renderResult();
        showAccessory(findViewById(android.R.id.content), payResult);
        showCampPopup(payResult); // 展示营销活动弹窗

        gotoRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an asset id there is no trade record to open, so the button falls back
                // to the asset tab and records no click event.
                if (payResult == null || payResult.portfolio_plan_result == null
                        || payResult.portfolio_plan_result.asset_item == null)
                {
                    goToAssetTab();
                    return;
                }
                TrackingUtil.trackClick(
                        PortfolioPlanResultActivity.this, gotoRecordButton.getText().toString());
                // The record is looked up by asset_item.value converted to a long through
                // StringUtil.parseLongOrZero.
                openTradeRecord(StringUtil
                        .parseLongOrZero(payResult.portfolio_plan_result.asset_item.value));
            }
        });
    }

    // 渲染购买结果
    private void renderResult() {
        // A null payResult leaves every view in its layout default state.
        if (payResult == null) {
            return;
        }

        // With no plan result there is nothing to show, so the tip title, the steps block and the
        // tip block are all hidden.
        if (payResult.portfolio_plan_result == null) {
            tipTitle.setVisibility(View.GONE);
            buyResultLayout.setVisibility(View.GONE);
            resultTipLayout.setVisibility(View.GONE);
            return;
        }

        // The steps block stays visible only when steps is non-null; an empty array keeps it
        // visible with all three rows hidden.
        buyResultLayout.setVisibility(View.VISIBLE);
        if (payResult.portfolio_plan_result.steps == null) {
            buyResultLayout.setVisibility(View.GONE);
        }
        // Example: a steps array of length 2 shows rows 1 and 2 and leaves row 3 hidden; a fourth
        // entry would be ignored.
        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.GONE);
        step3Layout.setVisibility(View.GONE);
        if (payResult.portfolio_plan_result.steps != null) {
            if (payResult.portfolio_plan_result.steps.length > 0) {
                step1Layout.setVisibility(View.VISIBLE);
                KeyValue item = payResult.portfolio_plan_result.steps[0];
                bindStep(step1Key, step1Value, step1Extra, item);
            }
            if (payResult.portfolio_plan_result.steps.length > 1) {
                step2Layout.setVisibility(View.VISIBLE);
                KeyValue item = payResult.portfolio_plan_result.steps[1];
                bindStep(step2Key, step2Value, step2Extra, item);
            }
            if (payResult.portfolio_plan_result.steps.length > 2) {
                step3Layout.setVisibility(View.VISIBLE);
                KeyValue item = payResult.portfolio_plan_result.steps[2];
                bindStep(step3Key, step3Value, step3Extra, item);
            }
        }

        // The tip title stays visible even without a tip, with its text cleared; only the tip
        // content block is hidden when tip or tip.value is empty.
        KeyValue tip = payResult.portfolio_plan_result.tip;
        tipTitle.setVisibility(View.VISIBLE);
        if (tip != null) {
            if (!TextUtils.isEmpty(tip.key)) {
                tipTitle.setText(tip.key);
            } else {
                tipTitle.setText("");
            }

            if (!TextUtils.isEmpty(tip.value)) {
                resultTipLayout.setVisibility(View.VISIBLE);
                resultTip.setText(tip.value);
            } else {
                resultTipLayout.setVisibility(View.GONE);
            }
        } else {
            tipTitle.setText("");
            resultTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one step row, showing each of key, value and extra only when it is non-empty, so a row
     * can display any subset of the three. A null item returns before touching the views, leaving
     * the row as the caller set it.
     */
    private void bindStep(TextView keyView, TextView valueView, TextView extraView, KeyValue item) {
        if (item == null) {
            return;
        }

        if (!TextUtils.isEmpty(item.key)) {
            keyView.setVisibility(View.VISIBLE);
            keyView.setText(item.key);
        } else {
            keyView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(item.value)) {
            valueView.setVisibility(View.VISIBLE);
            // The value text goes through StringFormatUtil.applyColorTags with the g_red color
            // from Util.getColorSafe, while key and extra are set as plain text.
            valueView.setText(StringFormatUtil.applyColorTags(item.value,
                    Util.getColorSafe(this, R.color.g_red)));
        }
        else {
            valueView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(item.extra)) {
            extraView.setVisibility(View.VISIBLE);
            extraView.setText(item.extra);
        }
        else {
            extraView.setVisibility(View.GONE);
        }
    }


    /**
     * Opens asset detail for asset_item.value with a null third argument, and returns without
     * action when payResult, portfolio_plan_result or asset_item is null.
     */
    @Override
    protected void goToAssets() {
        if (payResult == null || payResult.portfolio_plan_result == null
                || payResult.portfolio_plan_result.asset_item == null)
        {
            return;
        }
        ContextUtil.openAssetDetailFrom(this,
                                        payResult.portfolio_plan_result.asset_item.value,
                                        null);
    }
}
