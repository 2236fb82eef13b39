/*
 * Runs the purchase screen for a portfolio plan: it builds the form from the product's intro
 * items, keeps the amount, bank card, coupon, fee and protocol views in step, and drives the order
 * and payment requests. A click on the save button passes the amount check, then the coupon
 * confirmation and the protocol check, and then submitOrder. A successful order goes to the trade
 * password dialog, or for p2p straight to sendPlanPayRequest, which hands off to the inherited
 * sendPayRequest. Another path starts from request 9101 and runs through verifyTradePassword,
 * submitPayment and the SMS code dialog. The inherited fields payBankCard, trackingParams,
 * selectedCoupon, orderId and payCode carry state between these steps, and readPortfolioExtras
 * must run before initViews.
 */
package com.dranevex.zhiwang.activity.buy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.OnSaveMoneyEvent;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.FundFeeSelector;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.PayModeView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.PensionDetailView;
import com.dranevex.zhiwang.ui.buy.ProcedureView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TextViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@Layout(value = R.layout.activity_buy_portfolio_plan)
public class BuyPortfolioPlanActivity extends BuyBaseActivity
        implements BuyBaseActivity.IUIChainReaction, BuyBaseActivity.OnPayDoCallback {

    @InjectView(value = R.id.tv_amount_tip2)
    private TextView amountTipSecond;

    @InjectView(value = R.id.tv_amount_tip)
    private TextView amountTip;

    @InjectView(value = R.id.tv_input_amount_hint)
    private TextView inputAmountHint;

    @InjectView(value = R.id.edt_input_amount)
    private ClearableEditText inputAmountEdit;

    @InjectView(value = R.id.v_pension_detail)
    private PensionDetailView pensionDetail;

    @InjectView(value = R.id.tv_pension_combination_hint)
    private TextView pensionCombinationHint;

    @InjectView(value = R.id.tv_fund_fee_hint)
    private TextView fundFeeHint;

    @InjectView(value = R.id.v_procedure)
    private ProcedureView procedure;

    @InjectView(value = R.id.bc_coupon_bonus)
    private BonusAndCouponView couponBonus;

    @InjectView(value = R.id.v_pay_mode)
    private PayModeView payMode;

    @InjectView(value = R.id.v_protocol)
    private ProtocolView protocol;

    @InjectView(value = R.id.btn_save_money)
    private Button saveMoneyButton;

    @InjectView(value = R.id.tv_warning)
    private TextView warning;

    @InjectView(value = R.id.linear_disclaimer_container)
    private LinearLayout disclaimerContainer;

    @InjectView(value = R.id.tv_all_in_amount)
    private TextView allInAmount;

    @InjectView(value = R.id.ll_container_buy_portfolio_plan)
    private LinearLayout contentContainer;

    /**
     * Filled from the intent extras by readPortfolioExtras; a value of 0 means absent, and
     * submitOrder and sendPlanPayRequest only send ids above 0.
     */
    private long pensionId;
    private long houseId;
    /**
     * Null when the extra is missing; isP2pPurchase reads it to choose wording, button text and
     * whether the password step is skipped.
     */
    private String purchaseType;

    @InjectView(value = R.id.v_fund_fee)
    private FundFeeSelector fundFeeSelector;

    @InjectView(value = R.id.tv_pension_interest_time)
    private TextView pensionInterestTime;

    /**
     * Handles only the save button, which is the one view this listener is attached to. The pay
     * amount check runs first, then the coupon confirmation, then the protocol check and the order
     * request.
     */
    private View.OnClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_save_money) {
                TrackingUtil.onEvent(BuyPortfolioPlanActivity.this, "Click", saveMoneyButton.getText().toString(), TrackingUtil.productParams(product));
                // The pay mode string decides whether the account balance counts toward the limit
                // in callSingleLimit and in checkPayAmountDetailed.
                final boolean isVirtualAccount = payMode.getPayMode().equalsIgnoreCase("virtual_account");
                // Handed to checkPayAmountDetailed as the action for the single-payment limit
                // case. It rewrites the amount to the card's per-pay maximum, plus the balance for
                // the virtual account, and then retries. Example: max_amount_per_pay 500000 with a
                // balance of 20000 gives 520000, formatted by DecimalUtil.formatCents.
                Callable<Object> callSingleLimit = () -> {
                    String targetLimit = isVirtualAccount
                        ? DecimalUtil.formatCents(payBankCard.bank.max_amount_per_pay + payMode.getBalance())
                        : DecimalUtil.formatCents(payBankCard.bank.max_amount_per_pay);
                    inputAmountEdit.setText(targetLimit);
                    // Puts the cursor after the rewritten amount so further typing appends to it.
                    inputAmountEdit.setSelection(inputAmountEdit.getText().toString().length());
                    // call try pay
                    checkProtocolThenSave();
                    return null;
                };

                Callable<Object> callTryPay = () -> {
                    checkProtocolThenSave();
                    return null;
                };

                // The balance is passed as -1 for any pay mode other than the virtual account. The
                // payable amount is computed twice: with couponBonus it includes the discount, and
                // the computation passed to calculatePayAmount leaves the coupon out.
                if (checkPayAmountDetailed(getTrimmedText(inputAmountEdit),
                    getPayableAmount(inputAmountEdit, couponBonus), payBankCard.bank,
                    isVirtualAccount ? payMode.getBalance() : -1,
                    payMode.getAllowRecharge(), payMode.calculatePayAmount(getPayableAmount(inputAmountEdit, null)), callSingleLimit)) {
                    // A true result ends this click. The coupon view is given callTryPay, which
                    // later continues with checkProtocolThenSave.
                    if (couponBonus.confirmCouponBeforePay(callTryPay)) {
                        return;
                    }

                    checkProtocolThenSave();
                }
            }
        }

        @Override
        protected int getIntervalMillis() {
            // Sets a two-second interval for this listener.
            return 2000;
        }

    };

    /**
     * Used by verifyTradePassword when the alert's confirm button re-fetches the order status. A
     * return_code of 0 leads to sendPlanPayRequest("") with no password. submitOrder and submitPayment
     * declare locals with the same name, so they do not use this field.
     */
    private ResponseListener responseListener = new ResponseListener(this, null) {

        @Override
        protected void onSuccess(JSONObject result) {
            int code = result.optInt("return_code", -1);
            if (code == 0) {
                sendPlanPayRequest("");
            }
        }

        @Override
        protected boolean interceptError(VolleyError error) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without a product or its intro items the activity stops here, so no views are set up and
        // no listeners are bound.
        if (this.product == null || this.product.product_intro_items == null)
            return;
        bindBonusListener(couponBonus);
        readPortfolioExtras();
        // readPortfolioExtras must run first. initViews calls isP2pPurchase(), which reads
        // the purchaseType that readPortfolioExtras loads from the extras.
        initViews();

        if (isP2pPurchase()) {
            // The bottom tips are added only for p2p purchases, so the purchase type must already
            // be read at this point.
            addBottomTips(contentContainer);
        }

        // Registers this activity for onPayDone, which posts OnSaveMoneyEvent when payment
        // completes.
        setPayDoCallback(this);
    }

    /**
     * Reads the ids and purchase_type from the intent extras. Absent keys leave pensionId and
     * houseId at 0 and purchaseType null, and submitOrder and sendPlanPayRequest then omit them.
     */
    private void readPortfolioExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("portfolio_pension_id")) {
                pensionId = bundle.getLong("portfolio_pension_id", 0);
            }
            if (bundle.containsKey("portfolio_house_id")) {
                houseId = bundle.getLong("portfolio_house_id", 0);
            }
            if (bundle.containsKey("purchase_type")) {
                purchaseType = bundle.getString("purchase_type");
            }
        }
    }

    /**
     * Must run after setupPayModeListener, because it reads the current pay mode and registers
     * payMode as the discount observer.
     */
    private void bindCouponBonus() {
        couponBonus.setDiscountObserver(payMode);
        couponBonus.bind(coupons, bonuses, saveMoneyButton, getTrimmedText(inputAmountEdit), payMode.getPayMode(), isP2pPurchase());
        couponBonus.setOnCouponClickListener(this);
        // The default coupon is preselected only when there is at least one suitable coupon and
        // the server named a default one; otherwise selectedCoupon keeps its previous value.
        boolean hasDefaultCoupon = coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0 && coupons.default_coupon != null;
        if (hasDefaultCoupon) {
            selectedCoupon = coupons.default_coupon;
            couponBonus.selectCoupon(selectedCoupon);
        }
    }

    @Override
    public void onCouponsReloaded() {
        couponBonus.bind(coupons, bonuses, saveMoneyButton, getTrimmedText(inputAmountEdit), payMode.getPayMode(), isP2pPurchase());
    }

    private void initViews() {
        // Each optional section is driven by an intro item found by id; a missing item hides its
        // views instead of leaving stale text.
        showGuaranteeTip(disclaimerContainer, product.disclaimer);
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warning.setVisibility(View.VISIBLE);
            warning.setText(product.buy_warn);
        } else {
            warning.setVisibility(View.GONE);
        }

        KeyValue pensionTipKeyValue = KeyValueUtil.findById(product.product_intro_items, "portfolio_plan_amount_tip");
        if (pensionTipKeyValue != null) {
            amountTip.setVisibility(View.VISIBLE);
            amountTipSecond.setVisibility(View.VISIBLE);
            // The key holds the first tip line and the value holds the second; colour tags in both
            // are rendered in red.
            amountTip.setText(StringFormatUtil.applyColorTags(pensionTipKeyValue.key, Util.getColorSafe(this, R.color.g_red)));
            // A non-empty extra turns the first tip into a link: it shows an explain icon and
            // opens that URL on tap.
            if (!TextUtils.isEmpty(pensionTipKeyValue.extra)) {
                amountTip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_explain, 0);
                final String extraUrl = pensionTipKeyValue.extra;
                amountTip.setOnClickListener(new OnSingleClickListener() {

                    @Override
                    public void onSingleClick(View view) {
                        ContextUtil.openUrl(BuyPortfolioPlanActivity.this, extraUrl);
                    }
                });
            } else {
                amountTip.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            amountTipSecond.setText(StringFormatUtil.applyColorTags(pensionTipKeyValue.value, Util.getColorSafe(this, R.color.g_red)));
        } else {
            amountTip.setVisibility(View.GONE);
            amountTipSecond.setVisibility(View.GONE);
        }

        KeyValue titleKeyValue = KeyValueUtil.findById(product.product_intro_items, "page_title");
        if (titleKeyValue != null) {
            setTitle(titleKeyValue.key);
        }

        KeyValue allInKeyValue = KeyValueUtil.findById(product.product_intro_items, "all_in");
        // The label falls back to the generic buy-amount string when the product has no
        // input_amount entry.
        String tip = product.input_amount != null ? product.input_amount.key : getString(R.string.buy_amount);
        inputAmountHint.setText(tip);
        // Without an all_in item the user types the amount; the hint comes from
        // input_amount.value, and a positive extra prefills it as a cent value.
        if (allInKeyValue == null) {
            inputAmountEdit.setVisibility(View.VISIBLE);
            allInAmount.setVisibility(View.GONE);
            if (product.input_amount != null) {
                inputAmountEdit.setHint(product.input_amount.value);
                if (!TextUtils.isEmpty(product.input_amount.extra)) {
                    if (StringUtil.parseLongOrZero(product.input_amount.extra) > 0) {
                        BuyUtil.setEditTextAndCursor(inputAmountEdit,
                            DecimalUtil.formatCents(StringUtil.parseLongOrZero(product.input_amount.extra)));
                    }
                }
            }
        } else {
            inputAmountEdit.setVisibility(View.GONE);
            allInAmount.setVisibility(View.VISIBLE);
            // With all_in the amount is fixed: it is shown read-only and also written into the
            // hidden edit text, because every later step reads the amount from inputAmountEdit.
            String cents = DecimalUtil.formatCents(StringUtil.parseLongOrZero(allInKeyValue.key));
            allInAmount.setText(cents);
            inputAmountEdit.setText(cents);
        }

        // The watchers are added only after the prefill above, so that initial text does not
        // trigger InputAmountWatcher; the button state is set explicitly at the end of this
        // method.
        inputAmountEdit.addTextChangedListener(new DecimalTextWatcher());
        inputAmountEdit.addTextChangedListener(new InputAmountWatcher());
        TextViewUtil.limitNumberInput(inputAmountEdit);

        KeyValue pensionCombinationKeyValue = KeyValueUtil.findById(product.product_intro_items, "portfolio_plan_title");
        if (pensionCombinationKeyValue != null) {
            pensionCombinationHint.setVisibility(View.VISIBLE);
            pensionCombinationHint.setText(pensionCombinationKeyValue.key);
        } else {
            pensionCombinationHint.setVisibility(View.GONE);
        }
        // The detail and procedure views get every intro item with a matching id, so several items
        // build several rows.
        List<KeyValue> pensionDetailKeyValues = KeyValueUtil.filterById(product.product_intro_items, "portfolio_plan_detail");
        pensionDetail.setPensionDetailData(pensionDetailKeyValues);
        List<KeyValue> procedureKeyValues = KeyValueUtil.filterById(product.product_intro_items, "portfolio_plan_procedure");
        procedure.setProcedureData(procedureKeyValues);

        KeyValue pensionInterestTimeKeyValue = KeyValueUtil.findById(product.product_intro_items, "portfolio_plan_interest_time");
        if (pensionInterestTimeKeyValue != null) {
            pensionInterestTime.setVisibility(View.VISIBLE);
            String interestUrl = pensionInterestTimeKeyValue.extra;
            pensionInterestTime
                .setText(StringFormatUtil.linkify(pensionInterestTime, pensionInterestTimeKeyValue.key, R.color.f_link, this, new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        TrackingUtil.trackClick(BuyPortfolioPlanActivity.this, getString(R.string.trade_time_desc));
                        ContextUtil.openUrl(BuyPortfolioPlanActivity.this, interestUrl);
                    }
                }));
        } else {
            pensionInterestTime.setVisibility(View.GONE);
        }

        // The order matters: setupPayModeListener picks payBankCard, which bindCouponBonus,
        // setupFundFee and refreshSaveButtonState all depend on.
        setUIChainReaction(this);
        setupPayModeListener();
        bindCouponBonus();
        setupFundFee();

        // Toggling the protocol box re-evaluates whether the save button can be pressed.
        protocol.setOnCheckedChangeListener((buttonView, isChecked) -> refreshSaveButtonState());
        bindProtocol(product.protocol_entity, protocol);

        saveMoneyButton.setOnClickListener(clickListener);
        updateSaveButtonText();
        refreshSaveButtonState();
    }

    private void updateSaveButtonText() {
        if (isP2pPurchase()) {
            saveMoneyButton.setText(R.string.instant_lend);
        } else {
            saveMoneyButton.setText(R.string.save_immediately);
        }
    }

    private boolean isP2pPurchase() {
        // Uses a substring match, so any purchase type containing "p2p" counts; a null type is not
        // p2p.
        return purchaseType != null && purchaseType.contains("p2p");
    }

    private void setupPayModeListener() {
        // Chooses the default card based on whether the product needs trusteeship; the result may
        // be null, and in that case the save button stays disabled.
        this.payBankCard = BuyUtil.pickDefaultBankCard(!product.need_trusteeship);
        payMode.setProduct(product, payBankCard);
        // The card picker is offered only when there is no card or the card is not bound to an
        // asset; a bound card cannot be changed from this screen.
        if (payBankCard == null || !payBankCard.is_bound_to_asset) {
            payMode.setChoosePayModeListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View view) {
                    Intent intent = createIntentFor(UserBankCardsActivity.class);
                    KeyValue accountKeyValue = KeyValueUtil.findById(product.pay_account, "virtual_account");
                    boolean modeEnabled = false;
                    KeyValue modeKeyValue = KeyValueUtil.findById(product.pay_account, "mode");
                    if (modeKeyValue != null) {
                        // Any mode value other than "0" enables the virtual account, and only then
                        // is its entry passed to the picker.
                        modeEnabled = !"0".equalsIgnoreCase(modeKeyValue.value);
                        if (modeEnabled) {
                            intent.putExtra("virtual_account", accountKeyValue);
                        }
                    }

                    // The virtual entry counts as shown only when the mode is enabled and the
                    // account item exists; getSelectedPayIndex uses this to compute the
                    // preselected row.
                    boolean isShowVirtualPay = modeEnabled & (accountKeyValue != null);
                    intent.putExtra("select_position", getSelectedPayIndex(payMode, isShowVirtualPay));
                    intent.putExtra("purchase_type", purchaseType);
                    intent.putExtra("is_guang_fa", product.need_trusteeship);
                    // The chosen card comes back in onActivityResult under request 3001.
                    startActivityForResult(intent, 3001);
                }
            });
        }
    }

    private void setupFundFee() {
        // The hint is hidden when there are no fee tiers, but the selector still receives the
        // data, the card and the current amount.
        if (product.layer_fare_infos == null || product.layer_fare_infos.length == 0) {
            fundFeeHint.setVisibility(View.GONE);
        } else {
            fundFeeHint.setVisibility(View.VISIBLE);
        }
        fundFeeSelector.setFundFeeData(product.layer_fare_infos, payBankCard, getTrimmedText(inputAmountEdit));
    }

    private void refreshSaveButtonState() {
        // Both operands of the non-short-circuit & are evaluated. The amount must match the
        // "string" rule, and the protocol must be checked or be one that has to be read before
        // agreeing.
        boolean checked = RuleUtil.matchRule("string", inputAmountEdit.getText().toString().trim()) & (protocol.isChecked() || protocol.isNeedReadBeforeAgree());
        // The button is enabled only when a pay card is also set.
        setButtonEnabled(payBankCard != null & checked, saveMoneyButton);
    }

    private void checkProtocolThenSave() {
        // When the protocol must be read first, the protocol page opens; agreement from it returns
        // as request 7316, which calls this method again.
        if (mustReadProtocolFirst(protocol)) {
            openProtocolPage(protocol);
        } else {
            submitOrder();
        }
    }

    private void submitOrder() {
        // The amount is sent as the long that BuyUtil.parseAmount produces from the trimmed input.
        long payAmount = BuyUtil.parseAmount(getTrimmedText(inputAmountEdit));
        Map<String, String> params = new HashMap<>();
        params.put("amount", StringUtil.longToString(payAmount));
        // "portfolio_pension_id", "portfolio_house_id", "purchase_type"
        if (pensionId > 0) {
            params.put("portfolio_pension_id", StringUtil.longToString(pensionId));
        }
        if (houseId > 0) {
            params.put("portfolio_house_id", StringUtil.longToString(houseId));
        }
        if (!TextUtils.isEmpty(purchaseType)) {
            params.put("purchase_type", purchaseType);
        }

        // The progress dialog is created here and handed to the listener along with the request.
        ResponseListener responseListener = new ResponseListener(this, DialogUtil.showProgressDialog(this)) {

            @Override
            protected void onSuccess(JSONObject result) {
                int code = result.optInt("return_code");
                String msg = result.optString("return_message");
                MsgAlert alert = GsonUtil.fromJson(result.optString("alert"), MsgAlert.class);
                // On success with an alert, only the alert's more-action button continues to the
                // password dialog. Without an alert, p2p skips the password and goes straight to
                // sendPlanPayRequest(""); other purchase types ask for the trade password. A failure
                // with an empty message shows nothing.
                if (code == 0) {
                    if (alert != null) {
                        DialogUtil.buildConfirmDialog(BuyPortfolioPlanActivity.this, msg, alert.more_action_tip, alert.close_tip,
                            (dialog, which) -> {
                                    TrackingUtil.trackClick(BuyPortfolioPlanActivity.this,
                                        StringUtil.concatNonEmpty(msg, "-", alert.more_action_tip));
                                    showTradePasswordDialog();
                            }, (dialog, which) -> TrackingUtil.trackClick(BuyPortfolioPlanActivity.this,
                                    StringUtil.concatNonEmpty(msg, "-", alert.close_tip)));
                    } else {
                        if (isP2pPurchase()) {
                            sendPlanPayRequest("");
                        } else {
                            showTradePasswordDialog();
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(msg)) {
                        DialogUtil.buildMessageDialog(BuyPortfolioPlanActivity.this, msg, getString(R.string.bt_confirm),
                            (dialog, which) -> TrackingUtil.trackClick(BuyPortfolioPlanActivity.this,
                                StringUtil.concatNonEmpty(msg, "-", getString(R.string.bt_confirm))));
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        };
        // The order is posted to portfolioPlanFeeUrl with the amount, the ids above 0 and any
        // non-empty purchase type.
        CommonHttper.requestWithParams(URLConfig.portfolioPlanFeeUrl, params, responseListener);
    }

    /**
     * The wording depends on isP2pPurchase(). The amount is shown as typed, and the entered
     * password is passed to sendPlanPayRequest.
     */
    private void showTradePasswordDialog() {
        // The amount is shown in red, exactly as typed; the card line uses the bank name and the
        // masked card number, so payBankCard must not be null here.
        int redColor = Util.getColorSafe(this, R.color.g_red);
        SpanStringBuilder builder = new SpanStringBuilder();
        if (isP2pPurchase()) {
            builder.append("支付金额");
        } else {
            builder.append("投资金额");
        }
        builder.appendColor(getTrimmedText(inputAmountEdit), redColor).append("元");
        String hint = getString(R.string.bank_hint, StringUtil.concatNonEmpty(payBankCard.bank_name, payBankCard.formatMaskNumber()));
        showTradePasswordInputFull(getString(R.string.input_trade_password_with_safe_alert), builder.getBuilder(), hint, pwd -> {
                sendPlanPayRequest(pwd);
        });
        return;
    }

    private void sendPlanPayRequest(String inputPassword) {
        // Card details re-entered through requests 3004 or 3005 are kept in trackingParams and
        // take precedence over the current card. Province, city and the real card number default
        // to empty strings.
        long bankId = trackingParams.containsKey("bank_id") ? StringUtil.parseLongOrZero(trackingParams.get("bank_id")) : payBankCard.bank_id;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : payBankCard.reserve_phone;
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String realCardNumber = trackingParams.containsKey("bank_card_number") ? trackingParams.get("bank_card_number") : "";
        long userBankAccountId = payMode.getUserBankAccountID();
        Map<String, String> params = new HashMap<>();
        // An account id is sent only when it is above 0; the balance, bank, phone, region and pay
        // mode are always sent.
        if (userBankAccountId > 0) {
            params.put("user_bank_account_id", String.valueOf(userBankAccountId));
        }
        params.put("balance_account_amount", String.valueOf(payMode.getBalance()));
        params.put("bank_id", String.valueOf(bankId));
        params.put("reserve_phone", phone);
        params.put("province", province);
        params.put("city", city);
        params.put("pay_account", payMode.getPayMode());

        // "portfolio_pension_id",
        // "portfolio_house_id",
        // "purchase_type"
        if (pensionId > 0) {
            params.put("portfolio_pension_id", StringUtil.longToString(pensionId));
        }
        if (houseId > 0) {
            params.put("portfolio_house_id", StringUtil.longToString(houseId));
        }
        if (!TextUtils.isEmpty(purchaseType)) {
            params.put("purchase_type", purchaseType);
        }

        // The password is empty when this is called from the p2p branch of submitOrder or from the
        // order status re-fetch.
        sendPayRequest(getTrimmedText(inputAmountEdit), realCardNumber, inputPassword, product.name, false, params);
    }

    @Override
    protected void requestPayWithCard(String bankCardInfo, String phone, String productName, long orderId,
        String payCode, final String inputPassword, final String payAmount, final String originAmount, final String balance, final String purchaseType) {
        // The headline uses the payAmount field, not the payAmount parameter; the parameter, along
        // with the other strings, is only forwarded to requestPurchaseWithSms.
        SpanStringBuilder ssBuilder = new SpanStringBuilder();
        ssBuilder.append(bankCardInfo);
        if (isP2pPurchase()) {
            ssBuilder.append("支付¥");
            ssBuilder.append(DecimalUtil.formatCents(this.payAmount));
        } else {
            ssBuilder.append("投资¥");
            ssBuilder.append(DecimalUtil.formatCents(this.payAmount));
        }

        long discount = calcDiscountAmount(selectedCoupon, getTrimmedText(inputAmountEdit), couponBonus.getBonus());

        // The paid amount and the discount are added only when there is a positive discount and
        // the payable amount is not negative.
        if (discount > 0 && getPayableAmount(inputAmountEdit, couponBonus) >= 0) {
            ssBuilder.append("(实付¥").appendColor(DecimalUtil.formatCents(getPayableAmount(inputAmountEdit, couponBonus)), Util.getColorSafe(this, R.color.g_red))
                .append("，优惠抵扣¥").appendColor(DecimalUtil.formatCents(discount), Util.getColorSafe(this, R.color.g_red));
        }

        // One dialog instance is reused for every payment attempt, while its title, message, phone
        // hint and click listener are reset on each call.
        if (smsCodeDialog == null) {
            smsCodeDialog = new InputSmsCodeDialog(this);
        }
        smsCodeDialog.setTitle(R.string.input_sms_code_dialog_title);
        smsCodeDialog.setMessage(ssBuilder.getBuilder());
        smsCodeDialog.setPhoneHint(phone);
        smsCodeDialog.setOnButtonClickListener((dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) { // the button to confirm
                    requestPurchaseWithSms(orderId, payCode, smsCodeDialog.getInputCode(), inputPassword, payAmount, originAmount, balance, purchaseType);
                    TrackingUtil.onEvent(BuyPortfolioPlanActivity.this, "Popup", "Confirm", "确认", "短信验证码", null);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) { // button to resend
                    // Resend repeats the bank card payment with the stored password and the
                    // current amount, then restarts the countdown. Cancel asks for the order
                    // status without a listener and closes the dialog.
                    String payPassword = getPayPassword();
                    payWithBankCard("", 0, payMode.getPayMode(), payBankCard == null ? 0 : payBankCard.user_bank_account_id, payPassword, getTrimmedText(inputAmountEdit));
                    if (smsCodeDialog != null) {
                        smsCodeDialog.startCountDown();
                    }
                    TrackingUtil.onEvent(BuyPortfolioPlanActivity.this, "Button", "Click", "重发", "短信验证码", null);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    ProductHttper.fetchOrderStatus(orderId, null);
                    smsCodeDialog.dismiss();
                }
        });
        smsCodeDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 9101 is handled before the RESULT_OK check, so it runs whatever the result code
        // is. The is_balance_account flag is removed after this single read. Only an integrated
        // account that is not a balance account goes to confirmPayOrder; every other case goes to
        // verifyTradePassword.
        if (requestCode == 9101) {
            boolean isIntegratedAccount = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_integrated"), false);

            boolean isBalanceAccount = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_balance_account"), false);
            SharedPrefsUtil.removeOne(Util.md5WithUserId("is_balance_account"));

            if (isIntegratedAccount && !isBalanceAccount) {
                confirmPayOrder();
            } else {
                verifyTradePassword();
            }

            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 7315 only ticks the protocol box, while 7316 ticks it and continues with the submission
        // that the protocol check had paused.
        if (requestCode == 7315) {
            protocol.setChecked(true);
            TrackingUtil.trackClick(this, getString(R.string.agree_protocol));
        } else if (requestCode == 7316) {
            protocol.setChecked(true);
            checkProtocolThenSave();
        } else if (requestCode == requestCodeCoupon) {
            // Assumes the coupon screen always returns extras; a returned coupon replaces
            // selectedCoupon and is shown in the coupon view.
            if (data.getExtras().containsKey("selected_coupon")) {
                this.selectedCoupon = (Coupon) data.getExtras().get("selected_coupon");
                couponBonus.selectCoupon(selectedCoupon);
            }
        }

        // Returns here whether or not a card came back, so the 3004 and 3005 branches below never
        // run for this request.
        if (requestCode == 3001) {
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("bank_card")) {
                BankCard bankCard = (BankCard) data.getExtras().get("bank_card");
                this.payBankCard = bankCard;
                payMode.showBankCard(payBankCard);
                fundFeeSelector.setBankCard(bankCard);
                ProtocolEntity parentEntity = product.protocol_entity;
                // The chosen bank's own protocol is used if present, otherwise the product's, and
                // the protocol view is rebound to it.
                ProtocolEntity protocolEntity = bankCard != null && bankCard.bank != null && bankCard.bank.protocol_entity != null ? bankCard.bank.protocol_entity : parentEntity;
                bindProtocol(protocolEntity, protocol);
                // The coupon view and the button state are refreshed because the pay mode and the
                // card may both have changed.
                couponBonus.setPayType(payMode.getPayMode());
                refreshSaveButtonState();
            }
            return;
        }

        // result is bank card information
        if (requestCode == 3004) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String realCardNumber = data.getStringExtra("bank_card_number");

            // The re-entered card details are stored in trackingParams for sendPlanPayRequest. The
            // shared payBankCard is changed in place, so the masked number field now holds the
            // full number that was entered.
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", realCardNumber);

            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = realCardNumber;
            payMode.showBankCard(payBankCard);

            // The password dialog reopens so the payment can be retried with the new card.
            showTradePasswordDialog();
        } else if (requestCode == 3005) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String realCardNumber = data.getStringExtra("bank_card_number");
            // Unlike 3004, this result also carries province and city, which sendPlanPayRequest
            // sends instead of empty strings.
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");

            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", realCardNumber);
            trackingParams.put("province", province);
            trackingParams.put("city", city);

            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = realCardNumber;
            payMode.showBankCard(payBankCard);
            showTradePasswordDialog();
        }
    }

    private void verifyTradePassword() {
        HashMap<String, String> map = new HashMap<>();
        // Uses the orderId inherited from the base class, so an order must already exist when
        // request 9101 returns.
        map.put("order_id", StringUtil.longToString(orderId));
        map.put("pay_account", payMode.getPayMode());
        map.put("balance_account_amount", String.valueOf(payMode.getBalance()));

        ResponseListener listener = new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject result) {
                Map<String, String> props = new HashMap<>();
                int code = result.optInt("return_code", -1);
                // On failure the event is tracked as failed, and an alert offers a retry. Confirm
                // re-fetches the status with the responseListener field, which pays on return_code
                // 0; close re-fetches it without a listener.
                if (code != 0) {
                    String msg = result.optString("return_message");

                    props.put("status", "失败");
                    TrackingUtil.trackEvent(BuyPortfolioPlanActivity.this, "gfpassword", props);

                    MsgAlert alert = GsonUtil.fromJson(result.optString("alert"), MsgAlert.class);
                    if (alert != null) {
                        DialogUtil.buildConfirmDialog(BuyPortfolioPlanActivity.this, msg, alert.more_action_tip, alert.close_tip
                            , (dialog, which) -> {
                                    ProductHttper.fetchOrderStatus(orderId, responseListener);
                            }, (dialog, which) -> ProductHttper.fetchOrderStatus(orderId, null));
                    } else {
                        DialogUtil.buildMessageDialogRes(BuyPortfolioPlanActivity.this, msg, R.string.bt_confirm, null);
                    }

                    return;
                }

                props.put("status", "成功");
                TrackingUtil.trackEvent(BuyPortfolioPlanActivity.this, "gfpassword", props);

                // After verification, payment goes ahead with no card number, a bank id of 0 and
                // an empty password; the account id is 0 when the pay mode has no card.
                submitPayment("", 0, payMode.getPayMode(), payMode.getPayCard() == null ? 0 : payMode.getPayCard().user_bank_account_id, "", getTrimmedText(inputAmountEdit));
            }

            @Override
            protected boolean interceptError(VolleyError error) { // 如果返回网络错误
                return false;
            }
        };
        CommonHttper.requestWithParams(URLConfig.trusteeshipPwdVerifyQueryUrl, map, listener);
    }

    protected void submitPayment(final String inputCardNumber, long bankId, final String payMode, long userBankAccountId, final String password, String inputAmount) {
        final ProgressDialog pd = DialogUtil.showProgressDialog(this);
        // The typed amount is converted to a cent string before it is sent.
        String amount = DecimalUtil.toCentsString(inputAmount);

        Map<String, String> params = new HashMap<>();
        params.put("order_id", String.valueOf(orderId));
        params.put("amount", amount);
        params.put("bank_card_number", inputCardNumber);
        params.put("bank_id", String.valueOf(bankId));
        params.put("pay_account", payMode);
        if (userBankAccountId > 0) {
            params.put("user_bank_account_id", String.valueOf(userBankAccountId));
        }
        params.put("trade_password", password);

        // These values are read straight from the intent rather than from the fields, and each is
        // sent when its key is present, even when the id is 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("purchase_type")) {
                String purchaseType = getIntent().getStringExtra("purchase_type");
                params.put("purchase_type", purchaseType);
            }

            if (bundle.containsKey("portfolio_pension_id")) {
                long pensionId = getIntent().getLongExtra("portfolio_pension_id", 0);
                params.put("portfolio_pension_id", StringUtil.longToString(pensionId));
            }

            if (bundle.containsKey("portfolio_house_id")) {
                long houseId = getIntent().getLongExtra("portfolio_house_id", 0);
                params.put("portfolio_house_id", StringUtil.longToString(houseId));
            }

        }

        ResponseListener responseListener = new ResponseListener(this, pd) {
            @Override
            protected void onSuccess(JSONObject result) {
                int code = result.optInt("return_code", -1);
                Map<String, String> props = new HashMap<>();
                props.put("bank_card", StringUtil.concatNonEmpty(payBankCard.bank_name, payBankCard.formatMaskNumber()));

                if (product != null) {
                    props.put("product", String.valueOf(product.product_id));
                    props.put("product_name", product.name);
                }
                props.put("amount", getTrimmedText(inputAmountEdit));
                props.put("origin", SharedPrefsUtil.getString("buy_origin"));
                if (code == 0) {
                    props.put("result", getString(R.string.string_success));

                    // The pay_code is stored in the inherited payCode field before the SMS dialog
                    // opens.
                    payCode = result.optString("pay_code");
                    String tipMessage = result.optString("return_message");
                    // The prefix describes the payment source: the virtual account when that is
                    // the pay mode, otherwise the card's bank name and masked number.
                    String bankCardInfo = "virtual_account".equalsIgnoreCase(BuyPortfolioPlanActivity.this.payMode.getPayMode()
                    ) ? "使用" + getString(R.string.virtual_account) : "使用" + payBankCard.bank_name + payBankCard.formatMaskNumber();

                    // return_message is passed in the phone position, so it becomes the SMS
                    // dialog's phone hint.
                    requestPayWithCard(bankCardInfo, tipMessage, product.name, orderId, payCode,
                        password, String.valueOf(payAmount),
                        getTrimmedText(inputAmountEdit),
                        params.get("balance_account_amount"), params.get("purchase_type"));
                } else {
                    props.put("result", getString(R.string.string_fail));
                    handleBankCardError(result, inputCardNumber);
                }

                if (product != null) {
                    if (product.isGroupPrivilege()) {
                        props.put("class", "福卡");
                    } else {
                        props.put("class", "普通");
                    }
                }
                // The event is sent on both outcomes, with the result, the card, the amount, the
                // origin and the product class.
                TrackingUtil.trackEvent(BuyPortfolioPlanActivity.this, "BuySMS", props);
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

        };

        // The request is sent through ProductHttper with a timeout argument of 60.
        ProductHttper.requestWithTimeout(URLConfig.paySmsResendUrl, params, responseListener, 60);
    }

    @Override
    public void onPayDone() {
        // Other screens learn through EventBus that a save was completed.
        EventBus.getDefault().post(new OnSaveMoneyEvent());
    }

    @Override
    protected void confirmGiveUp() {
        showConfirmDialog(getString(R.string.is_give_up_pay));
    }

    /**
     * On each edit it refreshes the button state and pushes the trimmed amount into the coupon,
     * pay mode and fee views, so that the discount, payable amount and fee follow the input.
     */
    private class InputAmountWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            refreshSaveButtonState();

            String amount = getTrimmedText(inputAmountEdit);
            couponBonus.setProductCode(amount);
            payMode.setAmount(amount);
            fundFeeSelector.setProductId(amount);
        }

        @Override
        public void beforeTextChanged(CharSequence charsequence, int start, int count, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charsequence, int start, int before, int count) {
        }
    }

}
