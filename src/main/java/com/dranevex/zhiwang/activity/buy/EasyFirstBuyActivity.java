/*
 * Runs a first-purchase screen where the user enters a real name, ID number, amount and bank card,
 * picks a bank, and may apply a coupon or bonus. Each edit of the amount goes through
 * InputAmountWatcher, which refreshes the expected interest, the base class amount state, the
 * bonus and coupon view and, for two product kinds, the payback view. The buy button is enabled
 * only while the five watched fields pass their rules and bankInfo holds a bank id. Pressing buy
 * checks the amount against the chosen bank, verifies the real name with the server, and only on a
 * success code calls submitBuy, which sends bank, bonus and payback parameters to submitOrder.
 * Results from other screens come back through onActivityResult, which fills bank and bankInfo for
 * the buy path to read.
 */
package com.dranevex.zhiwang.activity.buy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.view.annotation.TextOverride;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.RealNameInfo;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.EditTextFormatHint;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.PaybackInfoView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Layout and view fields are bound by the injection annotations; product, couponData, bonusData,
 * selectedCoupon, bankInfo, handler and the order helpers are not declared here and come from the
 * BuyBaseActivity hierarchy.
 */
@ContentView(R.layout.activity_easy_first_buy)
public class EasyFirstBuyActivity extends BuyBaseActivity implements BuyBaseActivity.IUIChainReaction, Clickable, PaybackInfoView.OnDateChangedListener {
    @ViewInject(R.id.cet_name)
    private ClearableEditText nameEdit;
    @ViewInject(R.id.cet_identity)
    private ClearableEditText identityEdit;
    @ViewInject(R.id.tv_warning)
    private TextView warningText;
    @ViewInject(R.id.cet_amount)
    private ClearableEditText amountEdit;
    @ViewInject(R.id.tv_expected)
    private TextView expectedText;
    @ViewInject(R.id.tv_expected_interest)
    private TextView expectedInterestText;
    @ViewInject(R.id.tv_yuan)
    private TextView yuanText;
    @ViewInject(R.id.protocol_view)
    private ProtocolView protocolView;
    @ViewInject(R.id.bt_buy)
    @TextOverride("立即购买")
    private Button buyButton;
    @ViewInject(R.id.tv_identity_format_error)
    private TextView identityFormatErrorText;
    /**
     * Not injected: created in initViews and never added to the layout, so it only feeds
     * GroupClickableWatcher.
     */
    private TextView verifyNumText;
    @ViewInject(R.id.cet_card)
    private ClearableEditText cardEdit;
    @ViewInject(R.id.ll_bank_info)
    private View bankInfoLayout;
    @ViewInject(R.id.tv_bank_name)
    private TextView bankNameText;
    @ViewInject(R.id.tv_service_phone)
    private TextView servicePhoneText;
    @ViewInject(R.id.pi_payback_info)
    private PaybackInfoView paybackInfoView;
    @ViewInject(R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusAndCouponView;

    /**
     * Set only in onActivityResult when a bank screen returns; the buy path reads its per-payment
     * limit, so it stays null until a bank is chosen.
     */
    private Bank bank;
    /**
     * Last validity reported for the field group, kept so the button can be re-evaluated once a
     * bank id arrives without waiting for another edit.
     */
    private boolean clickable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        TrackingUtil.trackPageEvent(this, "firstbuy", new HashMap<String, String>());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills name and ID from the record saved after a successful verification, so a
        // returning user does not retype them; any exception is only printed so resume goes on.
        RealNameInfo realNameInfo = SharedPrefsUtil.getRealNameInfo();
        if (realNameInfo != null) {
            try {
                nameEdit.setText(realNameInfo.name);
                identityEdit.setText(realNameInfo.idCardNumber);
                identityEdit.requestFocus();
                // Puts the cursor after the restored ID number rather than at its start.
                identityEdit.setSelection(identityEdit.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The hint is set again and the current text replayed through onAmountChanged on each
        // resume, so base class amount state matches what the field shows.
        amountEdit.setHint(product.amount_limit_info);
        onAmountChanged(amountEdit.getText().toString().trim());
        Map<String, String> params = getTrackParams();
        params.put("process", "首次购买");
        // Name and ID inputs are tracked with a process key, while amount and card below are
        // tracked with the page name.
        ContextUtil.trackInput(this, nameEdit, "input", "姓名", params);
        ContextUtil.trackInput(this, identityEdit, "input", "身份证", params);
        Map<String, String> params1 = getTrackParams();
        params1.put("page", getPageName().toString());
        ContextUtil.trackInput(this, amountEdit, "input", "购买金额", params1);
        ContextUtil.trackInput(this, cardEdit, "input", "卡号", params1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar home button does not leave directly; it logs a cancel event and asks for
            // confirmation, and returning true stops the default up handling.
            case android.R.id.home:
                Map<String, String> params = getTrackParams();
                params.put("process", "首次成功");
                TrackingUtil.trackEvent(this, "cancel", "", params);
                showCancelDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first back key event is handled here; auto-repeated events from a held key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Map<String, String> params = getTrackParams();
            params.put("process", "首次成功");
            TrackingUtil.trackEvent(this, "cancel", "", params);
            showCancelDialog();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Sends the trimmed name and ID for verification behind a progress dialog, which both
     * callbacks dismiss before acting on the result.
     */
    private void submitRealNameVerify() {
        final String name = nameEdit.getText().toString().trim();
        final String identity = identityEdit.getText().toString().trim();
        final Dialog dialog = DialogUtil.showProgressDialog(this);
        UserHttper.verifyRealName(name, identity, new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                dialog.dismiss();
                int returnCode = response.optInt("return_code");
                String returnMessage = response.optString("return_message");
                // Codes 300 and 301 show a verification error dialog, 302 and 0 both count as
                // verified and continue to the order, and any other code only shows the server
                // message.
                switch (returnCode) {
                    case 300:
                    case 301:
                        showRealNameError(returnCode, returnMessage);
                        break;
                    case 302:
                    case 0: {
                        User user = QxfApplication.getUser();
                        user.has_realname_verify = true;
                        // The user record and the saved info take the field text again without
                        // trimming, while the request above used trimmed values.
                        user.name = nameEdit.getText().toString();
                        QxfApplication.setUser(user);
                        // The order starts before the real-name info is saved; the saved record is
                        // what onResume later uses to refill the form.
                        submitBuy();
                        RealNameInfo realNameInfo = new RealNameInfo();
                        realNameInfo.name = nameEdit.getText().toString();
                        realNameInfo.idCardNumber = identityEdit.getText().toString();
                        SharedPrefsUtil.saveRealNameInfo(realNameInfo);
                        break;
                    }
                    default:
                        showMessage(returnMessage, 0);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                handleError(error);
            }
        });
    }

    /**
     * Builds the error dialog from the server message; for 300 the builder gets a label with a
     * null listener, for 301 a label whose listener calls backToHome, and other codes add neither.
     */
    private void showRealNameError(final int returnCode, String returnMessage) {
        AlertDialog.Builder builder = DialogUtil.newBuilder(this)
                .a("实名认证失败").b(returnMessage);
        switch (returnCode) {
            case 300:
                builder.b("返回修改", null);
                break;
            case 301:
                builder.b("返回首页", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToHome();
                    }
                });
                break;
        }
        displayDialog(builder.b());
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
        boolean accountOk = clickable && bankInfo.containsKey("bank_id");
        setButtonEnabled(accountOk, buyButton);
    }

    private void initViews() {
        // The warning line appears only when the product has a non-empty buy warning; otherwise it
        // takes no space.
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(product.buy_warn);
        } else {
            warningText.setVisibility(View.GONE);
        }
        // Off-screen field that is only filled while the protocol is accepted, so the group watcher checks it
        verifyNumText = new TextView(this);
        // Starts filled, so the group treats the protocol as accepted until the checkbox listener
        // below clears the text.
        verifyNumText.setText("123456");
        protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                verifyNumText.setText(isChecked ? "123456" : "");
            }
        });
        // Binds the product's protocol at first; choosing a bank whose own protocol is set
        // replaces it in onActivityResult.
        bindProtocol(product.protocol_entity, protocolView);
        // Listeners run in the order they are added, so the decimal watcher handles each edit
        // before InputAmountWatcher recalculates from the text.
        amountEdit.addTextChangedListener(new DecimalTextWatcher());
        amountEdit.addTextChangedListener(new InputAmountWatcher());
        // The interest label and its value and unit views are shown only when the product supplies
        // an interest tip.
        if (!TextUtils.isEmpty(product.interest_tip)) {
            expectedText.setText(product.interest_tip);
            expectedInterestText.setVisibility(View.VISIBLE);
            yuanText.setVisibility(View.VISIBLE);
        }
        bonusAndCouponView.init(couponData, bonusData, buyButton, "0");
        bonusAndCouponView.setOnCouponClickListener(this);
        // A default coupon is preselected only when at least one suitable coupon exists and a
        // default is given; otherwise selectedCoupon keeps its existing value.
        if (couponData != null && couponData.suitable_coupons != null && couponData.suitable_coupons.length > 0) {
            if (couponData.default_coupon != null) {
                selectedCoupon = couponData.default_coupon;
                bonusAndCouponView.setCoupon(selectedCoupon);
            }
        }
        refreshCoupons();
        // The same product-kind and payback_info test is repeated in submitBuy to decide whether a
        // payback day is sent.
        boolean showPaybackInfo = (product.isYueXiTong() || product.isYueYingBao()) && product.payback_info != null;
        if (showPaybackInfo) {
            paybackInfoView.setVisibility(View.VISIBLE);
            paybackInfoView.setPaybackInfo(product.payback_info);
            paybackInfoView.setCoupon(selectedCoupon);
            paybackInfoView.setOnDateChangedListener(this);
        }
        // Shows a format hint under the ID field while its text breaks the identity_id rule.
        identityEdit.addTextChangedListener(new EditTextFormatHint(identityFormatErrorText, "identity_id", RuleUtil.RULES));
        // Views and rule names pair by position, so both arrays must keep the same length and
        // order; the last pair ties protocol acceptance into the button state.
        GroupClickableWatcher.watch(this, new TextView[]{nameEdit, identityEdit, amountEdit, cardEdit, verifyNumText},
                new String[]{"string", "identity_id", "string", "string", "verify_num"});

        buyButton.setOnClickListener(this);
        // Starts disabled until the watcher reports every field valid.
        setClickable(false);
        setUIChainReaction(this);
        Util.setServicePhone(this, servicePhoneText);
        Util.formatCardNumber(cardEdit);

        bankInfoLayout.setOnClickListener(this);

        if (getIntent() != null && getIntent().getStringExtra("name") != null) {
            String name = getIntent().getStringExtra("name");
            if (!TextUtils.isEmpty(name)) {
                // Long names are masked in the card hint: a seven-character name keeps its first
                // five characters followed by three asterisks.
                if (name.length() > 5) {
                    name = name.substring(0, 5) + "***";
                }
                cardEdit.setHint(getString(R.string.card_hint_with_name, name));
            }
        }
        // Focus moves to the amount field through the handler after a 500 ms delay rather than
        // immediately during setup.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                amountEdit.requestFocus();
            }
        }, 500);
    }

    @Override
    public void refreshCoupons() {
        bonusAndCouponView.refresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the bank list with request code 3001, whose result is handled in
            // onActivityResult.
            case R.id.ll_bank_info:
                startActivityForResult(buildIntent(SupportBankListActivity.class), 3001);
                TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
                break;
            case R.id.bt_buy:
                Callable callable = new Callable() {
                    @Override
                    public Object call() {
                        // This path sets the amount to the bank's per-payment limit divided by 100
                        // with integer division, for example 5000050 becomes 50000, then verifies
                        // with that amount.
                        amountEdit.setText(String.valueOf(bank.max_amount_per_pay / 100L));
                        amountEdit.setSelection(amountEdit.getText().toString().length());
                        submitRealNameVerify();
                        return null;
                    }
                };
                // checkAmount receives the callable as an alternative route; when it returns true,
                // verification starts with the entered amount.
                boolean check = checkAmount(getInputAmount(amountEdit), getPayAmount(), bank, callable);
                if (check) {
                    submitRealNameVerify();
                }
                TrackingUtil.onEvent(this, "Button", "Click", "立即购买");
                break;
            case R.id.bt_get_sms_code:
                // Spaces are stripped from the card number before it is sent with the current
                // card's bank id and the entered amount.
                sendSmsCode(cardEdit.getText().toString().replaceAll(" ", ""), currentCard.bank_id, "", getInputAmount(amountEdit));
                if (smsCountdown != null) {
                    smsCountdown.start();
                }
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Converts the entered amount with BuyUtil.toCent and subtracts the discount from the selected
     * coupon and bonus, so an input of 100000 cents with a 500 discount gives 99500.
     */
    private long getPayAmount() {
        long totalCent = BuyUtil.toCent(getInputAmount(amountEdit));
        long discountCent = calcDiscount(selectedCoupon, getInputAmount(amountEdit), bonusAndCouponView.getBonus());
        return totalCent - discountCent;
    }

    private int getBonusId() {
        // Yields 0 when no bonus is chosen; submitBuy sends this value as order_deduct_id.
        return bonusAndCouponView.getBonus() == null ? 0 : bonusAndCouponView.getBonus().bonus_id;
    }

    private void submitBuy() {
        // Missing bankInfo keys fall back to bank id 0 and empty strings, so the order can be
        // built whichever bank screen filled the map.
        long bankId = bankInfo.containsKey("bank_id") ? Long.parseLong(bankInfo.get("bank_id")) : 0;
        String phone = bankInfo.containsKey("phone") ? bankInfo.get("phone") : "";
        String province = bankInfo.containsKey("province") ? bankInfo.get("province") : "";
        String city = bankInfo.containsKey("city") ? bankInfo.get("city") : "";
        // Spaces are removed so only the digits of the card number are submitted.
        String bankCardNumber = cardEdit.getText().toString().replaceAll(" ", "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("bank_id", String.valueOf(bankId));
        params.put("reserve_phone", phone);
        params.put("province", province);
        params.put("city", city);
        params.put("order_deduct_id", String.valueOf(getBonusId()));
        if ((product.isYueXiTong() || product.isYueYingBao()) && product.payback_info != null) {
            params.put("payback_day", paybackInfoView.getSelectedDay());
        }
        submitOrder(getInputAmount(amountEdit), bankCardNumber, "", product.name, true, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks whether the coupon change affects interest before selectedCoupon is replaced,
        // since the comparison needs the old value; amount and interest are recalculated only when
        // it does.
        if (requestCode == couponRequestCode && resultCode == RESULT_OK && data.getExtras().containsKey("selected_coupon")) {
            Coupon coupon = (Coupon) data.getExtras().get("selected_coupon");
            boolean couponChanged = isCouponChanged(coupon, selectedCoupon);
            selectedCoupon = coupon;
            paybackInfoView.setCoupon(selectedCoupon);
            bonusAndCouponView.setCoupon(coupon);
            refreshCoupons();
            if (couponChanged) {
                onAmountChanged(amountEdit.getText().toString().trim());
                updateExpectedInterest(amountEdit.getText().toString().trim());
            }
        }
        // Codes 3004 and 3005 return a bank, phone and card number and submit the order at once;
        // 3005 also carries province and city, which submitBuy otherwise sends as empty.
        if (resultCode == RESULT_OK && requestCode == 3004) {
            bank = (Bank) data.getSerializableExtra("bank");
            String phoneNumber = data.getStringExtra("phone");
            String cardNumber = data.getStringExtra("bank_card_number");
            bankInfo.put("bank_id", String.valueOf(bank.bank_id));
            bankInfo.put("phone", phoneNumber);
            bankInfo.put("bank_card_number", cardNumber);
            cardEdit.setText(cardNumber);
            bankNameText.setText(bank.bank_name);
            submitBuy();
        } else if (resultCode == RESULT_OK && requestCode == 3005) {
            bank = (Bank) data.getSerializableExtra("bank");
            String phoneNumber = data.getStringExtra("phone");
            String cardNumber = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");
            bankInfo.put("bank_id", String.valueOf(bank.bank_id));
            bankInfo.put("phone", phoneNumber);
            bankInfo.put("bank_card_number", cardNumber);
            bankInfo.put("province", province);
            bankInfo.put("city", city);
            cardEdit.setText(cardNumber);
            bankNameText.setText(bank.bank_name);
            submitBuy();
        } else if (resultCode == RESULT_OK && requestCode == 3001) {
            // Uses the chosen bank's protocol when it has one, otherwise falls back to the
            // product's protocol.
            bank = (Bank) data.getSerializableExtra("bank");
            ProtocolEntity protocolEntity = product.protocol_entity;
            if (bank != null && bank.protocol_entity != null) {
                protocolEntity = bank.protocol_entity;
            }
            bindProtocol(protocolEntity, protocolView);
            bankNameText.setText(data.getStringExtra("bank_name"));
            // A missing bank_id extra is stored as "0"; setClickable checks only that the key
            // exists, so any value counts.
            bankInfo.put("bank_id", String.valueOf(data.getLongExtra("bank_id", 0)));
            // After picking a bank, focus moves to the card field and the soft keyboard is
            // requested after 500 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cardEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(cardEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
            // Re-runs the button check with the last group validity now that bankInfo holds a bank
            // id.
            setClickable(clickable);
        }
    }

    // Whether switching from the old coupon to the new one changes the expected interest
    private boolean isCouponChanged(Coupon newCoupon, Coupon oldCoupon) {
        // For example, old and new add-interest coupons with equal unit_interest give false, while
        // moving from no coupon to a multiple coupon gives true.
        boolean result = false;
        if (newCoupon == null) {
            if (oldCoupon != null) {
                result = oldCoupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST
                        || oldCoupon.coupon_type == Coupon.COUPON_TYPE_MULTIPLE;
            }
        } else if (newCoupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST) {
            if (oldCoupon == null || oldCoupon.coupon_type != Coupon.COUPON_TYPE_ADD_INTEREST
                    || newCoupon.unit_interest != oldCoupon.unit_interest) {
                result = true;
            }
        } else if (newCoupon.coupon_type == Coupon.COUPON_TYPE_MULTIPLE) {
            if (oldCoupon == null || oldCoupon.coupon_type != Coupon.COUPON_TYPE_MULTIPLE
                    || newCoupon.unit_interest != oldCoupon.unit_interest) {
                result = true;
            }
        } else {
            // Moving to any other coupon type counts only when the old coupon added interest or was
            // a multiple coupon.
            if (oldCoupon != null && (oldCoupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST
                    || oldCoupon.coupon_type == Coupon.COUPON_TYPE_MULTIPLE)) {
                result = true;
            }
        }
        return result;
    }

    private void updateExpectedInterest(String amount) {
        // An empty amount shows 0.00 instead of parsing, since BigDecimal would throw on an empty
        // string.
        if (!TextUtils.isEmpty(amount)) {
            String interestText = calcInterestText(amount);
            expectedInterestText.setText(interestText);
        } else {
            expectedInterestText.setText("0.00");
        }
    }

    /**
     * Picks one rate and multiplies it by the amount with BigDecimal, then formats with
     * formatMoney; an amount of 1000 at 0.05 per unit gives 50 before formatting.
     */
    private String calcInterestText(String amount) {
        String interestText;
        double unitRate;
        // This check comes first, so such a product uses the selected plan's rate even if the
        // product also has an interest range; only an add-interest coupon overrides it.
        if (product.isFangDaiBao()) {
            unitRate = selectedPlan.unit_interest;
            if (selectedCoupon != null && selectedCoupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST) {
                unitRate = selectedCoupon.unit_interest;
            }
            interestText = "" + formatMoney(new BigDecimal(amount).multiply(new BigDecimal(unitRate)).doubleValue());
        } else if (product.max_unit_interest > 0) {
            unitRate = product.min_unit_interest;
            interestText = "" + formatMoney(new BigDecimal(amount).multiply(new BigDecimal(unitRate)).doubleValue());
            interestText += "~";
            unitRate = product.max_unit_interest;
            interestText += formatMoney(new BigDecimal(amount).multiply(new BigDecimal(unitRate)).doubleValue());
        } else if (product.isYueXiTong() || product.isYueYingBao()) {
            // Payback products use the rate for the day chosen in the payback view.
            unitRate = paybackInfoView.getSelectedInterest();
            interestText = "" + formatMoney(new BigDecimal(amount).multiply(new BigDecimal(unitRate)).doubleValue());
        } else {
            unitRate = product.unit_interest;
            // Other products take the coupon's rate when it adds interest or is a multiple coupon.
            if (selectedCoupon != null && (selectedCoupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST
                    || selectedCoupon.coupon_type == Coupon.COUPON_TYPE_MULTIPLE)) {
                unitRate = selectedCoupon.unit_interest;
            }
            interestText = "" + formatMoney(new BigDecimal(amount).multiply(new BigDecimal(unitRate)).doubleValue());
        }
        return interestText;
    }

    private void showCancelDialog() {
        // Dialog texts come from configuration stored in shared preferences, not from resources.
        String cancelText = SharedPrefsUtil.getConfigText("cancel_action_cancel");
        String confirmText = SharedPrefsUtil.getConfigText("cancel_action_confirm");
        String warningTip = SharedPrefsUtil.getConfigText("cancel_action_tip");
        showRecheckDialog(cancelText, confirmText, warningTip);
    }

    @Override
    public void refreshInterest() {
        String amount = getInputAmount(amountEdit);
        updateExpectedInterest(amount);
    }

    private void showRecheckDialog(final String cancelText, final String confirmText, String warningTip) {
        AlertDialog dialog = DialogUtil.newBuilder(this)
                .b(warningTip)
                .b(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> params = getTrackParams();
                        params.put("status", cancelText);
                        params.put("process", "首次购买");
                        TrackingUtil.trackEvent(EasyFirstBuyActivity.this, "recheck", "", params);
                        exitPage();
                    }
                })
                .a(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("status", confirmText);
                        TrackingUtil.trackEvent(EasyFirstBuyActivity.this, "recheck", "", params);
                    }
                }).b();
        displayDialog(dialog);
    }

    /**
     * Normalizes the typed amount, then sends it to interest, base class, bonus and coupon, and
     * payback updates in that order.
     */
    class InputAmountWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString().trim();
            content = StringUtil.normalizeNumber(content);
            updateExpectedInterest(content);
            onAmountChanged(content);
            bonusAndCouponView.setAmount(content);
            // Unlike initViews and submitBuy, this check does not require payback_info.
            if (product.isYueYingBao() || product.isYueXiTong()) {
                paybackInfoView.setAmount(content);
            }
        }
    }
}
