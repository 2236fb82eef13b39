/*
 * Dialog wrapping a NumberPicker that shows a list of strings by index, with cancel and confirm
 * texts. The constructor stores the strings and the starting index, then initViews maps the picker
 * range 0..length-1 onto the strings. Confirm dismisses and reports the picker's current index;
 * cancel only dismisses.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dranevex.component.numberpicker.NumberPicker;
import com.dranevex.zhiwang.R;

public class SingleNumberPickerDialog extends Dialog implements View.OnClickListener {
    private NumberPicker picker;
    private TextView negativeButton;
    private TextView positiveButton;
    private String[] values;
    /**
     * Stays 0 unless the constructor receives a positive index; for example, -1 leaves it at 0.
     */
    private int selectedIndex = 0;
    private ValueSelectedListener valueListener;

    public SingleNumberPickerDialog(Context context, String[] values, int selectedIndex,
            ValueSelectedListener valueListener) {
        super(context, R.style.ThemeDialogCustom);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_single_numberpicker_dialog);

        this.values = values;
        this.valueListener = valueListener;
        if (selectedIndex > 0) {
            this.selectedIndex = selectedIndex;
        }
        initViews();
    }

    private void initViews() {
        picker = findViewById(R.id.np_picker);
        negativeButton = findViewById(R.id.tv_negative);
        positiveButton = findViewById(R.id.tv_positive);

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);

        // With null values no range or labels are set, but setValue still runs with selectedIndex.
        if (values != null) {
            picker.setMinValue(0);
            // Example: three strings give the range 0..2.
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
        }
        picker.setValue(selectedIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_negative:
                this.dismiss();
                break;

            case R.id.tv_positive:
                this.dismiss();
                if (valueListener != null) {
                    // The index is reported, not the string, so the caller looks up values[index];
                    // the dialog is already dismissed by then.
                    valueListener.onValueSelected(picker.getValue());
                }
                break;

            default:
                break;

        }
    }

    public interface ValueSelectedListener {
        void onValueSelected(int index);
    }

}
