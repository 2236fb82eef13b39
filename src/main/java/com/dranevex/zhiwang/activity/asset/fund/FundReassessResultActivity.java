/*
 * Shows the outcome of a reassessment submit from one KeyValue passed as the "data" extra by
 * createIntent. Its key, value and extra fill the hint, the content and the button label, and the
 * button records the tap and closes the screen.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(R.layout.activity_fund_reassess_result)
public class FundReassessResultActivity extends BaseActivity {

    @InjectView(R.id.tv_result_hint)
    private TextView hintText;
    @InjectView(R.id.tv_result_content)
    private TextView contentText;
    @InjectView(R.id.btn_complete)
    private Button completeButton;

    private KeyValue resultData;

    /**
     * The value is stored as a Serializable extra, so onCreate reads it back with
     * getSerializableExtra under the same "data" key.
     */
    public static Intent createIntent(Context context, KeyValue resultValue) {
        Intent intent = new Intent(context, FundReassessResultActivity.class);
        intent.putExtra("data", resultValue);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarIconVisible(R.drawable.icon_action_back, true);
        resultData = (KeyValue) getIntent().getSerializableExtra("data");
        // Without a result there is nothing to show, so the screen closes at once.
        if (resultData == null) {
            finish();
            return;
        }
        hintText.setText(resultData.key);
        contentText.setText(resultData.value);
        completeButton.setText(resultData.extra);
        completeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The tracked label is the extra text set above.
                TrackingUtil.onEvent(FundReassessResultActivity.this, "Button", "Click", completeButton.getText().toString());
                finish();
            }
        });
    }

    @Override
    protected void applyToolbarColors(int defaultBgColor, int defaultTitleColor, int defaultUpEnableIconColor, boolean enableLineColor) {
        super.applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.w_navigation_title, enableLineColor);
    }
}
