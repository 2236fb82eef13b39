/*
 * Runs the first-purchase screen for one product. The user enters an amount, picks a pay mode
 * (bank card or balance account), chooses a coupon or bonus and accepts the protocol, and the buy
 * button's enabled state is kept in step with those inputs. initViews wires the listeners once.
 * After that, every edit to the amount or card and every tab or consent change calls
 * updateBuyButton. Tapping buy runs checkAndBuy, then proceedToBuy, then submitOrder, which calls
 * sendPayRequest. Results from the bank list, card binding, protocol and coupon screens come back
 * through onActivityResult and update the same shared state: bank, selectedCoupon and
 * trackingParams.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.balance.BalanceAccountActivity;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.PayModeSelectorView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.RiskTestNavigationView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.PaybackInfoView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

// 首次购买页面
@Layout(value = R.layout.activity_first_buy)
public class FirstBuyActivity extends BuyBaseActivity implements BuyBaseActivity.IUIChainReaction,
        PaybackInfoView.OnDateChangedListener {

    /**
     * Holds the current tab id ("bank_card" or "virtual_account"), the typed card number, the
     * reserve phone and the chosen bank; most checks below read the tab id from here.
     */
    @InjectView(R.id.pmsv_tabs)
    protected PayModeSelectorView payModeSelector;
    @InjectView(R.id.cet_amount) protected ClearableEditText amountInput;
    @InjectView(R.id.tv_warning) private TextView warningView;
    @InjectView(R.id.tv_amount_hint) private TextView amountHintView;
    @InjectView(R.id.view_risk_test_nav) private RiskTestNavigationView riskTestNav;
    @InjectView(R.id.tv_expected_interest) private TextView expectedInterestView;
    @InjectView(R.id.protocol_view) private ProtocolView protocolView;
    @InjectView(R.id.bt_buy) @Column(name = "立即出借") private Button buyButton;
    @InjectView(R.id.pi_payback_info) private PaybackInfoView paybackInfoView;
    @InjectView(R.id.tv_service_phone) private TextView servicePhoneView;
    @InjectView(R.id.bc_coupon_bonus) private BonusAndCouponView bonusAndCouponView;
    @InjectView(R.id.tv_all_in_amount) private TextView allInAmountView;
    @InjectView(R.id.ll_container_first_buy) private LinearLayout containerLayout;
    @InjectView(R.id.ll_bank_info) private View bankInfoView;
    /**
     * Set by the card-number lookup, the bank list result (3001) or a binding result (3004/3005),
     * and null until one of these arrives; checkAndBuy passes it to the limit check and reads its
     * max_amount_per_pay in the retry callback.
     */
    private Bank bank;//选择的bank

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindBonusListener(bonusAndCouponView);
        initViews();
        addBottomTips(containerLayout);
        // The page-view event is sent with an empty parameter map, after the views are wired.
        TrackingUtil.trackEvent(this, "firstbuy", new HashMap<>());
    }

    /**
     * Wires up the whole page for product. product is dereferenced without
     * a check, so it must already be set.
     */
    private void initViews() {
        payModeSelector.setProduct(product);
        payModeSelector.setFirstBuyMode(true);
        riskTestNav.setCurrentProgress(false, 2);
        // buy_warn
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningView.setVisibility(View.VISIBLE);
            warningView.setText(product.buy_warn);
        } else {
            warningView.setVisibility(View.GONE);
        }

        // value becomes the input hint and key the label above the field; when input_amount is
        // null, both keep their layout defaults.
        if (product.input_amount != null) {
            amountInput.setHint(product.input_amount.value);
            if (!TextUtils.isEmpty(product.input_amount.key)) {
                amountHintView.setText(product.input_amount.key);
            } else {
                amountHintView.setText(R.string.lend_amount);
            }
        }

        // Consent is part of the enable rule in updateBuyButton, so each toggle re-evaluates the
        // button.
        protocolView.setOnCheckedChangeListener(
                (buttonView, isChecked) -> updateBuyButton());
        bindProtocol(product.protocol_entity, protocolView);
        // TextView calls watchers in the order they were added, so DecimalTextWatcher runs before
        // InputAmountWatcher on every change.
        amountInput.addTextChangedListener(new DecimalTextWatcher());
        amountInput.addTextChangedListener(new InputAmountWatcher());
        setupAmountField(amountInput, allInAmountView);
        // Editing the card number drops the province, city and phone kept from an earlier binding,
        // so submitOrder cannot send them with a different card; bank_id is kept.
        payModeSelector.addCardNumberWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (trackingParams != null) {
                    trackingParams.remove("city");
                    trackingParams.remove("phone");
                    trackingParams.remove("province");
                }
                updateBuyButton();
            }
        });
        // A second card watcher looks up the bank for the typed number; only a non-null "bank"
        // object in the response replaces the field and goes through onBankSelected, which records
        // bank_id and refreshes the button.
        payModeSelector.addCardNumberWatcher(
                BuyUtil.createBankCardWatcher(product == null ? 0 : product.product_id,
                        new ResponseListener(this, null) {
                            @Override
                            protected boolean interceptError(VolleyError error) {
                                return false;
                            }

                            @Override
                            protected void onSuccess(JSONObject data) {
                                if (data == null) return;

                                Bank bank = GsonUtil.fromJson(data.optString("bank"), Bank.class);
                                if (bank != null) {
                                    FirstBuyActivity.this.bank = bank;
                                    onBankSelected(bank, bank.bank_name, bank.bank_id);
                                }
                            }
                        }));
        // Request code 3001 comes back to onActivityResult, which reads the chosen bank and calls
        // onBankSelected.
        payModeSelector.setChooseBankListener(view -> {
            startActivityForResult(createIntentFor(SupportBankListActivity.class), 3001);
            TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
        });
        payModeSelector.setTopUpOnClickListener(view -> {
            // 跳转到余额账户页面
            startActivity(createIntentFor(BalanceAccountActivity.class));
        });
        payModeSelector.setOnTabChangedListener(
                (tabId) -> {
                    updateBuyButton();
                });
        // Shows interest for whatever text the field holds now; a prefilled amount is set at the
        // end of this method, and the watcher recomputes it then.
        showExpectedInterest(getTrimmedText(amountInput));
        // submitOrder tests the same condition before sending payback_day, so the day is only sent
        // when this view was bound.
        if ((product.isYueXiTong() || product.isYueYingBao()) && product.yuexitong_payback_info != null) {
            paybackInfoView.setVisibility(View.VISIBLE);
            paybackInfoView.bindPaybackInfo(product.yuexitong_payback_info);
            paybackInfoView.setCoupon(selectedCoupon);
            paybackInfoView.setOnDateChangedListener(this);
        }

        Map<String, String> contentEvent = new HashMap<>();
        contentEvent.put("page", getPageParams().toString());
        contentEvent.put("process", "首购");
        ContextUtil.trackTextInput(this, amountInput, "input", "金额", contentEvent);
        buyButton.setOnClickListener(this);
        // Sets the button's first state before any input event arrives.
        updateBuyButton();
        setUIChainReaction(this);

        Util.setP2pServicePhone(this, servicePhoneView);
        bankInfoView.setOnClickListener(this);
        // Names longer than five characters are cut to their first five plus "***": a
        // seven-character name shows five characters and then "***". Empty names leave the hint
        // unchanged.
        if (getIntent() != null && getIntent().getStringExtra("name") != null) {
            String name = getIntent().getStringExtra("name");
            if (!TextUtils.isEmpty(name)) {
                if (name.length() > 5) {
                    name = name.substring(0, 5) + "***";
                }
                payModeSelector.setCardNumberHint(getString(R.string.card_hint_with_name, name));
            }
        }
        // Focus is requested 500 ms later through the base class handler, not right away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                amountInput.requestFocus();
            }
        }, 500);
        // The "amount" extra may be null; bind receives it as is, and it is written into the field
        // only after the coupon is chosen below.
        String amount = getIntent().getStringExtra("amount");
        bonusAndCouponView.bind(coupons, bonuses, buyButton, amount, payModeSelector.getCurrentTabID(), true);
        bonusAndCouponView.setOnCouponClickListener(this);
        // A coupon is preselected only when the suitable list is non-empty and a default exists. A
        // non-zero coupon_id extra picks the suitable coupon with that id. If none matches,
        // selectedCoupon keeps its earlier value. With no extra, the default is used.
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0 && coupons.default_coupon != null) {
            long couponCode = getIntent().getLongExtra("coupon_id", 0);
            if (couponCode != 0) {
                Coupon[] suitableCoupons = coupons.suitable_coupons;
                for (Coupon coupon : suitableCoupons) {
                    if (coupon.coupon_id == couponCode) {
                        selectedCoupon = coupon;
                        break;
                    }
                }
            } else {
                selectedCoupon = coupons.default_coupon;
            }

            bonusAndCouponView.selectCoupon(selectedCoupon);
        }
        // Setting the text fires both amount watchers, so the button, interest and payback amount
        // are computed with the coupon already selected; the cursor is moved to the end.
        if (!TextUtils.isEmpty(amount)) {
            amountInput.setText(amount);
            amountInput.setSelection(amount.length());
        }
    }

    @Override
    public void onCouponsReloaded() {
        // Rebinds with the current amount but with "" as the tab id, unlike the call in initViews,
        // which passes the current tab.
        bonusAndCouponView.bind(coupons, bonuses, buyButton, getTrimmedText(amountInput), "", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws with the trimmed raw text; InputAmountWatcher also passes it through
        // ensureLeadingZero first.
        redrawInterestDisplay(amountInput.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Resending the SMS code repeats the card payment: the card number is sent with spaces
        // stripped, the bank and account ids come from payBankCard, and the typed amount is used.
        // The countdown restarts only if the dialog exists.
        if (id == R.id.bt_get_sms_code) {// 重新获取验证码
            payWithBankCard(
                    payModeSelector.getCardNumber().toString().replaceAll(" ", ""),
                    payBankCard.bank_id,
                    payModeSelector.getCurrentTabID(),
                    payBankCard.user_bank_account_id,
                    "",
                    getTrimmedText(amountInput));
            if(smsCodeDialog != null){
                smsCodeDialog.startCountDown();
            }
            TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
        } else if (id == R.id.bt_buy) {//立即出借
            Map<String, String> map = TrackingUtil.productParams(product);
            map.put("page", getPageParams().toString());
            map.put("process", "首购");
            TrackingUtil.trackEventWithCategory(this, "firstbuy_next", "立即购买", map);
            checkAndBuy();
        } else if (id == R.id.ll_bank_info) {
            if (trackingParams != null) {
                trackingParams.remove("city");
                trackingParams.remove("phone");
                trackingParams.remove("province");
            }
            startActivityForResult(createIntentFor(SupportBankListActivity.class), 3001);
            TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
        } else {
            super.onClick(v);
        }
    }

    /**
     * The button is enabled only when the amount is non-empty, consent is given or still has to be
     * read first (checkAndBuy then opens the protocol), and the bank is supported. On the
     * bank_card tab it also needs a card number and a bank_id in trackingParams. For example,
     * amount "100" with a card typed but no bank_id yet leaves it disabled.
     */
    public void updateBuyButton() {
        boolean inputAmount = !TextUtils.isEmpty(amountInput.getText().toString().trim());
        if (payModeSelector.getCurrentTabID().equalsIgnoreCase("bank_card")) {
            inputAmount
                    &= !TextUtils.isEmpty(payModeSelector.getCardNumber().toString().trim())
                    & trackingParams.containsKey("bank_id");
        }
        boolean protocolsChecked = protocolView.isChecked() || protocolView.isNeedReadBeforeAgree();
        boolean enabled = inputAmount
                & protocolsChecked
                & payModeSelector.isBankSupported();
        setButtonEnabled(enabled, buyButton);
    }

    private void checkAndBuy() {
        // Passed to the limit check as a way to continue. It resets the amount to the bank's
        // max_amount_per_pay divided by 100 with integer division (5000050 becomes "50000"), moves
        // the cursor to the end and resumes the purchase.
        Callable retryInputAmount = () -> {
            amountInput.setText(String.valueOf(bank.max_amount_per_pay / 100L));
            amountInput.setSelection(amountInput.getText().toString().length());
            proceedToBuy();
            return null;
        };
        // Lets the coupon confirmation resume the purchase without touching the amount.
        Callable noAmountLimit = () -> {
            proceedToBuy();
            return null;
        };
        // 余额支付时校验余额是否足够
        KeyValue accountKV = KeyValueUtil.findById(product.pay_account, "virtual_account");
        long balance = accountKV != null ? StringUtil.parseLongOrZero(accountKV.extra) : 0;
        if (!checkPayAmountWithLimit(
                getTrimmedText(amountInput),
                getPayableAmount(amountInput, bonusAndCouponView),
                bank,
                payModeSelector.getCurrentTabID().equalsIgnoreCase("virtual_account") ? balance : -1,
                retryInputAmount)) {
            // Stops here when the limit check fails; if it was given retryInputAmount, the
            // purchase may resume through that callback.
            return;
        }
        // A true result means the coupon view took over and will call noAmountLimit to go on, so
        // proceedToBuy is not called twice.
        if (bonusAndCouponView.confirmCouponBeforePay(noAmountLimit)) return;
        proceedToBuy();
    }

    private void proceedToBuy() {
        // 同意协议
        if (mustReadProtocolFirst(protocolView)) {
            openProtocolPage(protocolView);
            return;
        }

        submitOrder();
    }

    private void submitOrder() {
        // bank_id is always stored with String.valueOf of a long, so parseLong reads it back;
        // without a key it is 0. The phone falls back to the selector's reserve phone when absent
        // or empty. Province and city are "" when absent, for example after the card was edited.
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        phone = TextUtils.isEmpty(phone) ? payModeSelector.getReservePhone() : phone;
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String cardNumber = payModeSelector.getCardNumber().toString().replaceAll(" ", "");

        Map<String, String> optionalParams = new HashMap<>();
        optionalParams.put("bank_id", String.valueOf(bankId));
        optionalParams.put("reserve_phone", phone);
        optionalParams.put("province", province);
        optionalParams.put("city", city);
        // getBonusId supplies the chosen bonus for order_deduct_id, and the current tab id is sent
        // as pay_account.
        optionalParams.put("order_deduct_id", String.valueOf(getBonusId()));
        optionalParams.put("pay_account", payModeSelector.getCurrentTabID());
        // Same condition that made paybackInfoView visible in initViews, so payback_day is
        // only sent when the day picker was shown.
        if ((product.isYueXiTong() || product.isYueYingBao()) && product.yuexitong_payback_info != null) {
            optionalParams.put("payback_day", paybackInfoView.getSelectedDay());
        }
        sendPayRequest(
                getTrimmedText(amountInput),
                cardNumber,
                "",
                product.name,
                true,
                optionalParams
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored; the branches below dereference data with no null check.
        if (resultCode != RESULT_OK) return;

        if (requestCode == 7315) {// 同意协议
            protocolView.setChecked(true);
            TrackingUtil.trackClick(this, getString(R.string.agree_protocol));
        } else if (requestCode == 7316) {// 同意协议,需要立即购买
            protocolView.setChecked(true);
            proceedToBuy();
        } else if (requestCode == requestCodeCoupon && data.getExtras().containsKey("selected_coupon")) {
            Coupon selectedCou = (Coupon) data.getExtras().get("selected_coupon");
            boolean isChanged = BuyUtil.isCouponChanged(selectedCou, selectedCoupon);
            selectedCoupon = selectedCou;
            paybackInfoView.setCoupon(selectedCoupon);
            bonusAndCouponView.selectCoupon(selectedCou);
            if (isChanged) {
                redrawInterestDisplay(amountInput.getText().toString().trim());
                showExpectedInterest(amountInput.getText().toString().trim());
            }
        }
        // This is a separate if-chain from the protocol and coupon one. Both binding results (3004
        // and 3005) store the bank, phone and card in the selector and in trackingParams, then
        // submit at once, so the returned values are used without the user tapping buy again.
        if (requestCode == 3004) {// 从绑卡页回来
            bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String cardNumber = data.getStringExtra("bank_card_number");
            payModeSelector.setCardNumber(cardNumber);
            payModeSelector.setBank(bank);
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", cardNumber);
            payModeSelector.setReservePhone(phone);
            submitOrder();
        } else if (requestCode == 3005) {// 绑卡返回，带省市信息
            // Same as 3004, plus the province and city returned by the binding page, which
            // submitOrder then sends.
            bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String cardNumber = data.getStringExtra("bank_card_number");
            String bankProvince = data.getStringExtra("province");
            String bankCity = data.getStringExtra("city");

            payModeSelector.setCardNumber(cardNumber);
            payModeSelector.setBank(bank);
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", cardNumber);
            trackingParams.put("province", bankProvince);
            trackingParams.put("city", bankCity);
            payModeSelector.setReservePhone(phone);
            submitOrder();
        } else if (requestCode == 3001) {// 选择银行返回
            // The bank object, its name and its id are read as separate extras; a missing bank_id
            // becomes 0.
            bank = (Bank) data.getSerializableExtra("bank");
            onBankSelected(
                    (Bank) data.getSerializableExtra("bank"),
                    data.getStringExtra("bank_name"),
                    data.getLongExtra("bank_id", 0)
            );
        }
    }

    /**
     * A bank's own protocol_entity replaces the product's when present, so the consent text
     * follows the chosen bank. Recording bank_id meets the bank_card-tab rule in updateBuyButton.
     */
    private void onBankSelected(Bank bank, String bankName, long bankId) {
        ProtocolEntity protocolEntity = product.protocol_entity;
        if (bank != null && bank.protocol_entity != null) {
            protocolEntity = bank.protocol_entity;
        }
        bindProtocol(protocolEntity, protocolView);
        payModeSelector.setBank(bank);
        trackingParams.put("bank_id", String.valueOf(bankId));
        updateBuyButton();
    }

    //更新预期收益信息
    private void showExpectedInterest(String amount) {
        // Delegates to the base class, which fills expectedInterestView from the amount and the
        // payback view's state.
        bindPaybackInfo(expectedInterestView, amount, paybackInfoView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button takes the same path as the back key: it tracks the cancel and
        // shows the confirmation dialog instead of leaving.
        if (item.getItemId() == android.R.id.home) {
            TrackingUtil.onEvent(this, "Button", "Click", "返回");
            showCancelDialog();
            ContextUtil.trackPurchaseCancel(this, getPageParams().toString());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held key is handled (repeat count 0), so a held key does not
        // open the dialog again and again.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            ContextUtil.trackPurchaseCancel(this, getPageParams().toString());
            showCancelDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showCancelDialog() {
        // All three texts come from SharedPrefsUtil. The negative button records the choice and
        // finishes the page; the positive one only records it, so the user stays on the page.
        String message = SharedPrefsUtil.getString("cancel_action_tip");
        String cancelLabel = SharedPrefsUtil.getString("cancel_action_cancel");
        String confirmLabel = SharedPrefsUtil.getString("cancel_action_confirm");
        showManagedDialog(DialogUtil.createAlertBuilder(this)
                .setMessage(message)
                .setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> cancelParams = getPageParams();
                        cancelParams.put("status", cancelLabel);
                        cancelParams.put("process", "首次购买");
                        TrackingUtil.trackEventWithCategory(FirstBuyActivity.this, "recheck", "", cancelParams);
                        supportFinishAfterTransition();
                    }
                })
                .setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> confirmParams = getPageParams();
                        confirmParams.put("process", "首次购买");
                        confirmParams.put("status", confirmLabel);
                        TrackingUtil.trackEventWithCategory(FirstBuyActivity.this, "recheck", "", confirmParams);
                    }
                })
                .create());
    }

    @Override
    public void onDateChanged() {
        showExpectedInterest(getTrimmedText(amountInput));
    }

    /**
     * Recomputes everything that depends on the amount after each edit: the button state, the
     * interest display, the coupon view and, for the two payback products, the payback amount.
     */
    class InputAmountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            updateBuyButton();
            // The trimmed text is normalized with StringUtil.ensureLeadingZero before use;
            // updateBuyButton above still reads the raw field.
            String amount = StringUtil.ensureLeadingZero(s.toString().trim());
            redrawInterestDisplay(amount);
            bonusAndCouponView.setProductCode(amount);
            // Checks only the product kind and not yuexitong_payback_info, so the amount is also
            // set on a payback view that initViews left unbound.
            if (product.isYueYingBao() || product.isYueXiTong()) {
                paybackInfoView.setAmount(amount);
            }
            showExpectedInterest(amount);
        }
    }
}
