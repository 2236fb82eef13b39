/*
 * Shows the outcome of an appointment transaction from a PayResult carried under the "pay_result"
 * extra. createIntent builds that intent, onCreate reads the extra back, and bindActions fills the
 * steps container and decides which of two action buttons appear and what they say. Both buttons
 * share one single-click listener that switches on view id.
 */
package com.dranevex.zhiwang.activity.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 预约处理结果
 */
@Layout(R.layout.activity_appointment_handle_result)
public class AppointmentHandleResultActivity extends BaseResultActivity {

    /**
     * Set once in onCreate from the intent. When the extra is absent it is null, and bindActions
     * then leaves every view as the layout declares it.
     */
    private PayResult payResult;

    /**
     * The key written here must match the one read in onCreate; PayResult travels as a
     * Serializable extra.
     */
    public static Intent createIntent(Context context, PayResult payResult) {
        Intent intent = new Intent(context, AppointmentHandleResultActivity.class);
        intent.putExtra("pay_result", payResult);
        return intent;
    }

    @InjectView(R.id.linear_steps_container) LinearLayout stepsContainer;
    @InjectView(R.id.layout_actions_container) private LinearLayout actionsContainer;
    @InjectView(R.id.bt_look_appointment) private Button lookAppointmentButton;
    @InjectView(R.id.bt_return_asset) private Button returnAssetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payResult = (PayResult) getIntent().getSerializableExtra("pay_result");
        // bindActions uses the injected views, so it is called only after super.onCreate has run.
        bindActions();
    }

    private void bindActions() {
        if (payResult == null) {
            return;
        }

        // A steps view is added only when the steps list exists and ResultStepUtil returns a view;
        // otherwise the container stays empty.
        if (payResult.steps != null) {
            View stepView = ResultStepUtil.buildResultView(this, payResult.steps);
            if (stepView != null) {
                stepsContainer.addView(stepView);
            }
        }

        // A null action list hides the whole container. A non-null list shows it, and each button
        // appears only if an entry with its id is found. Example: actions holding only id "assets"
        // show just the return button, labelled with that entry's key.
        if (payResult.actions != null) {
            actionsContainer.setVisibility(View.VISIBLE);

            KeyValue action = KeyValueUtil.findById(payResult.actions, "appointment");
            if (action != null) {
                lookAppointmentButton.setVisibility(View.VISIBLE);
                lookAppointmentButton.setText(action.key);
                lookAppointmentButton.setOnClickListener(clickListener);
            } else {
                lookAppointmentButton.setVisibility(View.GONE);
            }

            action = KeyValueUtil.findById(payResult.actions, "assets");
            if (action != null) {
                returnAssetButton.setVisibility(View.VISIBLE);
                returnAssetButton.setText(action.key);
                returnAssetButton.setOnClickListener(clickListener);
            } else {
                returnAssetButton.setVisibility(View.GONE);
            }
        } else {
            actionsContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Only the two button ids are handled. Navigation runs before tracking, and the tracked label
     * is the text that bindActions set from the action's key.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.bt_look_appointment:
                    openAppointmentList(true);
                    TrackingUtil.trackClick(AppointmentHandleResultActivity.this, lookAppointmentButton.getText().toString());
                    break;
                case R.id.bt_return_asset:
                    goToAssetTab();
                    TrackingUtil.trackClick(AppointmentHandleResultActivity.this, returnAssetButton.getText().toString());
                    break;
            }
        }
    };
}
