/*
 * Shows a withdrawal success page whose steps arrive as a JSON string in the "steps" extra rather
 * than as a serialized object. onCreate parses that string with GsonUtil into KeyValue[], adds the
 * built step view when there is one, records an event and loads the success GIF; the confirm
 * button leads to the balance account.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.activity_withdraw_succ_result)
public class WithdrawSuccResultActivity extends BaseResultActivity implements View.OnClickListener {

    @InjectView(R.id.linear_steps_container)
    LinearLayout stepsContainer;
    @InjectView(R.id.withdraw_succ_btn_confirm)
    Button confirmButton;

    //icon
    @InjectView(R.id.iv_withdraw_success)
    private ImageView successIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        confirmButton.setOnClickListener(this);


        String payResultStepsStr = getIntent().getStringExtra("steps");
        // A null parse result skips the steps view and leaves the container empty.
        KeyValue[] payResultSteps = GsonUtil.fromJson(payResultStepsStr, KeyValue[].class);
        if (payResultSteps != null) {
            View stepsView = ResultStepUtil.buildResultView(this, payResultSteps);
            if (stepsView != null) {
                stepsContainer.addView(stepsView);
            }
        }

        // The event label is "余额账户-" followed by the result of getPageTitle.
        TrackingUtil.onEvent(this, "Click", "余额账户-" + getPageTitle());

        Util.loadGif(successIcon, "file:///android_asset/icon_success.gif");
    }

    @Override
    public void onClick(View v) {
        // The activity is its own click listener, so the view id is checked before acting.
        if (R.id.withdraw_succ_btn_confirm == v.getId()) {
            ContextUtil.goToBalanceAccount(this);
        }
    }
}
