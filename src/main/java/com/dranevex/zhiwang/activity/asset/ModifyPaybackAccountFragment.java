/*
 * Shows the two payback account choices for an asset and passes the user's picks to a
 * ModifyPaybackAccountContract.Presenter. The presenter fills the views through the show*
 * callbacks, and each of those stores a KeyValue as the tag of a radio button. Checking a radio
 * reads that tag back and hands its id to presenter.applyNewAccount. setPresenter must run before
 * onResume, because onResume calls presenter.start.
 */
package com.dranevex.zhiwang.activity.asset;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.contracts.ModifyPaybackAccountContract;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.Util;

public class ModifyPaybackAccountFragment extends Fragment implements ModifyPaybackAccountContract.View {

    private TextView hintText;
    private TextView bottomRuleHint;
    private TextView descriptionTopTop;
    private TextView descriptionTopBottom;
    private TextView descriptionBottomRight;
    private RadioButton topRadio;
    private RadioButton bottomRadio;
    private Button confirmButton;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private ModifyPaybackAccountContract.Presenter presenter;

    @Override
    public void setPresenter(ModifyPaybackAccountContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modify_payback_account, container, false);

        hintText = (TextView) view.findViewById(R.id.tv_hint);
        bottomRuleHint = (TextView) view.findViewById(R.id.tv_bottom_rule_hint);
        descriptionTopTop = (TextView) view.findViewById(R.id.tv_description_top_top);
        descriptionTopBottom = (TextView) view.findViewById(R.id.tv_description_top_bottom);
        descriptionBottomRight = (TextView) view.findViewById(R.id.tv_description_bottom_right);
        topRadio = (RadioButton) view.findViewById(R.id.rb_top);
        bottomRadio = (RadioButton) view.findViewById(R.id.rb_bottom);
        confirmButton = (Button) view.findViewById(R.id.bt_confirm);
        topContainer = (ViewGroup) view.findViewById(R.id.top_vg);
        bottomContainer = (ViewGroup) view.findViewById(R.id.bottom_vg);

        bindListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so the views are refilled from the
        // presenter's options each time the screen comes back.
        presenter.start();
    }

    private void bindListeners() {
        // Both radios share this listener. Uncheck events are ignored, so the setChecked(false)
        // calls in handleRadioChecked do not run it a second time.
        CompoundButton.OnCheckedChangeListener onRadioCheckListener = (buttonView, isChecked) -> {
            if (isChecked) {
                handleRadioChecked(buttonView.getId());
            }
        };

        topRadio.setOnCheckedChangeListener(onRadioCheckListener);
        bottomRadio.setOnCheckedChangeListener(onRadioCheckListener);

        confirmButton.setOnClickListener(v -> {
            // isAccountValid returns true when it has just shown a confirmation dialog, and that
            // dialog sends the request itself. So the request is made here only when no dialog
            // appeared.
            if (!presenter.isAccountValid()) {
                presenter.requestSmsCode();
            }
        });
    }

    /**
     * Keeps the two radios mutually exclusive by hand and recolours the descriptions to mark the
     * chosen side. The radio's tag is expected to hold the KeyValue set by showBankInfo or
     * showAccountInfo.
     */
    private void handleRadioChecked(int checkedId) {
        switch (checkedId) {
            case R.id.rb_top:
                bottomRadio.setChecked(false);
                descriptionTopBottom.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
                descriptionBottomRight.setTextColor(Util.getColorSafe(getContext(), R.color.e_hint));
                KeyValue topKeyValue = (KeyValue) topRadio.getTag();
                // The option's id, as a string, becomes the account that requestSmsCode later
                // sends.
                presenter.applyNewAccount(String.valueOf(topKeyValue.id));
                break;
            case R.id.rb_bottom:
                topRadio.setChecked(false);
                descriptionTopBottom.setTextColor(Util.getColorSafe(getContext(), R.color.e_hint));
                descriptionBottomRight.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
                KeyValue bottomKeyValue = (KeyValue) bottomRadio.getTag();
                presenter.applyNewAccount(String.valueOf(bottomKeyValue.id));
        }
    }

    @Override
    public void showAccountNumber(String accountNumber) {
        hintText.setText(accountNumber);
    }

    @Override
    public void showTip(String popTip, int colorRes) {
        bottomRuleHint.setText(popTip);
        bottomRuleHint.setTextColor(Util.getColorSafe(getContext(), colorRes));
    }

    @Override
    public void showBankInfo(KeyValue bankInfo) {
        descriptionTopTop.setText(bankInfo.key);
        descriptionTopBottom.setText(bankInfo.value);
        // The tag must be set before setChecked, because checking runs handleRadioChecked, which
        // reads the tag. An extra of "1", in any case, marks this option as the current choice.
        topRadio.setTag(bankInfo);
        topRadio.setChecked(bankInfo.extra.equalsIgnoreCase("1"));
    }

    @Override
    public void showAccountInfo(KeyValue accountInfo) {
        descriptionBottomRight.setText(accountInfo.key);
        bottomRadio.setTag(accountInfo);
        bottomRadio.setChecked(accountInfo.extra.equalsIgnoreCase("1"));
    }

    @Override
    public void setSubmitEnabled(boolean isEnabled) {
        // Disabling also locks both radios so the choice can't change, and greys the top option's
        // lower description.
        confirmButton.setEnabled(isEnabled);
        bottomRadio.setEnabled(isEnabled);
        topRadio.setEnabled(isEnabled);
        if (!isEnabled) {
            descriptionTopBottom.setTextColor(Util.getColorSafe(getContext(), R.color.e_hint));
        }
        confirmButton.setEnabled(isEnabled);
    }

    @Override
    public ProgressDialog getProgressDialog() {
        // Each call shows a new progress dialog, which the presenter hands to its request
        // listener.
        return DialogUtil.showProgressDialog(getContext());
    }

    @Override
    public void showPhoneNumber(String message) {
        TopSnackbarUtil.show(getContext(), message);
    }

    @Override
    public void showPaybackInfo(KeyValue keyValue) {
        // The key is used as the alert text. Confirming sends the request that the confirm button
        // held back.
        DialogUtil.buildMessageDialog(getContext(), keyValue.key, getString(R.string.string_confirm), (dialogInterface, i) -> {
            presenter.requestSmsCode();
        }).show();
    }

    @Override
    public void onAccountModified() {
        // Reports success to whatever started the host activity for a result, then closes it.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void showTitleRes(int visibility) {
        // Shows or hides the whole top option block. The presenter passes View.GONE when either of
        // its two source entries is missing.
        topContainer.setVisibility(visibility);
    }

    @Override
    public void showButtonText(int visibility) {
        bottomContainer.setVisibility(visibility);
    }
}
