/*
 * Shows a bottom-anchored, full-width picker over a fixed list of strings, given directly or built
 * from an integer range, and reports the confirmed index and string. The constructor stores the
 * values and calls initViews, which wires the buttons, places the window and sets up the picker.
 * selectValue and setTitle then work on the views that initViews created. Confirm dismisses first
 * and then calls the listener, if one is set.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.CustomNumberPicker;
import com.dranevex.zhiwang.util.StringUtil;

public class FundAutoInvestPeriodDateDialog extends Dialog implements View.OnClickListener {

    public static interface OnActionConfirmClickListener {
        // index == -1 when there are no values
        public void onConfirm(int index, String indexValue);
    }

    private CustomNumberPicker picker;
    private TextView titleView;
    private TextView confirmButton;
    private TextView cancelButton;
    /**
     * Picker index i maps to displayValues[i].
     */
    private String[] displayValues;
    private OnActionConfirmClickListener confirmListener;

    public FundAutoInvestPeriodDateDialog(Context context, String[] displayedValues) {
        super(context, R.style.ThemeDialogCustom);
        this.displayValues = displayedValues;
        initViews();
    }

    public FundAutoInvestPeriodDateDialog(Context context, int min, int max) {
        super(context, R.style.ThemeDialogCustom);
        // Builds every integer from min to max inclusive: min 1 and max 28 give 28 strings, "1" to
        // "28". A max equal to min - 1 gives an empty array, and a smaller max makes the array
        // size negative, which throws NegativeArraySizeException.
        int len = max - min;
        this.displayValues = new String[len + 1];
        for (int i = 0; i <= len; i++) {
            this.displayValues[i] = StringUtil.intToString(min + i);
        }
        initViews();
    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView exists here because every constructor runs initViews.
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resource) {
        titleView.setText(getContext().getText(resource));
    }

    public void selectValue(String value){
        // An empty or null value selects index 0.
        if (TextUtils.isEmpty(value)){
            picker.setValue(0);
            return;
        }

        // If values repeat, the first equal string wins; no match falls back to index 0.
        for (int i=0; i<displayValues.length; i++){
            if (value.equals(displayValues[i])){
                picker.setValue(i);
                return;
            }
        }

        picker.setValue(0);
    }

    private void initViews() {

        setContentView(R.layout.dialog_fund_auto_invest_period);

        cancelButton = (TextView) findViewById(R.id.fund_auto_invest_period_action_cancel);
        confirmButton = (TextView) findViewById(R.id.fund_auto_invest_period_action_confirm);
        titleView = (TextView) findViewById(R.id.title);
        picker = (CustomNumberPicker) findViewById(R.id.fund_auto_invest_period_picker);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The dialog closes only through its two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setupPicker(displayValues);
    }

    private void setupPicker(String[] values) {
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        // An empty or missing array gives a max of -1.
        picker.setMaxValue(values == null ? -1 : values.length - 1);
        picker.setValue(0);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fund_auto_invest_period_action_cancel:
                dismiss();
                break;
            case R.id.fund_auto_invest_period_action_confirm:
                // Dismisses before the listener runs, so the listener sees a dialog that is
                // already closed.
                dismiss();
                // With no values, the listener gets -1 and null instead of an index.
                if (displayValues == null || displayValues.length == 0) {
                    if (confirmListener != null) {
                        confirmListener.onConfirm(-1, null);
                    }
                } else {
                    // The picker value ranges from 0 to length - 1, so it indexes displayValues
                    // directly.
                    int value = picker.getValue();
                    String extra = displayValues[value];
                    if (confirmListener != null) {
                        confirmListener.onConfirm(value, extra);
                    }
                }
                break;
        }

    }

    public void setOnActionConfirmClickListener(OnActionConfirmClickListener listener) {
        this.confirmListener = listener;
    }

}
