/*
 * Shows the purchase completion page built from the "pay_result" extra. The optional
 * "activity_title" extra replaces the window title only when it is non-empty, while getPageTitle
 * always returns a fixed string that is also used in tracking. setupViews adds the step view,
 * calls the accessory and campaign popup hooks, and wires a single-click buy button that returns
 * to the product tab.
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
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 赞钱包的购买完成页.
 */
@Layout(R.layout.layout_zanqianbao_buy_result)
public class ZanqianbaoBuyResultActivity extends BaseResultActivity {

    //steps
    @InjectView(R.id.ll_steps_container)
    LinearLayout stepsContainer;

    @InjectView(R.id.bt_buy)
    private Button buyButton;

    private PayResult payResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");

        String activityTitle = getIntent().getStringExtra("activity_title");
        if (!TextUtils.isEmpty(activityTitle)) {
            setTitle(activityTitle);
        }

        setupViews();
    }

    private void setupViews() {

        // 根据 steps and image type, 图文布局.
        View stepsView = ResultStepUtil.buildResultView(this, payResult.steps);
        if (stepsView != null) {
            stepsContainer.addView(stepsView);
        }


        showAccessory(findViewById(android.R.id.content), payResult);
        showCampPopup(payResult); // 展示营销活动弹窗

        // 继续购买
        buyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                goToProductTab();
                TrackingUtil.onEvent(ZanqianbaoBuyResultActivity.this, "Button",
                        "Click", getString(R.string.continue_buy), getPageTitle(),
                        null);
            }
        });
    }


    /**
     * A literal rather than a resource string, and not affected by activity_title.
     */
    @Override
    public String getPageTitle() {
        return "购买成功";
    }
}
