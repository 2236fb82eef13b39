/*
 * Displays a fund redemption success screen from the "pay_result" extra. onCreate stores the
 * PayResult, and setupViews adds the fund step view if there is one. It then passes the same
 * object to the base accessory helper, which is called even when the extra is missing.
 * onCompleteClick takes a View so it can act as a click handler; it logs the bt_ok button's label
 * and moves to the asset tab.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(value = R.layout.activity_fund_redeem_success)
public class FundRedeemSuccessActivity extends BaseResultActivity {
    @InjectView(value = R.id.linear_steps_container)
    LinearLayout stepsContainer;
    private PayResult payResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        setupViews();
    }

    private void setupViews() {
        addFundSteps();
        showAccessory(findViewById(android.R.id.content), payResult);
    }

    private void addFundSteps() {
        // Only fund_steps is used here, so a plain steps list on the PayResult is never shown on
        // this screen.
        if (payResult != null && payResult.fund_steps != null) {
            View fundStepsView = ResultStepUtil.buildResultView(this, payResult.fund_steps);
            if (fundStepsView != null) {
                stepsContainer.addView(fundStepsView);
                return;
            }
            return;
        }
    }

    public void onCompleteClick(View view) {
        // The tracking label is read from the button's current text, so changing that text in the
        // layout changes the logged label.
        Button button = findViewById(R.id.bt_ok);
        TrackingUtil.trackClick(this, button.getText().toString());
        goToAssetTab();
    }
}
