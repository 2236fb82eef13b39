/*
 * Shows a bottom-anchored dialog with two linked wheels, a province wheel and a city wheel. The
 * province wheel is filled from the supplied address list. The city wheel is refilled with the
 * chosen province's cities whenever the province changes. The constructor binds the views, wires
 * both text buttons and loads the list into an internal copy whose order matches the province-name
 * array. Confirm dismisses the dialog and hands the selected province and city names to the
 * registered listener, and cancel only dismisses.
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
import com.dranevex.zhiwang.bean.InsuranceAddressBean;
import com.dranevex.zhiwang.ui.CustomNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class BottomInsuranceAddressDialog extends Dialog implements View.OnClickListener {

    private TextView cancelButton;
    private TextView confirmButton;

    private CustomNumberPicker provincePicker;
    private CustomNumberPicker cityPicker;

    /**
     * Holds province names in the same order as addresses, so one wheel index selects both a name
     * and its address entry.
     */
    private String[] provinceNames;

    private List<InsuranceAddressBean> addresses = new ArrayList<InsuranceAddressBean>();

    private OnActionConfirmClickListener confirmListener;

    public BottomInsuranceAddressDialog(Context context, List<InsuranceAddressBean> addresses) {
        super(context, R.style.ThemeDialogCustom);
        initViews(addresses);
    }

    private void initViews(List<InsuranceAddressBean> addresses) {
        setContentView(R.layout.dialog_layout_insurance_address);
        cancelButton = (TextView) findViewById(R.id.insurance_address_action_cancel);
        confirmButton = (TextView) findViewById(R.id.insurance_address_action_confirm);
        provincePicker = (CustomNumberPicker) findViewById(R.id.insurance_address_province_picker);
        cityPicker = (CustomNumberPicker) findViewById(R.id.insurance_address_city_picker);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The back key and outside taps are both ignored, so only the two buttons close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Spans the full screen width while the height wraps the content, which suits a bottom
        // sheet.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        loadAddresses(addresses);
    }

    private void loadAddresses(List<InsuranceAddressBean> addresses) {
        provinceNames = null;

        this.addresses.clear();
        // The list is copied into this field, so later changes to the caller's list do not shift
        // the indices used by the wheels.
        this.addresses.addAll(addresses);

        int length = addresses.size();
        provinceNames = new String[length];

        for (int i = 0; i < addresses.size(); i++) {
            provinceNames[i] = addresses.get(i).province;
        }

        setupProvincePicker(provinceNames);
    }

    private void setupProvincePicker(String[] provinceNames) {
        provincePicker.setDisplayedValues(provinceNames);
        provincePicker.setMinValue(0);
        // Expects at least one address, because the first entry's cities are read right after
        // this.
        provincePicker.setMaxValue(provinceNames.length - 1);
        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal indexes addresses directly, because provinceNames was built from it in
                // the same order.
                setupCityPicker(addresses.get(newVal).cities);
            }
        });

        provincePicker.setValue(0);
        // The first province's cities are shown straight away, because the listener above only
        // fires on a change.
        setupCityPicker(addresses.get(0).cities);
    }

    private void setupCityPicker(String[] cityNames) {
        cityPicker.setDisplayedValues(cityNames);
        cityPicker.setMinValue(0);
        cityPicker.setMaxValue(cityNames.length - 1);
        // Replaces any listener from an earlier province with one that does nothing, since the
        // city is only read on confirm.
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        // Each province change resets the city to its first entry.
        cityPicker.setValue(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.insurance_address_action_cancel:
                dismiss();
                break;
            case R.id.insurance_address_action_confirm:
                dismiss();
                // If no province names were ever built, the listener receives null for both values
                // instead of an index lookup.
                if (provinceNames == null) {
                    if (confirmListener != null) {
                        confirmListener.onConfirm(null, null);
                    }
                    break;
                }
                int provinceIndex = provincePicker.getValue();
                String selectProvince = provinceNames[provinceIndex];
                int cityIndex = cityPicker.getValue();
                // The city is looked up in the chosen province's own array, so a city index is
                // only meaningful alongside its province index.
                String selectCity = addresses.get(provinceIndex).cities[cityIndex];
                if (confirmListener != null) {
                    confirmListener.onConfirm(selectProvince, selectCity);
                }
                break;
        }
    }

    public void setOnActionConfirmClickListener(OnActionConfirmClickListener listener) {
        this.confirmListener = listener;
    }

    public interface OnActionConfirmClickListener {

        void onConfirm(String province, String city);
    }
}
