/*
 * Shows the result screen after a fund transaction. The screen is built from a serialized
 * PayResult extra plus a title, a tip text and a just-finish flag, which newIntent packs under the
 * same keys onCreate reads. onCreate stops right after the base setup when the PayResult extra is
 * absent, so the title, tip and step views then stay as the layout defines them. setupViews adds
 * at most one step view, passes the PayResult to the inherited accessory and campaign popup
 * helpers, and wires the buy button. goToAssets branches on the flag that onCreate stored.
 */
package com.dranevex.zhiwang.activity.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(value = R.layout.activity_fund_handle_result)
public class FundHandleResultActivity extends BaseResultActivity {
    @InjectView(value = R.id.linear_steps_container)
    LinearLayout stepsContainer;
    @InjectView(value = R.id.bt_buy)
    private Button buyButton;
    @InjectView(value = R.id.iv_icon)
    private ImageView iconView;
    @InjectView(value = R.id.tv_buy_success)
    private TextView buySuccessView;
    /**
     * Stays null until onCreate reads the extra; setupViews and the click handler only run once
     * that read has produced a non-null value.
     */
    private PayResult payResult;
    /**
     * Defaults to false when the extra is missing, so goToAssets then takes the base path.
     */
    private boolean justFinishResult;

    /**
     * The extra keys written here must match the ones read in onCreate. isJustFinish decides
     * whether goToAssets returns RESULT_OK to the caller or falls back to the base handling.
     */
    public static Intent newIntent(Context context, PayResult result, String activityTitle, boolean isJustFinish, String payText) {
        Intent intent = new Intent(context, FundHandleResultActivity.class);
        intent.putExtra("pay_result", result);
        intent.putExtra("activity_title", activityTitle);
        intent.putExtra("is_just_finish_result", isJustFinish);
        intent.putExtra("customer_tip", payText);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        payResult = (PayResult) intent.getSerializableExtra("pay_result");
        if (payResult == null) {
            return;
        }
        // getIntent returns the same intent as the local variable, and a missing "customer_tip"
        // extra gives null text here.
        buySuccessView.setText(getIntent().getStringExtra("customer_tip"));
        String activityTitle = intent.getStringExtra("activity_title");
        justFinishResult = intent.getBooleanExtra("is_just_finish_result", false);
        // An empty or missing title extra falls back to a fixed default text.
        setTitle(TextUtils.isEmpty(activityTitle) ? "成功" : activityTitle);
        setupViews();
    }

    private void setupViews() {
        // Only one list is shown: whenever fund_steps is non-null, steps is never used, even if it
        // is also set.
        if (payResult.fund_steps != null) {
            View fundStepsView = ResultStepUtil.buildResultView(this, payResult.fund_steps);
            // buildResultView may return null, in which case nothing is added and the container
            // stays empty.
            if (fundStepsView != null) {
                stepsContainer.addView(fundStepsView);
            }
        } else if (payResult.steps != null) {
            View stepsView = ResultStepUtil.buildResultView(this, payResult.steps);
            if (stepsView != null) {
                stepsContainer.addView(stepsView);
            }
        }
        showAccessory(findViewById(android.R.id.content), payResult);
        showCampPopup(payResult);
        buyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Navigation to the mine tab happens first, then the click is logged with the
                // continue-buy string as its label.
                openMineTab();
                TrackingUtil.trackClick(FundHandleResultActivity.this, getString(R.string.continue_buy));
            }
        });
        Util.loadGif(iconView, "file:///android_asset/icon_success.gif");
    }

    @Override
    protected void goToAssets() {
        // When only a result is expected, hand it back to the caller instead of the default handling
        if (justFinishResult) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.goToAssets();
        }
    }
}
