/*
 * Shows the final payment outcome and reports it back to the page that launched it. onCreate reads
 * the launch intent in one of two modes: a "pay_flag_2002" flag with a message string, or a
 * PayResult parcelable under "pay_result". It fills the status image, title, detail text and
 * action button to match. onClick then finishes the activity, first setting a result code with the
 * PayResult when there is one.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.paysdk.bean.PayResult;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.ui.ConfirmResultView;
import com.dranevex.paysdk.util.DrawableFactory;

/**
 * 最终支付结果页面
 */
public final class PayResultProxy extends BasePage implements View.OnClickListener {
    private ImageView statusImage;
    private TextView titleText;
    private TextView detailText;
    private Button actionButton;
    /**
     * Stays null in the flag mode, or when no parcelable was passed. In that case clicks finish
     * without setting any result.
     */
    private PayResult payResult;

    public PayResultProxy() {
    }

    @Override
    public final void onActivityResult(int resultCode, Intent intent) {
    }

    @Override
    public final void onCreate() {
        Intent intent = this.activity.getIntent();
        ConfirmResultView resultView = new ConfirmResultView(this.activity);
        setContentView(resultView);

        statusImage = (ImageView) findViewById(538251288);
        titleText = (TextView) findViewById(538251289);
        detailText = (TextView) findViewById(538251296);
        actionButton = (Button) findViewById(538251287);
        actionButton.setOnClickListener(this);
        findViewById(538251299).setOnClickListener(this);

        // The flag mode never reads "pay_result". It hides the action button and shows the message
        // string under the failure-reason title.
        if (intent.getBooleanExtra("pay_flag_2002", false)) {
            String str = intent.getStringExtra("pay_flag_2002_msg");
            statusImage.setImageBitmap(DrawableFactory.loadBitmap(activity, "ic_pay_repeat.png"));
            titleText.setText("支付失败原因:");
            detailText.setText(str);
            detailText.setTextSize(17F);
            detailText.setTextColor(ColorRes.reasonText);
            actionButton.setVisibility(View.INVISIBLE);

        } else {
            payResult = intent.getParcelableExtra("pay_result");
            if (payResult != null) {
                if ("0000".equals(payResult.responseCode)) {
                    statusImage.setImageBitmap(DrawableFactory.loadBitmap(activity, "ic_pay_succeed.png"));
                    // For example, an amount of "12.50" gives the title 您已成功付款12.50元!
                    titleText.setText(String.format("您已成功付款%s元!", payResult.data.amount));
                    detailText.setText("对方将及时收到您的付款");
                    actionButton.setText("完成");
                } else {
                    statusImage.setImageBitmap(DrawableFactory.loadBitmap(activity, "ic_pay_failed.png"));
                    titleText.setText("支付失败!");
                    detailText.setText(payResult.responseMessage);
                    // Code 2002 ends up like the flag mode, with the action button hidden. Any
                    // other failure code offers the button again with a pay-again label.
                    if ("2002".equals(payResult.responseCode)) actionButton.setVisibility(View.INVISIBLE);
                    else actionButton.setText("重新支付");
                }
            }
        }
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case 538251299:
            	// This view reports 30001 whenever a PayResult exists, even for a failed payment.
            	if (payResult != null) {
            		intent.putExtra("pay_result", payResult);
            		setResultWithIntent(30001, intent);
            	}
            	finishActivity();
                break;

            case 538251287:
                if (payResult != null){
                    intent.putExtra("pay_result", payResult);
                    // The action button tells the outcomes apart: 30001 for "0000" and 30002 for
                    // every other code.
                    if ("0000".equals(payResult.responseCode)) {
                        setResultWithIntent(30001, intent);
                    } else {
                        setResultWithIntent(30002, intent);
                    }
                }
                finishActivity();
                break;
        }
    }
}
