/*
 * Shows the outcome of an appointment request, using the PayResult that createIntent stores in the
 * launching Intent and onCreate reads back. showResult adds a steps view and shows up to two
 * action buttons, labelled from the result's action list. One click listener serves both buttons:
 * it either opens AppointmentActivity with FLAG_ACTIVITY_CLEAR_TOP or calls the inherited
 * backToAsset, then logs a click event using the button's current text.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.BaseResultActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.buyresult.BuyResultType;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 预约处理结果
 */
@ContentView(R.layout.activity_appointment_handle_result)
public class AppointmentHandleResultActivity extends BaseResultActivity {

    @ViewInject(R.id.linear_steps_container)
    LinearLayout stepsContainer;
    @ViewInject(R.id.layout_actions_container)
    private LinearLayout actionsContainer;
    @ViewInject(R.id.bt_look_appointment)
    private Button appointmentButton;
    @ViewInject(R.id.bt_return_asset)
    private Button returnAssetButton;
    private PayResult payResult;

    /**
     * The result goes in under "pay_result", the same key onCreate reads, so the two must change
     * together.
     */
    public static Intent createIntent(Context context, PayResult payResult) {
        Intent intent = new Intent(context, AppointmentHandleResultActivity.class);
        intent.putExtra("pay_result", payResult);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before showResult, which dereferences payResult directly.
        payResult = (PayResult) getIntent().getExtras().get("pay_result");
        showResult();
    }

    private void showResult() {
        if (payResult.steps != null) {
            // The view is added only when createStepsView returns one, so a null return leaves the
            // steps container empty.
            View payStatus = BuyResultType.createStepsView(this, 1, payResult.steps);
            if (payStatus != null) {
                stepsContainer.addView(payStatus);
            }
        }
        // With no action list the whole actions area is gone; otherwise each button is shown only
        // when a lookup for its name ("appointment" or "assets") finds an entry, and the entry's
        // key field becomes the label.
        if (payResult.actions != null) {
            actionsContainer.setVisibility(View.VISIBLE);
            KeyValue button = KeyValueUtil.findKeyValue(payResult.actions, "appointment");
            if (button != null) {
                appointmentButton.setVisibility(View.VISIBLE);
                appointmentButton.setText(button.key);
                appointmentButton.setOnClickListener(buttonClickListener);
            } else {
                appointmentButton.setVisibility(View.GONE);
            }
            button = KeyValueUtil.findKeyValue(payResult.actions, "assets");
            if (button != null) {
                returnAssetButton.setVisibility(View.VISIBLE);
                returnAssetButton.setText(button.key);
                returnAssetButton.setOnClickListener(buttonClickListener);
            } else {
                returnAssetButton.setVisibility(View.GONE);
            }
        } else {
            actionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the clicked view's id; the tracking event is sent after navigation starts.
     */
    private OnSingleClickListener buttonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.bt_look_appointment: {
                    Intent intent = new Intent(AppointmentHandleResultActivity.this, AppointmentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//将之前activity弹出
                    startActivity(intent);
                    // The tracking label is the text set from the action entry's key, so renaming
                    // the action on the server changes the event label.
                    TrackingUtil.onEvent(AppointmentHandleResultActivity.this, "Button", "Click",
                            appointmentButton.getText().toString());
                }
                break;
                case R.id.bt_return_asset:
                    backToAsset();
                    TrackingUtil.onEvent(AppointmentHandleResultActivity.this, "Button", "Click",
                            returnAssetButton.getText().toString());
                    break;
            }
        }
    };

}
