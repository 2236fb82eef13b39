/*
 * Shows a two-wheel picker that runs in one of two modes. In map mode, the left wheel lists those
 * Config.PROVINCES entries that have a key in the province-to-branches map, kept in Config order,
 * and the right wheel shows the names mapped to the chosen province. In branch-array mode, the
 * left wheel lists BranchBankInfo branch names and the right wheel is hidden, and
 * getSelectedBranch returns the array entry at the left index. Either button dismisses the dialog
 * and then forwards BUTTON_NEGATIVE or BUTTON_POSITIVE to the supplied listener. The caller then
 * reads the choice back through getSelectedValues or getSelectedBranch.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.component.numberpicker.NumberPicker;
import com.dranevex.zhiwang.Config;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.BranchBankInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseBankLocationDialog extends Dialog implements DialogInterface, View.OnClickListener {

    private TextView titleView;

    private TextView negativeButton;
    private TextView positiveButton;

    private NumberPicker leftPicker;
    private NumberPicker rightPicker;

    private FrameLayout rightPickerContainer;

    private String[] leftValues = null;
    private String[] rightValues = null;
    /**
     * Left null in branch-array mode, and initViews uses that to skip filling the right wheel.
     */
    private HashMap<String, String[]> branchMap;

    private BranchBankInfo[] branchInfos;

    private String title = "";
    private OnClickListener clickListener;

    public ChooseBankLocationDialog(Context context, String title, HashMap<String, String[]> branchMap, OnClickListener clickListener) {
        super(context, R.style.ThemeDialogCustom);
        setContentView(R.layout.dialog_choose_bank_location);
        setCanceledOnTouchOutside(false);

        this.clickListener = clickListener;
        this.branchMap = branchMap;

        // Must run before initViews, which reads leftValues to configure the left wheel.
        leftValues = filterAvailableProvinces();

        this.title = title;
        initViews();
    }

    public ChooseBankLocationDialog(Context context, String title, BranchBankInfo[] branchBankInfos, OnClickListener clickListener) {
        super(context, R.style.ThemeDialogCustom);
        setContentView(R.layout.dialog_choose_bank_location);
        setCanceledOnTouchOutside(false);

        this.clickListener = clickListener;

        branchInfos = branchBankInfos;

        this.title = title;

        // At this point leftPicker is still null, so updateLeftPicker only stores leftValues, and
        // initViews then applies them to the wheel.
        loadBranchNames();

        initViews();
        rightPickerContainer.setVisibility(View.GONE);
    }

    private String[] filterAvailableProvinces() {
        ArrayList<String> provinces = new ArrayList<String>();
        for (int i = 0; i < Config.PROVINCES.length; i++) {
            if (branchMap.get(Config.PROVINCES[i]) != null) {
                provinces.add(Config.PROVINCES[i]);
            }
        }

        // toArray with a one-slot array returns that slot holding null when no province matches,
        // so the wheel still gets one (null) entry.
        return provinces.toArray(new String[1]);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        negativeButton = (TextView) findViewById(R.id.tv_negative);
        positiveButton = (TextView) findViewById(R.id.tv_positive);
        leftPicker = (NumberPicker) findViewById(R.id.np_picker_left);
        rightPicker = (NumberPicker) findViewById(R.id.np_picker_right);
        rightPickerContainer = (FrameLayout) findViewById(R.id.fl_picker_right);

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        titleView.setText(title);

        if (leftValues != null) {
            leftPicker.setMinValue(0);
            leftPicker.setMaxValue(leftValues.length - 1);
            leftPicker.setDisplayedValues(leftValues);
        }

        if (branchMap != null) {
            // Shows the first province's list, and a missing list is replaced by a single null
            // entry.
            rightValues = branchMap.get(leftValues[0]);
            if (rightValues == null) {
                rightValues = new String[1];
            }
            updateRightPicker(0);
        }

        leftPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // In branch-array mode rightValues stays null, so moving the left wheel leaves the
                // hidden right wheel untouched.
                if (ChooseBankLocationDialog.this.rightValues != null) {
                    ChooseBankLocationDialog.this.rightValues = ChooseBankLocationDialog.this.branchMap.get(leftValues[newVal]);
                    // The old index is passed so updateRightPicker can compare the previous
                    // province's list length with the new one.
                    updateRightPicker(oldVal);
                }
            }
        });
    }

    private void updateLeftPicker(String[] branchNames) {
        if (leftPicker != null) {
            // When the new array is longer, it is installed before the range is widened, and
            // otherwise the range is narrowed first. Either way the range never exceeds the
            // current displayed array.
            if (leftPicker.getDisplayedValues() != null && branchNames.length > leftValues.length) {
                leftPicker.setDisplayedValues(branchNames);
                leftPicker.setMinValue(0);
                leftPicker.setMaxValue(branchNames.length - 1);

            } else {
                leftPicker.setMinValue(0);
                leftPicker.setMaxValue(branchNames.length - 1);
                leftPicker.setDisplayedValues(branchNames);

            }
        }

        // Stored even when the wheel does not exist yet, so initViews can use it later.
        leftValues = branchNames;
    }

    private void updateRightPicker(int oldPosition) {
        // Example: moving from a province with 3 branches to one with 5 gives 3 < 5, so the 5
        // names are set before the max value grows to 4.
        if (rightPicker.getDisplayedValues() != null && branchMap.get(leftValues[oldPosition]).length < rightValues.length) {
            rightPicker.setDisplayedValues(rightValues);
            rightPicker.setMinValue(0);
            rightPicker.setMaxValue(rightValues.length - 1);

        } else {
            rightPicker.setMinValue(0);
            rightPicker.setMaxValue(rightValues.length - 1);
            rightPicker.setDisplayedValues(rightValues);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on either button even when no listener is set.
        dismiss();
        if (clickListener == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.tv_negative:
                clickListener.onClick(this, BUTTON_NEGATIVE);
                break;
            case R.id.tv_positive:
                clickListener.onClick(this, BUTTON_POSITIVE);

                break;
        }

    }

    /**
     * Returns zero to two names, skipping any side whose wheel index falls outside its array, and
     * an entry can be null from a placeholder array.
     */
    public ArrayList<String> getSelectedValues() {
        ArrayList<String> result = new ArrayList<String>();
        if (leftValues != null && leftPicker.getValue() < leftValues.length) {
            result.add(leftValues[leftPicker.getValue()]);
        }

        if (rightValues != null && rightPicker.getValue() < rightValues.length) {
            result.add(rightValues[rightPicker.getValue()]);
        }

        return result;
    }

    public BranchBankInfo getSelectedBranch() {
        // Only meaningful in branch-array mode, where the left wheel positions match branchInfos
        // one to one.
        return branchInfos[leftPicker.getValue()];
    }

    /**
     * Swaps in new branches and refreshes the left wheel with their names.
     */
    public void setBranchInfos(BranchBankInfo[] branchBankInfos) {
        this.branchInfos = branchBankInfos;
        loadBranchNames();
    }

    private void loadBranchNames() {
        ArrayList<String> branchNames = new ArrayList<String>();
        for (BranchBankInfo branchBankInfo : branchInfos) {
            branchNames.add(branchBankInfo.branch_name);
        }

        // An empty branch array yields a single null name, through the same toArray behaviour as
        // the province filter.
        updateLeftPicker(branchNames.toArray(new String[1]));
    }
}
