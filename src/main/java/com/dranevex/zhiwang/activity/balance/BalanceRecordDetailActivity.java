/*
 * Shows one balance record handed over in the launch intent. createIntent stores a serializable
 * BalanceRecordDetailBean under "balance_record_detail", onCreate reads it back, and bindDetail
 * fills the texts and the steps view.
 */
package com.dranevex.zhiwang.activity.balance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BalanceRecordDetailBean;
import com.dranevex.zhiwang.util.ResultStepUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;

@Layout(value = R.layout.activity_balance_record_detail)
public class BalanceRecordDetailActivity extends BaseActivity
{

    @InjectView(R.id.tv_balance_record_desc)
    private TextView descText;

    @InjectView(R.id.tv_balance_record_amount)
    private TextView amountText;

    @InjectView(R.id.tv_balance_record_operation)
    private TextView operationText;

    @InjectView(R.id.tv_balance_record_time)
    private TextView timeText;

    @InjectView(R.id.linear_steps_container)
    private LinearLayout stepsContainer;

    private BalanceRecordDetailBean detailBean;


    /**
     * Callers should start the screen through this, so the extra key matches the one onCreate
     * reads.
     */
    public static Intent createIntent(Context context, BalanceRecordDetailBean bean)
    {
        Intent intent = new Intent(context, BalanceRecordDetailActivity.class);
        intent.putExtra("balance_record_detail", bean);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null when started without the extra; bindDetail then leaves the views as laid out.
        detailBean = (BalanceRecordDetailBean) getIntent().getSerializableExtra("balance_record_detail");
        bindDetail();

    }

    private void bindDetail()
    {
        if (detailBean == null) {
            return;
        }

        // The detail array is read by position: entry 0 gives desc (key) and time (value), entry 1
        // gives the colorized amount (key) and operation (value). A one-entry array fills only
        // desc and time.
        if (detailBean.detail != null) {
            if (detailBean.detail.length > 0) {
                descText.setText(detailBean.detail[0].key);
                timeText.setText(detailBean.detail[0].value);
            }
            if (detailBean.detail.length > 1) {
                amountText.setText(StringFormatUtil.colorize(this, detailBean.detail[1].key));
                operationText.setText(detailBean.detail[1].value);
            }
        }

        if (detailBean.steps != null) {
            // Added only when a view was built; the container is not cleared, since bindDetail
            // runs once per onCreate.
            View stepsView = ResultStepUtil.buildResultView(this, detailBean.steps);
            if (stepsView != null) {
                stepsContainer.addView(stepsView);
            }
        }
    }

}
