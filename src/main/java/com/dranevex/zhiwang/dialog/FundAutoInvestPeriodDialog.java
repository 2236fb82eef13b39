/*
 * Shows a bottom-anchored, full-width picker over KeyValue entries, displaying each entry's value
 * and tracking the id and extra of the current choice. The constructor builds the display strings
 * from the entries and sets up the picker. Both a change listener and the confirm button copy id
 * and extra into selectedId and selectedExtra, which the getters return. Confirm dismisses, then
 * passes the shown value to the string listener and the whole entry to the KeyValue listener, each
 * only if that listener is set.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dranevex.component.numberpicker.NumberPicker;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.CustomNumberPicker;

public class FundAutoInvestPeriodDialog extends Dialog implements View.OnClickListener {

    public interface OnActionConfirmClickListener {
        void onConfirm(String display);
    }

    public interface OnKeyValueConfirmClickListener {
        void onConfirm(KeyValue keyValue);
    }

    private CustomNumberPicker picker;
    private TextView confirmButton;
    private TextView cancelButton;

    private String[] displayValues;
    /**
     * Shares indices with displayValues and the picker: index i shows keyValues[i].value.
     */
    private KeyValue[] keyValues;

    /**
     * Starts as the first entry's id and extra and then follows the picker.
     */
    private String selectedId;
    private String selectedExtra;

    private OnActionConfirmClickListener confirmListener;
    private OnKeyValueConfirmClickListener keyValueConfirmListener;

    public FundAutoInvestPeriodDialog(Context context, KeyValue[] keyValues) {
        super(context, R.style.ThemeDialogCustom);
        this.keyValues = keyValues;
        initViews(keyValues);
    }

    private void initViews(KeyValue[] keyValues) {

        setContentView(R.layout.dialog_fund_auto_invest_period);

        cancelButton = (TextView) findViewById(R.id.fund_auto_invest_period_action_cancel);
        confirmButton = (TextView) findViewById(R.id.fund_auto_invest_period_action_confirm);
        picker = (CustomNumberPicker) findViewById(R.id.fund_auto_invest_period_picker);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        setKeyValues(keyValues);
    }

    private void setKeyValues(KeyValue[] values) {

        displayValues = null;
        // A null array throws here when values.length is read.
        displayValues = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            displayValues[i] = values[i].value;
        }

        setupPicker(displayValues);
    }

    private void setupPicker(String[] values) {

        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        // The array must hold at least one entry; with none, the max becomes -1 and keyValues[0]
        // below throws ArrayIndexOutOfBoundsException.
        picker.setMaxValue(values.length - 1);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Reads the dialog's keyValues field rather than the displayed strings, so both
                // arrays must keep the same length.
                selectedId = keyValues[newVal].id;
                selectedExtra = keyValues[newVal].extra;
            }
        });
        picker.setValue(0);
        // The first entry's id and extra are set directly, so the getters return them before any
        // change.
        selectedId = keyValues[0].id;
        selectedExtra = keyValues[0].extra;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public String getSelectedExtra() {
        return selectedExtra;
    }

    public void selectIndex(int index) {

        // Out-of-range indices, including negatives, fall back to entry 0.
        if (index >= 0 && index < keyValues.length) {
            picker.setValue(index);
        } else {
            picker.setValue(0);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fund_auto_invest_period_action_cancel:
                dismiss();
                break;
            case R.id.fund_auto_invest_period_action_confirm:
                dismiss();
                if (displayValues == null) {
                    if (confirmListener != null) {
                        confirmListener.onConfirm(null);
                    }
                    if (keyValueConfirmListener != null) {
                        keyValueConfirmListener.onConfirm(null);
                    }
                } else {
                    int value = picker.getValue();
                    String extra = displayValues[value];

                    // Re-read from the picker on confirm, so the getters match the confirmed entry
                    // even if no change event arrived.
                    selectedId = keyValues[value].id;
                    selectedExtra = keyValues[value].extra;

                    // Both listeners may be set; the string listener runs first.
                    if (confirmListener != null) {
                        confirmListener.onConfirm(extra);
                    }
                    if (keyValueConfirmListener != null) {
                        keyValueConfirmListener.onConfirm(keyValues[value]);
                    }
                }
                break;
        }

    }

    public void setOnActionConfirmClickListener(OnActionConfirmClickListener listener) {
        this.confirmListener = listener;
    }

    public void setOnKeyValueConfirmClickListener(OnKeyValueConfirmClickListener listener) {
        this.keyValueConfirmListener = listener;
    }
}
