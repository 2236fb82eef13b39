/*
 * Shows the result of a house-plan regular investment from the portfolio id, product name and
 * PayResult packed by createIntent. setupViews renders fund_steps through ResultStepUtil and fills
 * the asset block from the asset_info entry with id "asset". setupActions then builds up to two
 * buttons from the actions entries with ids "next_pay" and "asset_info". Each button stores its
 * KeyValue as a tag, and one shared listener dispatches on that entry's id.
 */
package com.dranevex.zhiwang.activity.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 购房计划定投结果页面
 *
 * <pre>
 * 支持两种类型的动作: --> KeyValue[]
 * next_pay: 继续定投
 * asset_info: 打开资产详情
 * </pre>
 */
@Layout(R.layout.activity_set_house_plan_result)
public class SetHousePlanResultActivity extends BaseResultActivity {
    @InjectView(R.id.ll_steps_container)
    private LinearLayout stepsContainer;
    @InjectView(R.id.btn_action1)
    private Button action1Button;
    @InjectView(R.id.btn_action2)
    private Button action2Button;

    //投资信息部分
    @InjectView(R.id.linear_asset_info)
    private LinearLayout assetInfoLayout;
    @InjectView(R.id.tv_fund_name)
    private TextView fundNameView;
    @InjectView(R.id.tv_amount)
    private TextView amountView;
    @InjectView(R.id.tv_time)
    private TextView timeView;

    /**
     * Read from the intent with a default of 0 and passed on when another purchase is started.
     */
    private long portfolioHouseId;
    private String productName;
    private PayResult payResult = null;

    public static Intent createIntent(Context context, long portfolioHouseId, String productName, PayResult payResult) {
        Intent intent = new Intent(context, SetHousePlanResultActivity.class);
        intent.putExtra("portfolio_house_id", portfolioHouseId);
        intent.putExtra("product_name", productName);
        intent.putExtra("pay_result", payResult);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        portfolioHouseId = getIntent().getLongExtra("portfolio_house_id", 0);
        productName = getIntent().getStringExtra("product_name");
        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");

        setupViews();
    }

    /**
     * Example: a productName of "A" gives "定投A交易结果"; a null or empty name falls back to the base
     * title.
     */
    @Override
    public String getPageTitle() {
        if (!TextUtils.isEmpty(productName)){
            return "定投" + productName + "交易结果";
        }

        return super.getPageTitle();
    }

    private void setupViews() {
        // With no PayResult, the steps, the asset block and the actions are all left unset, so the
        // buttons keep their layout state and get no listener.
        if (payResult == null) {
            return;
        }

        View stepsView = ResultStepUtil.buildResultView(this, payResult.fund_steps);
        if (stepsView != null) {
            stepsContainer.addView(stepsView);
        }

        // Field mapping: key goes to the fund name, value to the time, and extra to the amount.
        KeyValue assetInfoItem = KeyValueUtil.findById(payResult.asset_info, "asset");
        if (assetInfoItem != null) {
            assetInfoLayout.setVisibility(View.VISIBLE);

            fundNameView.setText(assetInfoItem.key);
            timeView.setText(assetInfoItem.value);
            amountView.setText(assetInfoItem.extra);
        } else {
            assetInfoLayout.setVisibility(View.GONE);
        }

        setupActions();
    }

    /**
     * Cases: when both are found, next_pay goes on button 1 and asset_info on button 2; with only
     * next_pay, button 2 is hidden; with only asset_info, it moves to button 1 and button 2 is
     * hidden; with neither, both are hidden. Listeners are attached in every case, because hidden
     * buttons cannot be clicked.
     */
    private void setupActions() {
        KeyValue action1Item = KeyValueUtil.findById(payResult.actions, "next_pay");
        KeyValue action2Item = KeyValueUtil.findById(payResult.actions, "asset_info");

        if (action1Item != null) {
            action1Button.setTag(action1Item);
            action1Button.setText(action1Item.key);

            if (action2Item != null) {
                action2Button.setTag(action2Item);
                action2Button.setText(action2Item.key);
            } else {
                action2Button.setVisibility(View.GONE);
            }
        } else if (action2Item != null) {
            action1Button.setTag(action2Item);
            action1Button.setText(action2Item.key);

            action2Button.setVisibility(View.GONE);
        } else {
            action1Button.setVisibility(View.GONE);
            action2Button.setVisibility(View.GONE);
        }

        action1Button.setOnClickListener(actionClickListener);
        action2Button.setOnClickListener(actionClickListener);

        // Show events are sent only for buttons left visible, using their current text.
        if (action1Button.getVisibility() == View.VISIBLE)
            TrackingUtil.onEvent(this, "Show", action1Button.getText().toString());
        if (action2Button.getVisibility() == View.VISIBLE)
            TrackingUtil.onEvent(this, "Show", action2Button.getText().toString());
    }

    /**
     * Reads the KeyValue that setupActions set as the button's tag; ids other than the two handled
     * do nothing after the click is tracked.
     */
    private View.OnClickListener actionClickListener = view -> {
        KeyValue action = (KeyValue) view.getTag();
        TrackingUtil.trackClick(SetHousePlanResultActivity.this, ((Button) view).getText().toString());

        switch (action.id) {
            case "next_pay":
                // Starts another purchase with the parsed action value, this plan's id, 0 and
                // action.extra.
                buyPortfolioHouse(StringUtil.parseLongOrZero(action.value),
                        portfolioHouseId,
                        0L,
                        action.extra);
                break;
            case "asset_info":
                ContextUtil.openAssetDetailFrom((BaseActivity)SetHousePlanResultActivity.this, action.value, null);
                break;
        }
    };
}
