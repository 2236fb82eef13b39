/*
 * Alert dialog whose confirm and cancel buttons come from its own layout ids. withPositive and
 * withNegative set the button text and route clicks through dispatchClick with the standard
 * DialogInterface button constants. The button fields are filled in initViews, so with* calls made
 * before that find null fields, change nothing and still return this.
 */
package com.dranevex.zhiwang.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.dranevex.zhiwang.R;

public class RewardAlertDialog extends AlertOnCreateBaseDialog {
    private Button cancelButton, confirmButton;

    public RewardAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The ids bt_confirm and bt_cancel must exist in the content view for the with* methods to
        // have any effect.
        confirmButton = (Button) findViewById(R.id.bt_confirm);
        cancelButton = (Button) findViewById(R.id.bt_cancel);
    }

    @Override
    public AlertOnCreateBaseDialog withPositive(CharSequence text) {
        // Null until initViews has run.
        if (null != confirmButton) {
            confirmButton.setText(text);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The positive constant lets dispatchClick tell confirm apart from cancel.
                    dispatchClick(DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
        return this;
    }

    @Override
    public AlertOnCreateBaseDialog withNegative(CharSequence text) {

        if (null != cancelButton) {
            cancelButton.setText(text);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchClick(DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        return this;
    }
}
