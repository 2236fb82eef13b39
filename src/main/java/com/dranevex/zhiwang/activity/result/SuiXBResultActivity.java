/*
 * Shows a payment result from the "pay_result" extra, titling the window with "activity_title", or
 * with the pay_success string when that extra is empty. setupViews adds the step view built from
 * steps and passes the result to the accessory and campaign popup calls. It then labels the buy
 * button continue_lend and makes it go to the product tab.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.ResultStepUtil;

/**
 * 支付结果页面
 *
 * <pre>
 * PayResult
 *   |- KeyValue[]  steps
 * </pre>
 */
@Layout(R.layout.activity_fund_handle_result)
public class SuiXBResultActivity extends BaseResultActivity {
    @InjectView(R.id.linear_steps_container)
    LinearLayout stepsContainer;
    @InjectView(R.id.bt_buy)
    private Button buyButton;

    private PayResult payResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payResult = (PayResult)getIntent().getSerializableExtra("pay_result");

        String activityTitle = getIntent().getStringExtra("activity_title");
        setTitle(TextUtils.isEmpty(activityTitle) ? getString(R.string.pay_success) : activityTitle);

        setupViews();
    }

    private void setupViews() {
        // A null result skips all of this, so the button keeps its layout label and gets no
        // listener.
        if (payResult == null) {
            return;
        }

        if (payResult.steps != null) {
            View stepsView = ResultStepUtil.buildResultView(this, payResult.steps);
            if (stepsView != null) {
                stepsContainer.addView(stepsView);
            }
        }

        showAccessory(findViewById(android.R.id.content), payResult);
        showCampPopup(payResult); // 展示营销活动弹窗

        buyButton.setText(R.string.continue_lend);
        buyButton.setOnClickListener(
                    view -> goToProductTab());
    }
}
