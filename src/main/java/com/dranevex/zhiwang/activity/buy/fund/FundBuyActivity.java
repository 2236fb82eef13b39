/*
 * Runs the fund purchase screen: the user picks a bank card, enters an amount in yuan, picks an
 * optional coupon and agrees to the protocol, and the buy button then either pays directly or
 * first opens a fund account. onCreate wires the views in initViews and preselects a card in
 * selectDefaultCard, and selectPayCard is the single place that swaps payBankCard and refreshes
 * the dependent views. A buy click runs checkPayAmount, then the coupon check, then branches on
 * has_open_fund_acco: cards with a fund account go to the trade password dialog or
 * confirmPurchase, others go through openFundAccount and the SMS dialog. The SMS code from account
 * opening is kept in smsCode, and a card change, amount edit or most activity results clear it.
 * Bank, phone, province and city from the card-adding screens are kept in trackingParams, and
 * requestPurchase and openFundAccount read them back when building requests.
 */
package com.dranevex.zhiwang.activity.buy.fund;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.RefreshBankCardEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.FundFeeView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 购买基金，继承BuyBaseActivity购买流程基类
 *
 *  1. 选择银行卡
 *  2. 输入购买金额
 *  3. 选择优惠券
 *  4. 确认无误后，点击购买按钮，提交数据，调起开户流程
 *
 */
@Layout(R.layout.activity_fund_buy)
public class FundBuyActivity extends BuyBaseActivity {

    /**
     * Shows product.buy_warn and is hidden when that text is empty.
     */
    @InjectView(R.id.tv_warning)
    TextView warningText;

    @InjectView(R.id.tv_card_type)
    TextView cardTypeText;

    /**
     * Amount typed in yuan; its trimmed text feeds the fee view, the amount check, the interest
     * display and the cents conversion used for account opening.
     */
    @InjectView(R.id.cet_amount)
    ClearableEditText amountInput;

    @InjectView(R.id.protocol_view)
    ProtocolView protocolView;

    @InjectView(R.id.rl_card_info)
    RelativeLayout cardInfoLayout;

    /**
     * Enabled or disabled only through updateBuyButton; handleResponse can also trigger it with
     * performClick.
     */
    @InjectView(R.id.bt_buy)
    @Column(name = "立即购买")
    Button buyButton;

    /**
     * Set by updateBankTip from the selected card's tip.
     */
    @InjectView(R.id.tv_bank_limit_tip)
    TextView bankLimitTipText;

    /**
     * Shows the card's card_tip; clicking it opens card_help_tip in a dialog.
     */
    @InjectView(R.id.tv_default_card_hint)
    TextView defaultCardHintText;

    /**
     * Handles coupon and bonus selection; it receives the amount through setProductCode and can
     * hold the purchase with confirmCouponBeforePay.
     */
    @InjectView(R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusCouponView;

    /**
     * Computes fees from the amount and the selected card; its procedure callback drives
     * showFundHints, and getFeeDiscountType is sent to the server as layer_fare_type.
     */
    @InjectView(R.id.ff_fee_hint)
    FundFeeView feeView;

    /**
     * Shows the chosen branch location, province plus city or the branch name, and is reset to
     * "please choose" when switching to a card with no fund account.
     */
    @InjectView(R.id.tv_selected_province)
    TextView selectedProvinceText;

    /**
     * Made invisible for a card that already has a fund account and visible otherwise.
     */
    @InjectView(R.id.iv_forward)
    ImageView forwardIcon;

    @InjectView(R.id.linear_disclaimer_container)
    LinearLayout disclaimerContainer;

    /**
     * Rebuilt on each showTradePasswordDialog call and kept as a field so the dialog's confirm
     * lambda can read the same text for tracking.
     */
    SpanStringBuilder popupMessageBuilder;

    /**
     * Holds the numbered step rows built by showFundHints.
     */
    @InjectView(R.id.ll_step_container)
    LinearLayout stepContainer;

    /**
     * Visible only when a card without a fund account is selected.
     */
    @InjectView(R.id.rl_fill_branch_bank)
    RelativeLayout fillBranchBankLayout;

    //选中的银行卡位置
    int selectedPosition = 0;

    //基金开户返回的短信验证码，切换银行卡或修改金额后重置
    private String smsCode = "";

    /**
     * True means the default branch info is used, so updateBuyButton only needs branch_bank to be
     * non-null; false, set by request 3006 or server code 1611, also requires a non-empty
     * branch_name.
     */
    private boolean useDefaultBranchBank = true;

    /**
     * initViews runs before selectDefaultCard so the listeners and the fee view are bound before
     * selectPayCard starts updating them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; without it RefreshBankCardEvent would never
        // reach onEvent.
        EventBus.getDefault().register(this);

        //setup toolbar icon
        setupToolbarWithIcon(R.drawable.icon_action_close);

        bindBonusListener(bonusCouponView);
        initViews();

        //选择默认银行卡
        selectDefaultCard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the interest text for the current amount each time the screen comes back to
        // the front.
        refreshInterestDisplay(amountInput.getText().toString().trim(), false);
    }

    /**
     * Sets the one-time screen state from product, coupons and bonuses, and registers every click
     * and text listener.
     */
    private void initViews() {
        showGuaranteeTip(disclaimerContainer, product.disclaimer);
        buyButton.setOnClickListener(this);
        cardInfoLayout.setOnClickListener(this);

        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(product.buy_warn);
        } else {
            warningText.setVisibility(View.GONE);
        }

        // The hint comes from the product's input_amount value and is left as is when that is
        // null.
        if (product.input_amount != null) {
            amountInput.setHint(product.input_amount.value);
        }

        //协议
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> updateBuyButton());
        //设置协议
        bindProtocol(product.protocol_entity, protocolView);//setup protocol

        // TextView calls its watchers in the order they were added, so DecimalTextWatcher sees
        // each edit before InputAmountWatcher.
        amountInput.addTextChangedListener(new DecimalTextWatcher());
        amountInput.addTextChangedListener(new InputAmountWatcher());

        defaultCardHintText.setOnClickListener(this);
        fillBranchBankLayout.setOnClickListener(this);
        bonusCouponView.bind(coupons, bonuses, buyButton, "0", "", false);
        bonusCouponView.setOnCouponClickListener(this);//set click listener

        // The default coupon is preselected only when there is at least one suitable coupon and
        // default_coupon is set.
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0 && coupons.default_coupon != null) {
            //选择默认卡券
            selectedCoupon = coupons.default_coupon;
            bonusCouponView.selectCoupon(selectedCoupon);
        }

        // The listener is registered before bindProduct and refreshFees so the first fee result
        // already reaches showFundHints.
        feeView.setOnProcedureChangedListener(this::showFundHints);
        feeView.bindProduct(product, payBankCard);
        feeView.refreshFees(getTrimmedText(amountInput));//refresh fee view
    }

    /**
     * Rebuilds the step list from scratch; clearing first keeps repeated callbacks from stacking
     * rows, and a null array leaves the list empty.
     */
    private void showFundHints(KeyValue[] keyValues) {
        stepContainer.removeAllViews();
        if (keyValues == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Rows are numbered from 1, so three entries show icons 1, 2 and 3, and only the third
        // hides its arrow.
        for (int index = 0; index < keyValues.length; index++) {
            View v = inflater.inflate(R.layout.layout_fund_hint_items, stepContainer, false);
            TextView statusText = (TextView) v.findViewById(R.id.tv_status_desc);
            // The key text can carry color tags, rendered in the red brand color.
            statusText.setText(StringFormatUtil.applyColorTags(keyValues[index].key, Util.getColorSafe(FundBuyActivity.this, R.color.g_red)));
            TextView statusIcon = (TextView) v.findViewById(R.id.tv_status_ic);
            statusIcon.setText(String.valueOf(index + 1));

            if (index == keyValues.length - 1) {
                v.findViewById(R.id.iv_status_arrow).setVisibility(View.GONE);
            }

            stepContainer.addView(v);
        }
    }

    /**
     * Makes the given card, possibly null, the pay card and refreshes every view that depends on
     * it.
     */
    private void selectPayCard(final BankCard selected) {
        BankCard lastPayCard = payBankCard;
        payBankCard = selected;

        // Both the old and new card must be non-null before ids are compared; the first selection
        // or a switch to or from null skips this block.
        if (lastPayCard != null && payBankCard != null) {
            if (lastPayCard.user_bank_account_id != payBankCard.user_bank_account_id) {
                //切换银行卡
                smsCode = "";//验证码重置
                //如果当前银行卡没有开户，重置用户选择的地址
                if (!payBankCard.has_open_fund_acco) {
                    selectedProvinceText.setText(R.string.please_choose);
                }
            } else {
                // The same account reselected keeps the branch_bank chosen earlier on the previous
                // object, so a refreshed card does not lose the user's branch choice.
                payBankCard.branch_bank = lastPayCard.branch_bank;
            }
        }

        // updateBuyButton and updateBankTip read payBankCard, so they must run after the
        // assignment above.
        updateBuyButton();
        updateBankTip();
        feeView.setBankCard(payBankCard);
        //更新基金费率
        feeView.refreshFees(getTrimmedText(amountInput));
        // With no card the row turns into an add-bank entry and the branch row is hidden.
        if (payBankCard == null) {
            cardInfoLayout.setClickable(true);
            forwardIcon.setVisibility(View.VISIBLE);
            cardTypeText.setText(R.string.add_bank);
            defaultCardHintText.setVisibility(View.GONE);
            fillBranchBankLayout.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(payBankCard.card_tip)) {
                defaultCardHintText.setVisibility(View.VISIBLE);
                defaultCardHintText.setText(payBankCard.card_tip);
            } else {
                defaultCardHintText.setVisibility(View.GONE);
            }

            // A card with a fund account needs no branch info; one without shows the branch row so
            // the user can fill it in.
            if (payBankCard.has_open_fund_acco) {
                forwardIcon.setVisibility(View.INVISIBLE);
                //不显示填写支行信息
                fillBranchBankLayout.setVisibility(View.GONE);
                cardTypeText.setText(String.format("%s%s", payBankCard.bank_name, payBankCard.formatMaskNumber()));
                defaultCardHintText.setVisibility(View.VISIBLE);
                cardInfoLayout.setClickable(true);
            } else {
                cardTypeText.setText(String.format("%s%s", payBankCard.bank_name, payBankCard.formatMaskNumber()));
                defaultCardHintText.setVisibility(View.VISIBLE);
                cardInfoLayout.setClickable(true);
                fillBranchBankLayout.setVisibility(View.VISIBLE);
                forwardIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the tip when there is no card or the card's tip is empty.
     */
    private void updateBankTip() {
        if (payBankCard == null || TextUtils.isEmpty(payBankCard.tip)) {
            bankLimitTipText.setVisibility(View.GONE);
        } else {
            bankLimitTipText.setVisibility(View.VISIBLE);
            bankLimitTipText.setText(payBankCard.tip);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_buy:
                // Given to checkPayAmount; it overwrites the amount with the bank's per-payment
                // limit divided by 100 using integer division (500000 gives 5000, 123456 gives
                // 1234), moves the cursor to the end and then continues the purchase.
                Callable negativeCallback = () -> {
                    amountInput.setText(String.valueOf(payBankCard.bank.max_amount_per_pay / 100L));
                    amountInput.setSelection(amountInput.getText().toString().length());
                    if (payBankCard.has_open_fund_acco) {
                        //跳轉到交易密碼對話框、已開戶
                        User user = QxfApplication.getCurrentUser();
                        if (user.need_trade_password) {
                            showTradePasswordDialog();
                        } else {
                            confirmPurchase();
                        }
                    } else {
                        //跳轉到基金開戶
                        openFundAccount();
                    }
                    return null;
                };

                // Given to the coupon check; it continues the same purchase path without changing
                // the amount.
                Callable positiveCallback = () -> {
                    //跳轉到交易密碼對話框、已開戶
                    if (payBankCard.has_open_fund_acco) {
                        User user = QxfApplication.getCurrentUser();
                        if (user.need_trade_password) {
                            showTradePasswordDialog();
                        } else {
                            confirmPurchase();
                        }
                    } else {
                        //跳轉到基金開戶
                        openFundAccount();
                    }
                    return null;
                };

                //检测金额，检测成功，继续检测优惠券
                if (checkPayAmount(
                        getTrimmedText(amountInput),
                        BuyUtil.parseAmount(getTrimmedText(amountInput)),
                        payBankCard.bank,
                        negativeCallback)) {
                    //检测优惠券
                    if (bonusCouponView.confirmCouponBeforePay(positiveCallback)) {
                        // When confirmCouponBeforePay returns true, the flow stops here and
                        // positiveCallback is left to continue it.
                        return;
                    }

                    // Reached only when the amount check passed and the coupon check did not take
                    // over.
                    if (payBankCard.has_open_fund_acco) {
                        //跳轉到交易密碼對話框、已開戶
                        User user = QxfApplication.getCurrentUser();
                        if (user.need_trade_password) {
                            showTradePasswordDialog();
                        } else {
                            confirmPurchase();
                        }
                    } else {
                        //跳轉到基金開戶
                        openFundAccount();
                    }
                }

                // Tracking runs on every buy click, whether or not the checks passed.
                TrackingUtil.onEvent(this,
                        "Click",
                        buyButton.getText().toString(),
                        TrackingUtil.productParams(product));
                break;

            case R.id.bt_get_sms_code: //发送短信验证码
                // Resends the code by calling payWithBankCard with an empty code and zero, then
                // clears the dialog's inputs so the user types the new code.
                payWithBankCard("", 0L, getPayPassword(), getTrimmedText(amountInput));
                if (smsCodeDialog != null) {
                    smsCodeDialog.clearInputs();
                }
                TrackingUtil.onEvent(this,
                        "Button",
                        "Click",
                        "重发",
                        "短信验证码",
                        null);
                break;

            case R.id.rl_card_info:
                // Opens the card list with the current position; the chosen card returns under
                // request 3001.
                Intent i = createIntentFor(UserBankCardsActivity.class);
                i.putExtra("select_position", selectedPosition);
                startActivityForResult(i, 3001);
                break;

            case R.id.rl_fill_branch_bank:
                // The disclaimer is passed on to the branch chooser.
                openChooseBranchBank(product.disclaimer);
                TrackingUtil.trackClick(this, "填写支行信息");
                break;

            case R.id.tv_default_card_hint:
                // Without a help tip the click does nothing, including no tracking.
                if (payBankCard == null || TextUtils.isEmpty(payBankCard.card_help_tip)) {
                    return;
                }
                showManagedDialog(DialogUtil.createAlertBuilder(this)
                        .setTitle(R.string.exclusive_card_intro_title)
                        .setMessage(payBankCard.card_help_tip)
                        .setPositiveButton(R.string.bt_confirm, null).create());

                TrackingUtil.trackClick(this, getString(R.string.personal_bank_card));
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Only RESULT_OK results are handled; each request code restores a different piece of purchase
     * state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Coupon result: the cleared smsCode means a new coupon needs a fresh code.
        if (requestCode == requestCodeCoupon) {
            //选择卡券
            smsCode = "";

            if (data.getExtras() == null) {
                return;
            }
            if (data.getExtras().containsKey("selected_coupon")) {
                selectedCoupon = (Coupon) (data.getExtras().get("selected_coupon"));
                bonusCouponView.selectCoupon(selectedCoupon);
            }
        } else if (requestCode == 3001) {
            //选择银行卡
            smsCode = "";

            if (data == null || data.getExtras() == null) {
                return;
            }
            // The card is applied before its position is stored, so the next card picker opens on
            // it.
            if (data.getExtras().containsKey("bank_card")) {
                BankCard bankCard = (BankCard) (data.getExtras().get("bank_card"));
                selectPayCard(bankCard);
                selectedPosition = data.getExtras().getInt("select_position");
            }

        } else if (requestCode == 3006) {
            //重置
            smsCode = "";
            // Branch result: the returned card carries branch_bank, shown as province plus city
            // for the default branch or as the branch name for a custom one.
            payBankCard = (BankCard) (data.getSerializableExtra("bank_card"));
            useDefaultBranchBank = data.getBooleanExtra("use_default_branch_bank", true);

            if (useDefaultBranchBank) {
                selectedProvinceText.setText(String.format("%s%s", payBankCard.branch_bank.province, payBankCard.branch_bank.city));
            } else {
                selectedProvinceText.setText(payBankCard.branch_bank.branch_name);
            }

            // selectPayCard here sees the same account id, so it keeps the branch_bank just
            // returned.
            selectPayCard(payBankCard);
        } else if (requestCode == 3004) {
            //重置
            smsCode = "";

            // Card-adding result: bank, phone and card number go into trackingParams, where
            // requestPurchase reads them back as request fields.
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            trackingParams.put("bank_id", bank.bank_id+"");
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            selectPayCard(payBankCard);
            //跳转到开户
            if (payBankCard.has_open_fund_acco) {
                // Pays at once only when the updated card already has a fund account.
                requestPurchase();
            }
        } else if (requestCode == 3005) {
            // Same as the 3004 branch but also records province and city; smsCode is not cleared
            // here.
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");

            //更新统计参数
            String addProvince = data.getStringExtra("province");
            String addCity = data.getStringExtra("city");
            trackingParams.put("bank_id", bank.bank_id+"");
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            trackingParams.put("province", addProvince);
            trackingParams.put("city", addCity);

            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            selectPayCard(payBankCard);
            //跳转到开户
            if (payBankCard.has_open_fund_acco) {
                requestPurchase();
            }
        } else if (requestCode == 7307) {
            // 7307 is the request code given to showAlertFromResponse in openFundAccount, so an OK
            // there retries account opening.
            openFundAccount();
        }
    }

    /**
     * Builds the purchase request from trackingParams, using 0 or an empty string for each missing
     * key; with no bank_id stored, the request sends bank_id "0".
     */
    private void requestPurchase() {
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String bandCardNum = trackingParams.containsKey("bank_card_number") ? trackingParams.get("bank_card_number") : "";
        String tradePWD = getPayPassword();
        long userAccountId = payBankCard.user_bank_account_id;

        Map<String, String> params = new HashMap<>();
        // The account id is sent only when positive.
        if (userAccountId > 0) {
            params.put("user_bank_account_id", userAccountId+"");
        }
        params.put("bank_id", bankId+"");
        params.put("reserve_phone", phone);
        params.put("province", province);
        params.put("city", city);
        // layer_fare_type is added only when the fee view reports a non-empty discount type.
        if (!TextUtils.isEmpty(feeView.getFeeDiscountType())) {
            params.put("layer_fare_type", feeView.getFeeDiscountType());
        }

        sendPayRequest(
                getTrimmedText(amountInput),
                bandCardNum,
                tradePWD,
                product.name,
                false,
                params);
    }

    /**
     * Builds a fresh dialog on each call whose message reads "购买" plus the product name, a line
     * break, then the amount in red followed by "元".
     */
    private void showTradePasswordDialog() {
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_with_safe_alert);
        int colorRes = Util.getColorSafe(FundBuyActivity.this, R.color.g_red);
        popupMessageBuilder = new SpanStringBuilder();
        popupMessageBuilder.append("购买" + product.name + "\n")
                .appendColor(amountInput.getText().toString().trim(), colorRes).append("元");

        tradePasswordDialog.setMessage(popupMessageBuilder.getBuilder());
        tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        tradePasswordDialog.setBuyButton(getString(R.string.string_confirm),
                (dialog, which) -> {
                    // The purchase runs first and tracking follows, using the text of the message
                    // the user saw.
                    confirmPurchase();

                    String action = "Click";
                    TrackingUtil.onEvent(
                            FundBuyActivity.this,
                            "Popup",
                            action,
                            getString(R.string.string_confirm),
                            popupMessageBuilder.getBuilder().toString(),
                            null);
                });
        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", getString(R.string.buy_now));
    }

    /**
     * A non-empty smsCode means a fund account was just opened through the SMS dialog, so payment
     * uses that code; otherwise the plain purchase request is sent.
     */
    private void confirmPurchase() {
        if (!TextUtils.isEmpty(smsCode)) {
            requestPayWithCard(getPayPassword(), smsCode, getTrimmedText(amountInput));
        } else {
            requestPurchase();
        }
    }

    private void updateBuyButton() {
        // Non-short-circuit & evaluates all three checks; the null check on payBankCard does not
        // dereference it, so this is fine with no card.
        boolean enabled = RuleUtil.matchRule("string", amountInput.getText().toString().trim())
                & payBankCard != null
                & protocolView.isChecked();

        if (!enabled) {
            setButtonEnabled(false, buyButton);
            return;
        }

        // Extra checks apply only to cards without a fund account; for example, a custom branch
        // whose branch_name is empty keeps the button disabled.
        if (useDefaultBranchBank) {
            //检测默认的支行信息，仅需要检测：金额/支行信息，不需要检测省市
            if (!payBankCard.has_open_fund_acco) {
                if (payBankCard.branch_bank == null || TextUtils.isEmpty(amountInput.getText().toString())) {
                    setButtonEnabled(false, buyButton);
                    return;
                }
            }
        } else {
            //检测自定义的支行信息，需要检测：支行/金额/支行信息
            if (!payBankCard.has_open_fund_acco) {
                if (payBankCard.branch_bank == null
                        || TextUtils.isEmpty(payBankCard.branch_bank.branch_name)
                            || TextUtils.isEmpty(amountInput.getText().toString())) {
                    setButtonEnabled(false, buyButton);
                    return;
                }
            }
        }

        setButtonEnabled(true, buyButton);
    }

    /**
     * 选取默认银行卡
     *
     */
    private void selectDefaultCard() {
        // Preselects a card by priority: the first card bound to an asset wins at once, else the
        // first card with a fund account, else the first available card.
        User user = QxfApplication.getCurrentUser();
        // A null list is replaced with an empty array so the loop and later reads do not fail.
        if (user.success_pay_bank_cards == null) {
            user.success_pay_bank_cards = new BankCard[0];
        }
        //查找选择卡包
        int foundOpenFundAcco = -1;
        boolean hasOpenedFundAcco = false;
        for (int i = 0; i < user.success_pay_bank_cards.length; i++) {
            BankCard bankCard = user.success_pay_bank_cards[i];

            //已绑定资产的卡，直接选中
            if (bankCard.is_bound_to_asset) {
                selectedPosition = i;
                selectPayCard(bankCard);
                return;
            }

            //已开基金专户，不再替换
            if (!hasOpenedFundAcco && bankCard.has_open_fund_acco) {
                foundOpenFundAcco = i;
                hasOpenedFundAcco = true;
                continue;
            }

            //可用的银行卡次之，如果未找到相匹配的已开户卡，则选中当前可用卡
            if (foundOpenFundAcco < 0 && !hasOpenedFundAcco && bankCard.is_available) {
                foundOpenFundAcco = i;
            }
        }

        if (foundOpenFundAcco >= 0) {
            selectedPosition = foundOpenFundAcco;
            selectPayCard(user.success_pay_bank_cards[selectedPosition]);
        } else {
            // With no match the position is -1 and the screen shows the add-bank state.
            selectedPosition = -1;
            selectPayCard(null);
        }
    }

    /**
     * Asks the server to open a fund account for the entered amount, sent as a cents string. On
     * return_code 0 the order fields and returned card are stored, then showFundAccountConfirm collects
     * the SMS code.
     */
    protected void openFundAccount() {
        // Cents string of the typed amount; this local shadows the payAmount field, which is set
        // from the response below.
        String payAmount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        TrackingUtil.trackClick(this, "基金开户");
        ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        BaseQxfResponseListener listener = new BaseQxfResponseListener(this, dialog) {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                super.onSuccessResponse(jsonObject);
                // A missing return_code counts as -1 and falls to the alert or error branches.
                if (jsonObject.optInt("return_code", -1) == 0) {
                    // The field, in cents, is distinct from the local payAmount string above;
                    // showFundAccountConfirm formats this one.
                    FundBuyActivity.this.payAmount = jsonObject.optLong("pay_amount");
                    FundBuyActivity.this.orderId = jsonObject.optLong("order_id");
                    FundBuyActivity.this.payCode = jsonObject.optString("pay_code");
                    BankCard bankCard = GsonUtil.getGson().fromJson(
                            jsonObject.optString("user_bank_account"),
                            BankCard.class);

                    // The card returned by the server is stored and then selected, so the screen
                    // shows the account that was just opened.
                    updateBankCard(bankCard);
                    selectPayCard(bankCard);

                    showFundAccountConfirm(
                            jsonObject.optString(
                                    "return_message",
                                    ""));
                } else if (jsonObject.has("alert")) {
                    showAlertFromResponse(jsonObject, 7307, null);
                } else {
                    // Other codes go through the shared error handling, which can select a branch
                    // or retry the purchase.
                    FundBuyActivity.this.handleResponse(jsonObject);
                }
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                // Only passes to the base listener; no extra handling here.
                super.onVolleyError(volleyError);
            }
        };
        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        // Phone comes from an earlier card-adding result, empty when none was recorded.
        builder.phone(trackingParams.containsKey("phone") ? trackingParams.get("phone") : "")
                .layerFareType(feeView.getFeeDiscountType());
        requestFundAccountSms(payAmount, builder, listener);
    }

    /**
     * Shows the SMS dialog for account opening; the text shows the server's payAmount, while the
     * builder carries the typed amount in cents and the product id.
     */
    private void showFundAccountConfirm(String message) {
        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        String amountFormat = DecimalUtil.formatCents(payAmount);
        String orderInfo = StringUtil.concatNonEmpty(
                "开通基金账户，并使用",
                payBankCard.bank_name,
                payBankCard.formatMaskNumber(),
                " 购买",
                product.name,
                ",支付",
                amountFormat,
                "元");

        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        builder.amount(amount).layerFareType(feeView.getFeeDiscountType());
        if (product != null) {
            builder.productId(product.product_id);
        }

        showFundAccountSmsDialog(orderInfo, message, builder, new OnCreateFundAccountCallback() {
            @Override
            public void onSuccess(Bundle data) {
                // Storing the code makes the following confirmPurchase pay through
                // requestPayWithCard.
                smsCode = data.getString("fund_sms_code");
                //判断是否需要交易密码，需要则弹出购买提示，否则，直接触发购买
                User user = QxfApplication.getCurrentUser();
                if (user.need_trade_password) {
                    showTradePasswordDialog();
                } else {
                    confirmPurchase();
                }
            }

            @Override
            public void onFailure(Bundle data) {
                // The failure bundle's result string is parsed as JSON and handled like a server
                // reply; text that is not valid JSON is only printed.
                try {
                    JSONObject json = new JSONObject(data.getString("result"));
                    handleResponse(json);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    //统一处理绑卡错误
    private void handleResponse(JSONObject jsonObject) {
        // A missing code counts as -1 and goes to the default branch.
        int code = jsonObject.optInt("return_code", -1);
        String message = jsonObject.optString("return_message", "");

        switch (code) {
            // 1601 stores the order fields and the returned card without calling selectPayCard; a
            // card bound to an asset then reruns the buy click from the start.
            case 1601:
                payAmount = jsonObject.optLong("pay_amount");
                orderId = jsonObject.optLong("order_id");
                payCode = jsonObject.optString("pay_code");
                BankCard bankCard = GsonUtil.getGson().fromJson(
                        jsonObject.optString("user_bank_account"),
                        BankCard.class);

                updateBankCard(bankCard);
                payBankCard = bankCard;
                if (payBankCard.is_bound_to_asset) {
                    buyButton.performClick();
                }
                break;

            case 1611:
                // 1611 switches to custom branch mode, so updateBuyButton then requires a branch
                // name; confirming the message opens the branch chooser.
                useDefaultBranchBank = false;
                DialogUtil.buildMessageDialogRes(
                        this,
                        message,
                        R.string.bt_confirm,
                        (dialog, which) -> openChooseBranchBank(product.disclaimer));
                break;

            default:
                String mask = "";
                // The card mask is passed only when longer than four characters, otherwise an
                // empty string.
                if (payBankCard.bank_card_mask_number.length() > 4) {
                    mask = payBankCard.bank_card_mask_number;
                }
                handleBankCardError(jsonObject, mask);
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters before super so no event is delivered while the activity is being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 检测输入购买金额变化，查询是否需要提交验证码，设置提交按钮，以及检测优惠券
     */
    private class InputAmountWatcher implements TextWatcher {

        /**
         * Required by TextWatcher; all work happens after the text changes.
         */
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The button state is updated from the raw text before the value is normalized for the
            // fee and interest refresh.
            updateBuyButton();
            String currentValue = editable.toString().trim();
            currentValue = StringUtil.ensureLeadingZero(currentValue);
            feeView.refreshFees(currentValue);
            // Checks the amount against the fee view's recommendation using the same normalized
            // value.
            checkRecommendAmount(feeView, currentValue);
            refreshInterestDisplay(currentValue, false);
            //检测优惠券
            bonusCouponView.setProductCode(currentValue);

            //如果进行了输入金额的输入，当前验证码不可用
            if (!TextUtils.isEmpty(smsCode)) {
                // A changed amount invalidates a code issued for the previous amount.
                smsCode = "";
            }
        }
    }


    /**
     * Gets RefreshBankCardEvent after the register call in onCreate; a null card is ignored so the
     * current selection is kept.
     */
    @Subscribe
    public void onEvent(RefreshBankCardEvent event) {
        if (event.bankCard != null) {
            selectPayCard(event.bankCard);
        }
    }

}
