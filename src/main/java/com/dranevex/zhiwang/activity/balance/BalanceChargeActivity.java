/*
 * Runs a balance top-up flow in which the user sets or receives an amount, picks a funding bank
 * card, accepts a protocol and submits. setupChargeViews chooses a default card and binds the
 * RechargeBean extra, and updateNextButtonState gates the next button on those three inputs.
 * Submitting first checks the card's per-payment limit. It then asks for a trade password or goes
 * straight to requestRechargeSms, whose response stores orderId, payCode and payAmount for the
 * later calls. From there the flow continues through the SMS dialog and confirmRecharge, or
 * through a trusteeship web page that returns on request code 9101 and leads to createOrder or
 * confirmOrder.
 */
package com.dranevex.zhiwang.activity.balance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.activity.result.BuyPendingActivity;
import com.dranevex.zhiwang.activity.result.ChargeSuccResultActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.RechargeBean;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.dialog.SelectBankCardDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;
import com.dranevex.zhiwang.ui.buy.ProductDescriptionElementView;
import com.dranevex.zhiwang.ui.buy.ProductInfoElementView;
import com.dranevex.zhiwang.ui.buy.ProductSelectElementView;
import com.dranevex.zhiwang.ui.buy.ProductTitleElementView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Works with state inherited from BuyBaseActivity rather than declared here: payBankCard, orderId,
 * payCode, payAmount, trackingParams and the password, SMS and bank card dialogs. Every request
 * and UI refresh below reads or writes those shared fields.
 */
@Layout(R.layout.activity_balance_charge)
public class BalanceChargeActivity extends BuyBaseActivity implements SelectBankCardDialog.OnBankCardSelectListener, ProductAmountElementView.OnAmountChangedListener {

    @InjectView(R.id.v_element_warning)
    private ProductInfoElementView warningInfoView;
    @InjectView(R.id.balance_charge_amount_input)
    private ProductAmountElementView amountInput;
    @InjectView(R.id.v_charge_card_title)
    private ProductTitleElementView cardTitle;
    @InjectView(R.id.balance_charge_default_card_warning)
    private ProductDescriptionElementView defaultCardWarning;
    @InjectView(R.id.v_select_charge_card)
    private ProductSelectElementView chargeCardSelector;
    @InjectView(R.id.protocol_view)
    private ProtocolView protocolView;
    @InjectView(R.id.balance_charge_btn_next)
    private Button nextButton;

    /**
     * Snapshot of the application's current user. It supplies the candidate cards and is replaced
     * whenever a successful charge response carries a "user" object.
     */
    private User user;
    /**
     * Holds the positive "amount" extra, or null. When set, the amount field is locked and this
     * value is charged.
     */
    private String presetAmount;
    /**
     * Amount as typed, kept as a string. "0" stands for nothing entered, so the positive-amount
     * check in updateNextButtonState fails.
     */
    private String amount = "0";
    /**
     * Index of payBankCard as computed by BuyUtil.indexOfBankCard. Kept in step with payBankCard
     * so the card dialog reopens on the current card.
     */
    private int cardRule = 0;

    /**
     * True switches the flow to trusteeship: only trusteeship-opened cards are picked, no trade
     * password is asked, and verification happens on a web page instead of the SMS dialog.
     */
    private boolean needTrusteeship;

    @InjectView(R.id.tv_toolbar_menu)
    private TextView toolbarMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);
        // Must be read before setupChargeViews, because findPayBankCard branches on it.
        needTrusteeship = getIntent().getBooleanExtra("need_trusteeship", false);
        // Also needed before setupChargeViews, since the default card comes from this user's card
        // list.
        user = QxfApplication.getCurrentUser();
        setupChargeViews();
    }

    private void setupChargeViews() {
        // The intent is null-checked here but not in bindRechargeInfo two calls later.
        presetAmount = getIntent() == null ? null : getIntent().getStringExtra("amount");
        // Keeps only amounts that parse to a positive number. For example, "100" stays, while "0",
        // "-5", "abc" or null all become null, so the user types the amount instead.
        presetAmount = StringUtil.parseFloatOrZero(presetAmount) > 0 ? presetAmount : null;
        // All clickable views report to onClick, which dispatches on view id.
        toolbarMenu.setOnClickListener(this);
        toolbarMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone_contact, 0);
        chargeCardSelector.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        amountInput.setOnAmountChangedListener(this);
        cardTitle.setText(R.string.charge_type);
        selectDefaultBankCard();
        // bindRechargeInfo runs after selectDefaultBankCard. The first button state is computed before the
        // protocol state is applied.
        bindRechargeInfo((RechargeBean) getIntent().getSerializableExtra("charge"));
        // The inherited dialog helper receives this activity as its selection listener, so a
        // picked card arrives in onBankCardSelected.
        showBankCardDialog((SelectBankCardDialog.OnBankCardSelectListener) this);
    }

    /**
     * Returns the first card the user has paid with, or, in trusteeship mode, the first such card
     * with has_open_trusteeship. For example, with cards [A without trusteeship, B with it],
     * trusteeship mode returns B and normal mode returns A. Returns null when there is no user, no
     * card list, an empty list, or no trusteeship-opened card.
     */
    private BankCard findPayBankCard() {
        if (user != null && user.success_pay_bank_cards != null && user.success_pay_bank_cards.length > 0) {
            if (!needTrusteeship) {
                return user.success_pay_bank_cards[0];
            } else {
                BankCard[] bankCards = user.success_pay_bank_cards;
                for (BankCard card : bankCards) {
                    if (card.has_open_trusteeship) {
                        return card;
                    }
                }
            }
        }
        return null;
    }

    private void selectDefaultBankCard() {
        payBankCard = findPayBankCard();
        // cardRule is the index preselected when the bank card dialog opens in showCardSelector.
        this.cardRule = BuyUtil.indexOfBankCard(payBankCard, false);
        updateCardSelector();
        updateNextButtonState();
    }

    /**
     * Shows "bank name + masked number" with the card's tip, or a "please choose" prompt with an
     * empty feature line when no card is set.
     */
    private void updateCardSelector() {
        String sub;
        String feature;
        if (payBankCard != null) {
            sub = StringUtil.concatNonEmpty(payBankCard.bank_name, payBankCard.formatMaskNumber());
            feature = payBankCard.tip;
        } else {
            sub = getString(R.string.please_choose);
            feature = "";
        }
        chargeCardSelector.setContent(getString(R.string.bank_card), sub, feature);
    }

    /**
     * A null bean returns early. The protocol listener is then never attached, and the inputs and
     * warnings keep their layout defaults.
     */
    private void bindRechargeInfo(RechargeBean rechargeInfo) {
        if (rechargeInfo == null) {
            return;
        }
        // Attached before the setChecked calls below, so the protocol state set here, and any
        // later toggle, can reach updateNextButtonState.
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> updateNextButtonState());
        if (rechargeInfo.protocol_entity == null) {
            // With no protocol to accept, the box is forced checked and hidden so it never blocks
            // the next button.
            protocolView.setChecked(true);
            protocolView.setVisibility(View.GONE);
        } else {
            protocolView.setText(StringFormatUtil.setServiceProtocolLink(protocolView.getTextView(),
                    rechargeInfo.protocol_entity.protocol_content, rechargeInfo.protocol_entity.h5,
                    R.color.f_link, this));
            protocolView.setChecked(rechargeInfo.protocol_entity.is_selected);
        }
        if (rechargeInfo.recharge_info == null) {
            // Without recharge_info, both the amount field and the card selector stay disabled.
            // The next button can then only enable through a preset amount set elsewhere, which
            // does not happen here.
            amountInput.setInputAmountEnabled(false);
            chargeCardSelector.setEnabled(false);
        } else {
            amountInput.setInputAmountEnabled(true);
            chargeCardSelector.setEnabled(true);
            KeyValue inputAmount = KeyValueUtil.findById(rechargeInfo.recharge_info, "input_amount");
            // A preset amount is written straight into amount, because nothing is typed and
            // onAmountChanged never fires. It is then shown as a dark hint in a disabled field.
            if (!TextUtils.isEmpty(presetAmount)) {
                this.amount = presetAmount;
                updateNextButtonState();
                amountInput.setInputAmountEnabled(false);
                amountInput.setHintTextColor(Util.getColorSafe(this, R.color.color_363636));
                amountInput.setHint(presetAmount);
            } else {
                if (inputAmount != null) {
                    // Otherwise the server's "input_amount" entry, if present, becomes the
                    // placeholder text.
                    amountInput.setHint(inputAmount.value);
                }
            }
            KeyValue warnTip = KeyValueUtil.findById(rechargeInfo.recharge_info, "card_tip");
            // The top warning and the card warning are shown or hidden together, keyed on the
            // "card_tip" entry.
            if (warnTip == null) {
                warningInfoView.setVisibility(View.GONE);
                defaultCardWarning.setVisibility(View.GONE);
            } else {
                warningInfoView.setVisibility(View.VISIBLE);
                warningInfoView.setProductInfo(getString(R.string.card_master_hint), "");
                defaultCardWarning.setVisibility(View.VISIBLE);
                defaultCardWarning.setDescription(warnTip.value);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_toolbar_menu:
                // Toolbar menu dials the service phone number from resources.
                IntentUtil.callPhone(this, getString(R.string.service_phone_number));
                break;
            case R.id.v_select_charge_card:
                TrackingUtil.trackClick(this, "选择银行卡");
                showCardSelector();
                break;
            case R.id.balance_charge_btn_next:
                TrackingUtil.trackClick(this, nextButton.getText().toString());
                // checkAmountLimit returns false after showing the over-limit dialog. Submission
                // then stops here, and the dialog's callback may click again.
                if (checkAmountLimit()) {
                    submitPayment();
                }
                break;
            // smsButton of the SMS dialog is wired to this activity in showSmsCodeDialog. A resend
            // requests a new code for the existing order and restarts the countdown.
            case R.id.bt_get_sms_code:
                confirmOrder();
                if (smsCodeDialog != null) {
                    smsCodeDialog.startCountDown();
                }
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Preselects cardRule before opening, so the dialog highlights the card currently in
     * payBankCard.
     */
    private void showCardSelector() {
        bankCardDialog.setSelectedIndex(cardRule);
        bankCardDialog.show();
    }

    /**
     * Supplies a single fixed entry marking the request source as the balance account.
     */
    @Override
    protected Map<String, String> getExtraParams() {
        Map<String, String> params = new HashMap<>();
        params.put("from", "balance_account");
        return params;
    }

    /**
     * In trusteeship mode the SMS request goes out immediately, and its response opens the
     * trusteeship page. Otherwise the password dialog comes first, and its confirm button calls
     * requestRechargeSms.
     */
    private void submitPayment() {
        if (needTrusteeship) {
            requestRechargeSms(amount);
        } else {
            showTradePasswordDialog();
        }
    }

    /**
     * Queries the charge result for the stored order after the trusteeship page, in the integrated
     * case. The stored payAmount is sent as both pay_amount and amount. Response handling matches
     * confirmRecharge.
     */
    private void createOrder() {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", StringUtil.longToString(orderId));
        params.put("pay_code", payCode);
        params.put("pay_amount", StringUtil.longToString(payAmount));
        params.put("amount", StringUtil.longToString(payAmount));
        CommonHttper.requestWithParams(URLConfig.trusteeshipRechargeQueryUrl,
                params, new BaseQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
                    @Override
                    public void onSuccessResponse(JSONObject json) {
                        super.onSuccessResponse(json);
                        // The "recharge" extra is read when the response arrives. Only 7400 sends
                        // a result back to the caller; the default -1 and any other value open the
                        // result screens.
                        int type = getIntent().getIntExtra("recharge", -1);
                        boolean isGold = 7400 == type;
                        int returnCode = json.optInt("return_code", -1);
                        // Return code 0 is success: the SMS dialog is closed and the user is
                        // refreshed app-wide before leaving.
                        if (returnCode == 0) {
                            if (smsCodeDialog != null) {
                                smsCodeDialog.dismiss();
                            }
                            if (!json.isNull("user")) {
                                User user = GsonUtil.fromJson(json.optJSONObject("user").toString(), User.class);
                                BalanceChargeActivity.this.user = user;
                                QxfApplication.setCurrentUser(user);
                            }
                            if (!isGold) {
                                Intent intent = new Intent(BalanceChargeActivity.this, ChargeSuccResultActivity.class);
                                intent.putExtra("success_info", json.optString("success_info", ""));
                                startActivity(intent);
                                finish();
                            } else {
                                Intent result = new Intent().putExtra("return_code", returnCode);
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        } else if (510 == returnCode) {
                            if (!isGold) {
                                PayResult pr = GsonUtil.fromJson(json.toString(), PayResult.class);
                                Intent succIntent = new Intent(BalanceChargeActivity.this, BuyPendingActivity.class);
                                succIntent.putExtra("pay_result", pr);
                                startActivity(succIntent);
                                finish();
                            } else {
                                Intent result = new Intent().putExtra("return_code", returnCode);
                                setResult(RESULT_OK, result);
                                Toast.makeText(BalanceChargeActivity.this, json.optString("return_message"), 1).show();
                                finish();
                            }
                        } else {
                            // Any other code goes to the inherited error dialog without a card
                            // number.
                            showUnsupportedBankDialog(json, null);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the trusteeship password verification page
        if (requestCode == 9101) {
            // The flag was stored under a user-specific key by requestRechargeSms. True queries
            // the result through createOrder; false asks for an SMS code through confirmOrder.
            if (SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_integrated"), false)) {
                createOrder();
            } else {
                confirmOrder();
            }
            return;
        }
        // The remaining request codes act only on RESULT_OK and read extras from data.
        if (resultCode != RESULT_OK) return;
        // Bank, phone and card number from the result are kept in trackingParams, which
        // requestRechargeSms later sends to the server. payBankCard is edited in place for
        // display, and performClick replays the next button so the submit path runs again with the
        // new details.
        if (requestCode == 3004) {
            Bank selectBank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            trackingParams.put("bank_id", String.valueOf(selectBank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            if (payBankCard != null) {
                payBankCard.bank_name = selectBank.bank_name;
                payBankCard.bank_id = selectBank.bank_id;
                payBankCard.bank_card_mask_number = bankCardNumber;
            }
            updateCardSelector();
            nextButton.performClick();
            return;
        }
        // Same as 3004, plus province and city, which requestRechargeSms also forwards.
        if (requestCode == 3005) {
            Bank selectBank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");

            trackingParams.put("bank_id", String.valueOf(selectBank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            trackingParams.put("province", province);
            trackingParams.put("city", city);
            if (payBankCard != null) {
                payBankCard.bank_name = selectBank.bank_name;
                payBankCard.bank_id = selectBank.bank_id;
                payBankCard.bank_card_mask_number = bankCardNumber;
            }
            updateCardSelector();
            nextButton.performClick();
        }
    }

    @Override
    protected void confirmGiveUp() {
        showConfirmDialog("确定放弃本次充值吗?");
    }

    /**
     * Uses the non-short-circuit &, so all three checks run. This is harmless because none of them
     * dereferences payBankCard.
     */
    private void updateNextButtonState() {
        boolean enabled = StringUtil.parseDoubleOrZero(amount) > 0 & protocolView.isChecked() & payBankCard != null;
        nextButton.setEnabled(enabled);
        // The limit check runs only when enabled, which guarantees payBankCard is non-null. The
        // toast shows the limit divided by 100; for example, a max_amount_per_pay of 50000
        // displays 500.
        if (enabled && DecimalUtil.parseCents(amount) > payBankCard.bank.max_amount_per_pay) {
            showToast(String.format("超出银行卡单笔限额%s元", payBankCard.bank.max_amount_per_pay / 100), 0);
        }
    }

    /**
     * Kept as a field so the confirm lambda can read the shown message text for tracking.
     */
    SpanStringBuilder spanBuilder;

    private void showTradePasswordDialog() {
        // A new dialog is built on every submit, with the amount shown in red. The password itself
        // is read later through getPayPassword when requests are built.
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_with_safe_alert);
        spanBuilder = new SpanStringBuilder();
        spanBuilder.append("充值余额账户")
                .appendColor(amount, Util.getColorSafe(this, R.color.g_red))
                .append("元");
        tradePasswordDialog.setMessage(spanBuilder.getBuilder());
        tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        tradePasswordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
            requestRechargeSms(amount);
            TrackingUtil.onEvent(this, "Popup", "Click", "确认", spanBuilder.getBuilder().toString(), null);
        });
        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", "立即购买");
    }

    /**
     * Expects payBankCard to be set, which the enabled next button implies. Both sides of the
     * comparison are in the units parseCents returns. If over the limit, the dialog's callback
     * writes the limit divided by 100 into the amount field and clicks next again.
     */
    private boolean checkAmountLimit() {
        Callable callable = () -> {
            amountInput.setInputAmount(String.valueOf(payBankCard.bank.max_amount_per_pay / 100));
            nextButton.performClick();
            return null;
        };
        if (DecimalUtil.parseCents(amount) > payBankCard.bank.max_amount_per_pay) {
            showOverLimitDialog(amount, payBankCard.bank, callable);
            return false;
        }
        return true;
    }

    private void requestRechargeSms(final String amount) {
        Map<String, String> map = new HashMap<>();
        // The server receives the amount converted by parseCents, not the raw typed string.
        map.put("amount", String.valueOf(DecimalUtil.parseCents(amount)));
        map.put("user_bank_account_id", String.valueOf(payBankCard.user_bank_account_id));
        // Card details exist only after a 3004 or 3005 result. Otherwise bank_id is sent as 0 and
        // the other fields as empty strings.
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String bankCardNumber = trackingParams.containsKey("bank_card_number") ? trackingParams.get("bank_card_number") : "";
        map.put("bank_id", String.valueOf(bankId));
        map.put("reserve_phone", phone);
        map.put("province", province);
        map.put("city", city);
        map.put("bank_card_number", bankCardNumber);
        // The trade password is sent only outside trusteeship mode and only when one was entered.
        if (!needTrusteeship && !TextUtils.isEmpty(getPayPassword())) {
            map.put("trade_password", getPayPassword());
        }
        CommonHttper.requestWithParams(URLConfig.rechargeSmsUrl, map,
                new BaseQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
                    @Override
                    public void onSuccessResponse(JSONObject json) {
                        super.onSuccessResponse(json);
                        int errorCode = json.optInt("return_code", -1);
                        // On success, the order fields stored here are what confirmRecharge,
                        // createOrder and confirmOrder later send.
                        if (errorCode == 0) {
                            orderId = json.optLong("order_id");
                            payCode = json.optString("pay_code");
                            payAmount = json.optLong("pay_amount");
                            boolean isIntegrated = json.optBoolean("is_integrated", false);
                            // Persisted so onActivityResult can choose between createOrder and
                            // confirmOrder when the trusteeship page returns.
                            SharedPrefsUtil.putBoolean(Util.md5WithUserId("is_integrated"), isIntegrated);
                            if (needTrusteeship) {
                                // The page result comes back through onActivityResult as request
                                // code 9101.
                                ContextUtil.openWebWithTitle(BalanceChargeActivity.this, getString(R.string.trusteeship_pwd_verify), json.optString("trusteeship_url"), 9101);
                            } else {
                                String errorMessage = json.optString("return_message", "");
                                showSmsCodeDialog(errorMessage);
                            }
                        } else {
                            // Failures go to the error dialog with the card's masked number.
                            showUnsupportedBankDialog(json, payBankCard.bank_card_mask_number);
                        }
                    }
                });
    }

    /**
     * Asks for a new SMS code for the stored orderId on the resend URL. It is used by the resend
     * button and after a non-integrated trusteeship return.
     */
    private void confirmOrder() {
        Map<String, String> map = new HashMap<>();
        map.put("order_id", StringUtil.longToString(orderId));
        map.put("user_bank_account_id", StringUtil.longToString(payBankCard.user_bank_account_id));
        CommonHttper.requestWithParams(URLConfig.rechargeSmsResendUrl, map,
                new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    protected boolean interceptError(VolleyError error) {
                        // Returning false leaves network errors to ResponseListener's default
                        // handling.
                        return false;
                    }

                    @Override
                    protected void onSuccess(JSONObject json) {
                        int errorCode = json.optInt("return_code", -1);
                        if (errorCode == 0) {
                            // Keeps the current orderId if the response omits one, but overwrites
                            // payCode and payAmount unconditionally.
                            orderId = json.optLong("order_id", orderId);
                            payCode = json.optString("pay_code");
                            payAmount = json.optLong("pay_amount");
                            String errorMessage = json.optString("return_message", "");
                            showSmsCodeDialog(errorMessage);
                        } else if (errorCode == 40003) {
                            // 40003 shows the password error dialog, whose retry restarts from
                            // submitPayment.
                            showPasswordErrorDialog((Runnable) () -> submitPayment());
                        } else {
                            showUnsupportedBankDialog(json, payBankCard.bank_card_mask_number);
                        }
                    }
                });
    }


    /**
     * Closes the password dialog first, so only the SMS dialog is visible. The message formats the
     * amount through parseCents and formatCents.
     */
    private void showSmsCodeDialog(String message) {
        if (tradePasswordDialog != null) {
            tradePasswordDialog.dismiss();
        }
        String warn = "使用" + payBankCard.bank_name + payBankCard.formatMaskNumber() + "充值¥"
                + DecimalUtil.formatCents(DecimalUtil.parseCents(amount));
        // The dialog instance is reused so the resend handler in onClick can restart its
        // countdown. Inputs are cleared on each show so an old code is not resubmitted.
        if (smsCodeDialog == null) {
            smsCodeDialog = new InputSmsCodeDialog(this);
        }

        smsCodeDialog.setTitle(R.string.input_sms_code_dialog_title);
        smsCodeDialog.setMessage(warn);
        smsCodeDialog.clearInputs();
        smsCodeDialog.setPhoneHint(message);
        smsCodeDialog.smsButton.setOnClickListener(this);
        smsCodeDialog.setOnButtonClickListener((dialog, which) -> {
            // Positive submits the code through confirmRecharge; negative just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                confirmRecharge();
                TrackingUtil.trackClick(this, "短信验证码-确认");
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                smsCodeDialog.dismiss();
            }
        });
        smsCodeDialog.show();
        TrackingUtil.onEvent(this, "Show", "短信验证码");
    }

    private void confirmRecharge() {
        Map<String, String> map = new HashMap<>();
        // This uses the payAmount the server returned in requestRechargeSms or confirmOrder, not the
        // locally typed amount.
        map.put("amount", StringUtil.longToString(payAmount));
        map.put("user_bank_account_id", String.valueOf(payBankCard.user_bank_account_id));
        // Trusteeship mode sends no trade password; otherwise getPayPassword is sent even if
        // empty.
        if (!needTrusteeship) {
            map.put("trade_password", getPayPassword());
        }
        map.put("order_id", String.valueOf(orderId));
        map.put("pay_code", payCode);
        // An empty code is sent if the dialog was never created.
        map.put("verify_code", smsCodeDialog == null ? "" : smsCodeDialog.getInputCode());
        CommonHttper.requestWithParams(URLConfig.rechargeDoUrl, map,
                new BaseQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
                    @Override
                    public void onSuccessResponse(JSONObject json) {
                        super.onSuccessResponse(json);
                        // Same outcome routing as createOrder: 0 is success, 510 is pending, and
                        // anything else is an error dialog. The 7400 "recharge" extra again
                        // decides between result screens and returning to the caller.
                        int type = getIntent().getIntExtra("recharge", -1);
                        boolean isGold = 7400 == type;
                        int returnCode = json.optInt("return_code", -1);
                        if (returnCode == 0) {
                            if (smsCodeDialog != null) {
                                smsCodeDialog.dismiss();
                            }
                            if (!json.isNull("user")) {
                                User user = GsonUtil.fromJson(json.optJSONObject("user").toString(), User.class);
                                BalanceChargeActivity.this.user = user;
                                QxfApplication.setCurrentUser(user);
                            }
                            if (!isGold) {
                                Intent intent = new Intent(BalanceChargeActivity.this, ChargeSuccResultActivity.class);
                                intent.putExtra("success_info", json.optString("success_info", ""));
                                startActivity(intent);
                                finish();
                            } else {
                                Intent result = new Intent().putExtra("return_code", returnCode);
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        } else if (510 == returnCode) {
                            if (!isGold) {
                                PayResult pr = GsonUtil.fromJson(json.toString(), PayResult.class);
                                Intent succIntent = new Intent(BalanceChargeActivity.this, BuyPendingActivity.class);
                                succIntent.putExtra("pay_result", pr);
                                startActivity(succIntent);
                                finish();
                            } else {
                                Intent result = new Intent().putExtra("return_code", returnCode);
                                setResult(RESULT_OK, result);
                                Toast.makeText(BalanceChargeActivity.this, json.optString("return_message"), 1).show();
                                finish();
                            }
                        } else {
                            showUnsupportedBankDialog(json, null);
                        }
                    }
                });
    }

    @Override
    public void onAmountChanged(String message) {
        if (!TextUtils.isEmpty(message)) {
            amount = message;
        } else {
            amount = "0";
        }
        updateNextButtonState();
        // A typed "0" clears the field while amount stays "0", so no leading zero remains.
        if (TextUtils.equals("0", message)) {
            amountInput.setInputAmount("");
        }
    }

    @Override
    public void onBankCardSelected(BankCard card) {
        payBankCard = card;
        cardRule = BuyUtil.indexOfBankCard(card, false);
        updateCardSelector();
        updateNextButtonState();
    }

    /**
     * Same update as onBankCardSelected. The selector and the button state must be refreshed whenever
     * payBankCard changes.
     */
    @Override
    protected void onBankCardAdded(BankCard card) {
        payBankCard = card;
        this.cardRule = BuyUtil.indexOfBankCard(payBankCard, false);
        updateCardSelector();
        updateNextButtonState();
    }
}
