/*
 * Shows the result of an insurance purchase from the "pay_result" PayResult extra, and closes at
 * once when that extra is missing. The title comes from insurance_status with a fixed fallback.
 * The optional steps list becomes one view in the container, and buy_success_tip fills the tip
 * view. The PayResult goes to the inherited accessory and campaign popup helpers, and the buy
 * button leads to the product tab and logs an event.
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
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(value = R.layout.activity_insurance_buy_result)
public class InsuranceBuyResultActivity extends BaseResultActivity {
    @InjectView(value = R.id.bt_buy)
    private Button buyButton;
    private PayResult payResult;
    @InjectView(value = R.id.linear_steps_container)
    LinearLayout stepsContainer;
    @InjectView(value = R.id.insurance_pay_result_success_tip)
    TextView successTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        if (payResult == null) {
            // With no PayResult there is nothing to show, so the screen closes; the return keeps
            // setupViews from reading the null field.
            finish();
            return;
        }
        String title = payResult.insurance_status;
        setTitle(TextUtils.isEmpty(title) ? "购买成功" : title);
        setupViews();
    }

    private void setupViews() {
        // Only steps is read here; a fund_steps list is ignored on this screen.
        if (payResult.steps != null) {
            View stepsView = ResultStepUtil.buildResultView(this, payResult.steps);
            if (stepsView != null) {
                stepsContainer.addView(stepsView);
            }
        }
        successTipView.setText(payResult.buy_success_tip);
        showAccessory(findViewById(android.R.id.content), payResult);
        showCampPopup(payResult);
        buyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                goToProductTab();
                // Navigation happens first; the event then carries the continue-buy string as its
                // label and getPageTitle as its page.
                TrackingUtil.onEvent(InsuranceBuyResultActivity.this, "Button", "Click", getString(R.string.continue_buy), getPageTitle(), null);
            }
        });
    }

    /**
     * A fixed name used for tracking, independent of the status-based toolbar title set in
     * onCreate.
     */
    @Override
    public String getPageTitle() {
        return "保险购买成功";
    }
}
