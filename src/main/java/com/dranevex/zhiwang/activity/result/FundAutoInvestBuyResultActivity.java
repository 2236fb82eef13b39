/*
 * Shows the result of a fund auto-invest purchase from the "pay_result" extra. bindViews adds the
 * fund_steps progress view and binds the base class's accessory views and campaign popup. It then
 * fills the asset summary from the asset_info entry with id "asset" and hands that same entry,
 * possibly null, to bindAssetAction. The toolbar title is prefixed with the product name whenever
 * product is non-null.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 基金定投购买结果
 */
@Layout(R.layout.activity_fund_auto_invest_buy_result)
public class FundAutoInvestBuyResultActivity extends BaseResultActivity {

    @InjectView(R.id.linear_asset_info) private LinearLayout assetInfoLayout;
    @InjectView(R.id.tv_fund_name) private TextView fundNameText;
    @InjectView(R.id.tv_amount) private TextView amountText;
    @InjectView(R.id.tv_time) private TextView timeText;

    @InjectView(R.id.ll_steps_container) private LinearLayout stepsContainer;
    @InjectView(R.id.bt_look_detail) private Button detailButton;
    @InjectView(R.id.bt_buy) private Button buyButton;

    private PayResult payResult = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        bindViews();
    }

    private void bindViews() {
        // A null result leaves steps, asset info and both buttons unbound, so neither button gets
        // a listener.
        if (payResult == null) {
            return;
        }

        //进度条
        View stepView = ResultStepUtil.buildResultView(this, payResult.fund_steps);
        if (stepView != null) {
            stepsContainer.addView(stepView);
        }

        //底部banner
        View contentView = findViewById(android.R.id.content);
        showAccessory(contentView, payResult);
        showCampPopup(payResult);

        // Field mapping for the asset entry: key is the fund name, value the time, extra the
        // amount.
        KeyValue keyValue = KeyValueUtil.findById(payResult.asset_info, "asset");
        if (keyValue != null) {
            assetInfoLayout.setVisibility(View.VISIBLE);
            fundNameText.setText(keyValue.key);
            timeText.setText(keyValue.value);
            amountText.setText(keyValue.extra);
        } else {
            //没收到信息
            assetInfoLayout.setVisibility(View.GONE);
        }

        bindAssetAction(keyValue);
    }

    /**
     * keyValue.unit is parsed as the product id. The plan screen opens only when that id is above
     * zero, and assetId falls back to 0 without a product. Example: unit "0" gives productId 0 and
     * goes to the asset tab, as does a null entry or an empty unit.
     */
    private void bindAssetAction(KeyValue keyValue) {
        detailButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (keyValue != null && !TextUtils.isEmpty(keyValue.unit)) {
                    long productId = StringUtil.parseLongOrZero(keyValue.unit);
                    long assetId = product != null ? product.product_id : 0;
                    if(productId > 0) {
                        ContextUtil.openFundAutoInvestPlan(FundAutoInvestBuyResultActivity.this, assetId, productId);
                    } else {
                        goToAssetTab();
                    }
                } else {
                    goToAssetTab();
                }
                // Tracking runs after navigation on every path.
                TrackingUtil.onEvent(FundAutoInvestBuyResultActivity.this, "Button", "Click", getString(R.string.look_detail), getPageTitle(), null);
            }
        });

        buyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The continue-buy button opens tab 3 through openMineTab.
                openMineTab();
                TrackingUtil.onEvent(FundAutoInvestBuyResultActivity.this, "Button", "Click", getString(R.string.continue_buy), getPageTitle(), null);
            }
        });
    }

    @Override
    public CharSequence getToolbarTitleText() {
        StringBuilder builder = new StringBuilder();

        if (product != null) {
            builder.append(product.name);
            builder.append("-");
        }
        builder.append("定投交易结果");

        return builder.toString();
    }
}
