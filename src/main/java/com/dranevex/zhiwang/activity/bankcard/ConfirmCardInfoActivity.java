/*
 * Lets the user review and correct bank-card details and returns the edited values to the caller
 * as the activity result. The behaviour depends on the "confirm_card_info_type" extra. Type 0
 * focuses the phone field. Type 1 adds a province and city picker backed by AddressData. Type 2
 * makes the card number editable and lets the user pick a bank in SupportBankListActivity.
 * fillInputs records the starting values from the intent, and every edit (text watchers, bank
 * result, address choice) goes through updateBottomButton, which compares the current values
 * against that baseline with hasChanges and checks them with isInputComplete. The server message
 * carried in the intent is shown as a dialog on open, and again when the button is pressed with
 * nothing changed.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.OnAddressSelectedListener;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.Province;
import com.dranevex.zhiwang.dialog.SelectAddressDialog;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.PhoneTextWatcher;
import com.dranevex.zhiwang.util.ConfigCallback;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.IClickCallback;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.MsgAlertHandle;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Layout(R.layout.activity_confirm_card_info)
public class ConfirmCardInfoActivity extends BaseActivity implements TextWatcher, View.OnClickListener, OnAddressSelectedListener {

    @InjectView(R.id.rl_bank_info)
    RelativeLayout bankInfoLayout;
    @InjectView(R.id.rl_card_address)
    RelativeLayout cardAddressLayout;
    @InjectView(R.id.tv_card_master_name)
    TextView cardMasterName;
    @InjectView(R.id.tv_bank_name)
    TextView bankName;
    @InjectView(R.id.iv_more_info)
    ImageView moreInfoIcon;
    @InjectView(R.id.iv_master_more)
    ImageView masterMoreIcon;
    @InjectView(R.id.tv_card_num)
    ClearableEditText cardNumInput;
    @InjectView(R.id.cet_phone_num)
    ClearableEditText phoneInput;
    @InjectView(R.id.vub_bottom)
    ViewUnifiedBottom bottomView;
    @InjectView(R.id.tv_bank_address_hint)
    TextView bankAddressHint;
    @InjectView(R.id.tv_bank_address)
    TextView bankAddressText;

    /**
     * Only built for type 1, from the "provinces" extra; the address picker and the type-1 result
     * extras depend on it.
     */
    private AddressData addressData;
    private Bank selectedBank;

    /**
     * Baseline values from the launch intent. hasChanges compares the inputs with them, so they
     * must be set before the inputs are filled.
     */
    private String savedPhone;
    private String savedCardNumber;
    private String savedBankName;
    private String savedProvince;
    private String savedCity;

    /**
     * 0, 1 or 2, read from the intent; see updateView for how each value changes which fields can
     * be edited.
     */
    private int cardInfoType = 0;

    private Province[] provinces = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cardInfoType = getIntent().getIntExtra("confirm_card_info_type", 0);

        updateView();

        // Shows the server's message as soon as the screen opens, using the same extras the bottom
        // button falls back to.
        showResultDialog();
    }

    private void updateView() {

        updateAddressVisibility();

        Util.setupBankCardInput(cardNumInput);
        phoneInput.addTextChangedListener(new PhoneTextWatcher(phoneInput));

        loadProtocolLink();

        // These watchers are attached before fillInputs fills the inputs, so its setText calls
        // already run updateBottomButton. The type branch below then forces the button off for
        // types 1 and 2.
        phoneInput.addTextChangedListener(this);
        cardNumInput.addTextChangedListener(this);

        fillInputs();

        // Only changed data is returned. Phone and card number are sent without spaces, and
        // province and city are added only for type 1, where AddressData exists.
        bottomView.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasChanges()) {
                    Intent data = new Intent();
                    data.putExtra("bank", selectedBank);
                    data.putExtra("bank_card_number", cardNumInput.getText().toString().trim().replaceAll(" ", ""));
                    data.putExtra("phone", phoneInput.getText().toString().trim().replaceAll(" ", ""));

                    if (cardInfoType == 1) {
                        data.putExtra("province", addressData.getSelectedProvince());
                        data.putExtra("city", addressData.getSelectedCity());
                    }
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    showResultDialog();
                }
            }
        });

        // Type 0 puts the cursor at the end of the pre-filled phone number. Types 1 and 2 start
        // with the bottom button disabled.
        if (cardInfoType == 0) {
            phoneInput.setFocusable(true);
            phoneInput.setFocusableInTouchMode(true);
            phoneInput.requestFocus();
            phoneInput.setSelection(phoneInput.length());
        } else if (cardInfoType == 1) {
            // The address row is visible only for type 1 (see updateAddressVisibility), so this
            // listener is the one users can actually reach.
            cardAddressLayout.setOnClickListener(this);
            bottomView.setClickable(false);
        } else if (cardInfoType == 2) {
            phoneInput.setFocusable(true);
            phoneInput.setFocusableInTouchMode(true);
            cardAddressLayout.setOnClickListener(this);
            bankInfoLayout.setOnClickListener(this);
            cardNumInput.setFocusable(true);
            cardNumInput.setFocusableInTouchMode(true);
            bottomView.setClickable(false);
        }

        masterMoreIcon.setOnClickListener(this);
        moreInfoIcon.setOnClickListener(this);

    }

    private void updateBottomButton() {
        // The bottom button is clickable only when something changed and every required field
        // passes isInputComplete.
        if (!hasChanges() || !isInputComplete()) {
            setBottomClickable(false);
            return;
        } else {
            setBottomClickable(true);
            return;
        }
    }

    /**
     * Phone validity is checked by RuleUtil after spaces are stripped. The card number and bank
     * name must be non-empty, and the address must be non-empty only while its row is shown.
     */
    private boolean isInputComplete() {
        if (!RuleUtil.isValidPhone(phoneInput.getText().toString().trim().replaceAll(" ", ""))) {
            return false;
        }
        if (TextUtils.isEmpty(cardNumInput.getText())) {
            return false;
        }
        if (TextUtils.isEmpty(bankName.getText())) {
            return false;
        }
        if (TextUtils.isEmpty(bankAddressText.getText()) && bankAddressText.isShown()) {
            return false;
        }
        return true;
    }

    /**
     * Reports a change as soon as one field differs from its baseline, checking in order card
     * number, phone, bank name, then address. A null baseline, such as no "bank_card_number"
     * extra, makes that field count as changed, because equals(null) is false.
     */
    private boolean hasChanges() {
        if (!cardNumInput.getText().toString().trim().replaceAll(" ", "").equals(savedCardNumber)) {
            return true;
        }
        if (!phoneInput.getText().toString().trim().replaceAll(" ", "").equals(savedPhone)) {
            return true;
        }
        if (!bankName.getText().toString().equals(savedBankName)) {
            return true;
        }
        // The address counts only while its row is visible, which means type 1 only.
        if (!bankAddressText.isShown()) {
            return false;
        }
        // Text built as "province city" is unchanged when it starts with savedProvince and ends
        // with savedCity. For example, with a saved "Hebei" and "Baoding", the text "Hebei
        // Baoding" is not a change. An empty address text never counts as a change.
        String addressText = bankAddressText.getText().toString().trim();
        if (!TextUtils.isEmpty(addressText)) {
            if (TextUtils.isEmpty(savedProvince) || TextUtils.isEmpty(savedCity)) {
                return true;
            } else if (!(addressText.startsWith(savedProvince) && addressText.endsWith(savedCity))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the inputs from the extras and records them as the baseline for hasChanges. The
     * holder name always comes from the current user, and the phone falls back to the user's
     * mobile_phone.
     */
    private void fillInputs() {
        // Both this method and showResultDialog read extras directly, so the screen has to be
        // launched with an extras bundle.
        Bundle bundle = getIntent().getExtras();

        cardMasterName.setText(QxfApplication.getCurrentUser().name);

        // The watcher added earlier fires on these setText calls, and the baseline is assigned
        // first so that the check reports no change for these values.
        if (bundle.containsKey("bank_card_number")) {
            savedCardNumber = bundle.getString("bank_card_number");
            cardNumInput.setText(savedCardNumber);
        }
        if (bundle.containsKey("phone")) {
            savedPhone = bundle.getString("phone");
        } else {
            savedPhone = QxfApplication.getCurrentUser().mobile_phone;
        }
        phoneInput.setText(savedPhone);
        if (bundle.containsKey("bank")) {
            selectedBank = (Bank) bundle.get("bank");
            if (selectedBank != null && selectedBank.bank_name != null) {
                bankName.setText(selectedBank.bank_name);
                savedBankName = selectedBank.bank_name;
            }
        }
        if (cardInfoType == 1) {
            // Reads the "provinces" extra as Object[] and copies it into a Province[], which means
            // type-1 launches must supply that extra.
            Object[] objects = (Object[]) bundle.get("provinces");
            provinces = Arrays.copyOf(objects, objects.length, Province[].class);
            savedProvince = bundle.getString("province");
            savedCity = bundle.getString("city");
            addressData = new AddressData(provinces, savedProvince, savedCity);
            // The address text is pre-filled only when both parts were supplied. It uses the same
            // "province city" form that hasChanges checks against.
            if (!TextUtils.isEmpty(savedProvince) && !TextUtils.isEmpty(savedCity)) {
                bankAddressText.setText(addressData.getSelectedProvince() + " " + addressData.getSelectedCity());
            }
        }
    }

    /**
     * The protocol link comes from the product's protocol entity when one exists. Otherwise it
     * comes from the about-us config loaded through loadAboutUsConfig, and a null config leaves
     * the link unset.
     */
    private void loadProtocolLink() {
        if (product != null && product.protocol_entity != null) {
            bottomView.setLinkUrl(product.protocol_entity.h5);
        } else {
            loadAboutUsConfig(new ConfigCallback() {
                @Override
                public void onUrlsLoaded(AboutUsUrls aboutUsUrls) {
                    if (aboutUsUrls == null) {
                        return;
                    }
                    bottomView.setLinkUrl(aboutUsUrls.order_protocol_url);
                }
            });
        }
    }

    private void updateAddressVisibility() {
        if (cardInfoType == 1) {
            cardAddressLayout.setVisibility(View.VISIBLE);
            bankAddressHint.setVisibility(View.VISIBLE);
        } else {
            cardAddressLayout.setVisibility(View.GONE);
            bankAddressHint.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three dialogs. A customer-service tip and contact both present give a contact
     * dialog. Otherwise a missing "alert" gives a plain message, and an alert present is shown
     * through MsgAlertHandle with an "h5" callback that opens non-empty URLs.
     */
    private void showResultDialog() {
        MsgAlert msgAlert = (MsgAlert) getIntent().getExtras().get("alert");
        String message = getIntent().getStringExtra("return_message");
        final String customerTip = getIntent().getStringExtra("customer_tip");
        final String customerPhone = getIntent().getStringExtra("customer_phone");
        if (!TextUtils.isEmpty(customerTip) && !TextUtils.isEmpty(customerPhone)) {
            showManagedDialog(DialogUtil.createAlertBuilder(this)
                    .setMessage(message)
                    .setPositiveButton(customerTip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The contact value can be a web address or a phone number: http URLs
                            // are opened, and anything else is dialled.
                            if (StringUtil.isHttpUrl(customerPhone)) {
                                ContextUtil.openUrl(ConfirmCardInfoActivity.this, customerPhone);
                            } else {
                                IntentUtil.callPhone(ConfirmCardInfoActivity.this, customerPhone);
                            }
                            TrackingUtil.onEvent(ConfirmCardInfoActivity.this, "Click", "Click", customerTip);
                        }
                    })
                    .setNegativeButton(R.string.i_known, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrackingUtil.onEvent(ConfirmCardInfoActivity.this, "Click", "Click", getString(R.string.i_known));
                        }
                    }).create());
        } else if (msgAlert == null) {
            showManagedDialog(DialogUtil.createAlertBuilder(this)
                    .setMessage(message).setPositiveButton(R.string.bt_confirm, null).create());
        } else {
            new MsgAlertHandle(this, msgAlert, message).addCallback("h5", new IClickCallback() {
                @Override
                public void onClick(String url) {
                    if (!TextUtils.isEmpty(url)) {
                        ContextUtil.openUrl(ConfirmCardInfoActivity.this, url);
                    }
                }
            }).show();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The two info icons only explain fields. The bank row starts the bank list for request
        // 3011, and the address row opens the picker.
        switch (v.getId()) {
            case R.id.iv_more_info:
                showManagedDialog(DialogUtil.createAlertBuilder(this)
                        .setTitle(R.string.reserved_phone_explain_title)
                        .setMessage(R.string.reserved_phone_explain_description)
                        .setPositiveButton(R.string.bt_confirm, null).create());
                break;
            case R.id.iv_master_more:
                showManagedDialog(DialogUtil.createAlertBuilder(this)
                        .setTitle(R.string.card_master_explain_title)
                        .setMessage(R.string.card_master_explain_description)
                        .setPositiveButton(R.string.bt_confirm, null).create());
                break;
            case R.id.rl_bank_info:
                intent = createIntentFor(SupportBankListActivity.class);
                startActivityForResult(intent, 3011);
                break;
            case R.id.rl_card_address:
                showAddressDialog();
                break;
        }
    }

    /**
     * The picker starts on the current province and city indexes, so reopening it shows the last
     * choice.
     */
    private void showAddressDialog() {
        SelectAddressDialog dialog = new SelectAddressDialog(this, addressData.getProvinces(), addressData.getCities(), addressData.getProvinceIndex(), addressData.getCityIndex());
        dialog.setOnAddressSelectedListener(this);
        dialog.show();
    }

    /**
     * Stores the picked indexes, shows the result in the same "province city" form as fillInputs,
     * and updates the button because the address is part of the change check.
     */
    @Override
    public void onAddressSelected(int provinceIndex, int cityIndex) {
        addressData.setProvinceIndex(provinceIndex);
        addressData.setCityIndex(cityIndex);
        bankAddressText.setText(addressData.getSelectedProvince() + " " + addressData.getSelectedCity());
        updateBottomButton();
    }

    private void setBottomClickable(boolean isClickable) {
        bottomView.setClickable(isClickable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择银行时
        if (requestCode == 3011 && resultCode == RESULT_OK) {
            // Sets both the displayed bank name and the Bank object returned by the bottom button,
            // then updates the button state.
            bankName.setText(data.getExtras().getString("bank_name"));
            selectedBank = (Bank) data.getSerializableExtra("bank");
            updateBottomButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Used as the watcher for both the phone and card-number fields; only the after-change hook
     * does any work.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateBottomButton();
    }

    /**
     * Turns the Province array into parallel lists of province names and per-province city names,
     * and tracks the chosen position as a pair of indexes into them.
     */
    class AddressData {
        /**
         * 所有的数据显示列表
         */
        private List<String> provinceNames = new ArrayList<>();
        private List<List<String>> cityNames = new ArrayList<>();

        /**
         * Both indexes start at 0, so if the given province or city is not found, the first
         * province and its first city are selected.
         */
        private int provinceIndex = 0;
        private int cityIndex = 0;

        public AddressData(Province[] provinces, String province, String city) {

            for (int i = 0; i < provinces.length; i++) {
                Province item = provinces[i];
                // If several provinces share the given name, the last one wins. A city index is
                // only taken from inside a matching province. For example, with [A:[a1,a2],
                // B:[b1]] and the pair B, b1, the indexes become 1 and 0.
                if (item.province_name.equals(province)) {
                    provinceIndex = i;
                }
                this.provinceNames.add(item.province_name);

                List<String> cityNames = new ArrayList<>();
                for (int j = 0; j < item.cities.length; j++) {
                    cityNames.add(item.cities[j]);
                    if (item.province_name.equals(province) && item.cities[j].equals(city)) {
                        cityIndex = j;
                    }
                }
                this.cityNames.add(cityNames);
            }
        }

        /**
         * Returns "" when the province index is outside the list or that province has no cities.
         * The city index itself is used as stored.
         */
        protected String getSelectedCity() {
            if (provinceIndex < provinceNames.size()) {
                if (cityNames.get(provinceIndex).size() > 0) {
                    return cityNames.get(provinceIndex).get(cityIndex);
                }
            }
            return "";
        }

        protected String getSelectedProvince() {
            if (provinceIndex < provinceNames.size()) {
                return provinceNames.get(provinceIndex);
            }
            return "";
        }

        /**
         * Returns the live lists, not copies, to SelectAddressDialog.
         */
        public List<String> getProvinces() {
            return provinceNames;
        }

        public List<List<String>> getCities() {
            return cityNames;
        }

        public int getProvinceIndex() {
            return provinceIndex;
        }

        public void setProvinceIndex(int provinceIndex) {
            this.provinceIndex = provinceIndex;
        }

        public int getCityIndex() {
            return cityIndex;
        }

        public void setCityIndex(int cityIndex) {
            this.cityIndex = cityIndex;
        }
    }
}
