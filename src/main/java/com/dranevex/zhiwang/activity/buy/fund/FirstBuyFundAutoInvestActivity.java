/*
 * Runs the first-purchase screen for a fund auto-investment plan. The user enters an amount and
 * picks a period, a date and a pay card, and can choose a coupon. The next button is enabled only
 * when every input passes updateNextButtonState. Pressing next runs the amount and coupon checks.
 * If fundSmsCode is empty, it then goes card binding (checkBankCard), then fund-account opening
 * (openFundAccount), then the SMS confirm dialog, and finally submitAutoInvest; otherwise it
 * submits directly. payBankCard, trackingParams and fundSmsCode are shared by every step, and any
 * input change clears fundSmsCode so the next press goes through binding again.
 */
package com.dranevex.zhiwang.activity.buy.fund;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.buy.BankcardValidError;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BranchBankInfo;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDateDialog;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.RefreshBankCardEvent;
import com.dranevex.zhiwang.http.BankCardHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.BankCardView;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.RiskTestNavigationView;
import com.dranevex.zhiwang.ui.ToggleButton;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.FundFeeView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

@Layout(R.layout.activity_fund_auto_invest_first_buy)
public class FirstBuyFundAutoInvestActivity extends BuyBaseActivity {
    /**
     * Bound to the product and the current card, and refreshed with the trimmed amount whenever
     * the amount or the card changes; its getFeeDiscountType value goes into every account-opening
     * and order request.
     */
    @InjectView(R.id.ff_fee_hint)
    FundFeeView feeHintView;

    @InjectView(R.id.view_risk_test_nav)
    private RiskTestNavigationView riskTestNavView;

    @InjectView(R.id.tv_warning)
    private TextView warningText;
    @InjectView(R.id.fl_fund_auto_invest_deduct_business)
    private FrameLayout deductBusinessFrame;
    @InjectView(R.id.fund_auto_invest_deduct_business_detail)
    private TextView deductBusinessDetail;

    @InjectView(R.id.fund_auto_invest_period_view_group)
    private FrameLayout periodViewGroup;
    @InjectView(R.id.fund_auto_invest_period)
    private TextView periodText;
    @InjectView(R.id.fund_auto_invest_date)
    private TextView dateText;
    @InjectView(R.id.fund_auto_invest_date_label)
    private TextView dateLabel;

    /**
     * Its state is sent as the retry flag, 1 for on and 0 for off; while its group is visible and
     * it is off, the next button stays disabled.
     */
    @InjectView(R.id.fund_auto_invest_delay_toggle_btn)
    private ToggleButton delayToggle;
    @InjectView(R.id.view_bank_card)
    BankCardView bankCardView;


    @InjectView(R.id.fund_auto_invest_date_view_group)
    private FrameLayout dateViewGroup;
    @InjectView(R.id.fund_auto_invest_next)
    private TextView nextButton;
    @InjectView(R.id.protocol_view)
    private ProtocolView protocolView;
    @InjectView(R.id.tv_next_pay_time)
    private TextView nextPayTimeText;

    @InjectView(R.id.fund_auto_invest_delay_view_group)
    private FrameLayout delayViewGroup;
    @InjectView(R.id.tv_all_in_amount)
    private TextView allInAmountText;
    @InjectView(value = R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusCouponView;

    @InjectView(R.id.linear_disclaimer_container)
    LinearLayout disclaimerContainer;

    /**
     * Created on the first period tap and reused after that, so its getSelectedId keeps the last
     * chosen period; the date click reads that id to pick the date options.
     */
    private FundAutoInvestPeriodDialog periodDialog;
    /**
     * Rebuilt on each date tap because the date options depend on the period chosen at that
     * moment.
     */
    private FundAutoInvestPeriodDateDialog dateDialog;

    /**
     * Gets the first chance to handle a card-binding response that did not yield a new card; when
     * it reports the response handled, checkBankCard stops.
     */
    private BankcardValidError bankcardValidError;

    /**
     * Set by restoreDefaultBankCard to the first available card's index, or to -1 when none is
     * available; it keeps 0 when a card bound to the asset is chosen.
     */
    int selectedBankCardIndex = 0;
    @InjectView(R.id.fund_auto_invest_delay_label)
    private TextView delayLabel;
    @InjectView(R.id.fund_auto_invest_amount_input)
    private ClearableEditText amountInput;

    /**
     * The extra of the chosen period, sent as the period value when fetching the next pay date and
     * when placing orders; seeded from last_period.
     */
    private String periodExtra;
    /**
     * The chosen date text, sent along with periodExtra; seeded from last_date and replaced only
     * when a date is confirmed.
     */
    private String selectedDate;

    /**
     * Code returned by the fund-account SMS dialog. When it is non-empty, next skips card binding
     * and submits straight away. Edits to the amount, card, phone, period, date or coupon clear
     * it, and so does any activity result, so that changed input is verified again.
     */
    private String fundSmsCode = "";

    /**
     * Stays true until a 1611 response or a 3006 result sets it false; when it is false, a card
     * without a fund account also needs a branch name before next is enabled.
     */
    private boolean useDefaultBranchBank = true;
    /**
     * Comes from a 3006 result and is copied onto cards created or returned later: the 3001
     * result, the newly bound card and the card from account opening.
     */
    private BranchBankInfo branchBankInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the early-exit check, so the unregister in onDestroy is always
        // matched, even when the screen closes at once.
        EventBus.getDefault().register(this);

        // Every later step reads the plan, so without a product or plan the screen shows a toast
        // and closes.
        if (product == null || product.fund_auto_invest_plan == null) {
            showToast("Sorry, 没有相应数据~", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        setTitle("定投" + product.name);
        bankcardValidError = new BankcardValidError(this, trackingParams);

        setupToolbarWithIcon(R.drawable.icon_action_close);
        bindBonusListener(bonusCouponView);

        initViews();

        // Runs after initViews because selectPayCard pushes the card into bankCardView and
        // feeHintView, which initViews has already bound.
        restoreDefaultBankCard();
    }

    private void initViews() {
        showGuaranteeTip(disclaimerContainer, product.disclaimer);
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(product.buy_warn);
        } else {
            warningText.setVisibility(View.GONE);
        }
        // The tip frame and the detail click both look up the same bank_card_intro entry.
        updateDeductBusinessVisibility();

        riskTestNavView.setCurrentProgress(false, 2);

        // All of these clicks are routed through the onClick switch below.
        delayLabel.setOnClickListener(this);
        deductBusinessDetail.setOnClickListener(this);
        periodViewGroup.setOnClickListener(this);
        dateViewGroup.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Toggling the retry switch or the protocol check re-runs the enable check for the next
        // button.
        delayToggle.setOnToggleChanged((state) -> {
            updateNextButtonState();
        });
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateNextButtonState();
        });
        bindProtocol(product.protocol_entity,protocolView);

        if(product.input_amount != null){
            amountInput.setHint(product.input_amount.value);
        }
        // The decimal watcher is added first, so it sees each edit before InputAmountWatcher
        // reacts to the amount.
        amountInput.addTextChangedListener(new DecimalTextWatcher());
        amountInput.addTextChangedListener(new InputAmountWatcher());
        setupAmountField(amountInput, allInAmountText);

        User currentUser = QxfApplication.getCurrentUser();
        if (currentUser != null) {
            bankCardView.setBankCardPhone(currentUser.mobile_phone);
        }
        // Card-number and phone edits clear fundSmsCode and store the new values in
        // trackingParams; verifyBankCardInput and submitAutoInvestWithBankCard read them from
        // there.
        bankCardView.setBankCardListener(new BankCardView.BankCardListener() {
            @Override
            public void onCardNumChanged() {
                updateNextButtonState();
                fundSmsCode = "";
                trackingParams.put("bank_card_number", bankCardView.getBankCardNum());
            }

            @Override
            public void onPhoneChanged() {
                updateNextButtonState();
                fundSmsCode = "";
                trackingParams.put("phone", bankCardView.getBankCardPhone());
            }
        });
        bonusCouponView.bind(coupons, bonuses, null, "0", "", false);
        bonusCouponView.setOnCouponClickListener(this);
        // A default coupon is preselected only when it exists and the suitable list is non-empty.
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0 && coupons.default_coupon != null) {
            selectedCoupon = coupons.default_coupon;
            bonusCouponView.selectCoupon(selectedCoupon);
        }
        if(product.input_amount != null){
            amountInput.setHint(product.input_amount.value);
        }
        // payBankCard may still be unset here; restoreDefaultBankCard later pushes the chosen card
        // into this view through selectPayCard.
        feeHintView.bindProduct(product,payBankCard);
        feeHintView.refreshFees(getTrimmedText(amountInput));
        // Without period_info, the retry switch, the period and date presets and the next-pay-date
        // lookup are all skipped, and those views keep their layout defaults.
        if (product.fund_auto_invest_plan.period_info == null) {
            return;
        }

        // An auto_retry of 1 shows the switch on, 0 shows it off, and 2 hides it together with its
        // divider; the enable check ignores a hidden switch. Any other value leaves the layout as
        // it is.
        if (product.fund_auto_invest_plan.auto_retry == 1) {
            findViewById(R.id.fund_auto_invest_last_divider).setVisibility(View.VISIBLE);
            delayViewGroup.setVisibility(View.VISIBLE);
            delayToggle.setToggleOn();
        } else if (product.fund_auto_invest_plan.auto_retry == 0) {
            findViewById(R.id.fund_auto_invest_last_divider).setVisibility(View.VISIBLE);
            delayViewGroup.setVisibility(View.VISIBLE);
            delayToggle.setToggleOff();
        } else if (product.fund_auto_invest_plan.auto_retry == 2) {
            findViewById(R.id.fund_auto_invest_last_divider).setVisibility(View.GONE);
            delayViewGroup.setVisibility(View.GONE);
        }
        // Prefills the previous plan's period (text and extra) and date; loadNextPayDate then runs
        // only if both texts ended up non-empty.
        if (product.fund_auto_invest_plan.period_info.last_period != null && !TextUtils.isEmpty(product.fund_auto_invest_plan.period_info.last_period.value)) {
            periodText.setText(product.fund_auto_invest_plan.period_info.last_period.value);
            periodExtra = product.fund_auto_invest_plan.period_info.last_period.extra;
        }
        if (!TextUtils.isEmpty(product.fund_auto_invest_plan.period_info.last_date)) {
            dateText.setText(product.fund_auto_invest_plan.period_info.last_date);
            selectedDate = product.fund_auto_invest_plan.period_info.last_date;

        }
        loadNextPayDate();
        if (product.fund_auto_invest_plan.period_info.date != null && !TextUtils.isEmpty(product.fund_auto_invest_plan.period_info.date.date_tip)) {
            dateLabel.setText(product.fund_auto_invest_plan.period_info.date.date_tip);
        }
    }

    /**
     * Shows the deduct-business frame only when the plan tips contain a bank_card_intro entry.
     */
    private void updateDeductBusinessVisibility() {
        KeyValue deductBusinessDetailKv = KeyValueUtil.findById(product.fund_auto_invest_plan.tips, "bank_card_intro");
        if (deductBusinessDetailKv != null) {
            deductBusinessFrame.setVisibility(View.VISIBLE);
        } else {
            deductBusinessFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Map<String, String> map;
        switch (v.getId()) {
            // The resend button asks for payment again with the pay password and the amount passed
            // through DecimalUtil.toCentsString, restarts the countdown if the SMS dialog exists,
            // and records the click.
            case R.id.bt_get_sms_code:
                String payPassword = getPayPassword();
                String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
                requestPayRetry(QxfApplication.getCurrentUser().user_id, product.product_id, payPassword,
                        payBankCard.user_bank_account_id, amount);
                if (smsCodeDialog != null) {
                    smsCodeDialog.startCountDown();
                }
                map = TrackingUtil.productParams(product);
                map.put("page", "短信验证码");
                TrackingUtil.onEvent(this, "Click", "重发",map);
                break;
            case R.id.fund_auto_invest_date_view_group:
                // Date options come from date.month, date.week or date.fortnight, keyed by the
                // selected period id.
                if (product.fund_auto_invest_plan.period_info.date == null) {
                    return;
                }
                // A period must be chosen first, either through its text or through the preset
                // extra.
                if (TextUtils.isEmpty(periodText.getText()) && TextUtils.isEmpty(periodExtra)) {
                    showToast("请先选择定投周期~", Toast.LENGTH_SHORT);
                    return;
                }
                String selectedId = "";
                // Before the period dialog has ever opened, the id falls back to the preset
                // last_period; with no preset, the user is told to pick a period.
                if (periodDialog == null) {
                    if (product.fund_auto_invest_plan.period_info.last_period != null) {
                        selectedId = product.fund_auto_invest_plan.period_info.last_period.id;
                    } else {
                        showToast("请先选择定投周期~", Toast.LENGTH_SHORT);
                        return;
                    }
                } else {
                    selectedId = periodDialog.getSelectedId();
                }
                if (TextUtils.isEmpty(selectedId)) {
                    showToast("尚未选择定投周期~", Toast.LENGTH_SHORT);
                    return;
                }
                String[] dateData = null;
                // Any id other than month, week or fortnight leaves dateData null and ends in the
                // empty-data toast below.
                switch (selectedId) {
                    case "month":
                        dateData = product.fund_auto_invest_plan.period_info.date.month;
                        break;
                    case "week":
                        dateData = product.fund_auto_invest_plan.period_info.date.week;
                        break;
                    case "fortnight":
                        dateData = product.fund_auto_invest_plan.period_info.date.fortnight;
                        break;
                }
                if (dateData == null) {
                    showToast("选择的数据集为空~", Toast.LENGTH_SHORT);
                    return;
                }
                // The old dialog is dismissed before the new one is built, so two date pickers
                // never stack.
                if (dateDialog != null && dateDialog.isShowing()) {
                    dateDialog.dismiss();
                    dateDialog = null;
                }
                dateDialog = new FundAutoInvestPeriodDateDialog(this, dateData);
                // Confirming a date clears fundSmsCode, stores the date, refetches the next pay
                // date and re-checks the button.
                dateDialog.setOnActionConfirmClickListener((dialog, content) -> {
                    fundSmsCode = "";
                    dateText.setText(content);
                    selectedDate = content;
                    loadNextPayDate();
                    updateNextButtonState();
                });
                dateDialog.show();
                break;
            case R.id.fund_auto_invest_deduct_business_detail:
                KeyValue deductBusinessDetailKv = KeyValueUtil.findById(product.fund_auto_invest_plan.tips, "bank_card_intro");
                if (deductBusinessDetailKv != null) {
                    DialogUtil.createAlertBuilder(FirstBuyFundAutoInvestActivity.this)
                            .setTitle(deductBusinessDetailKv.key)
                            .setMessage(deductBusinessDetailKv.value)
                            .setPositiveButton(R.string.i_known, null)
                            .show();
                }
                break;
            // Shows the auto_retry_intro tip in an alert when the plan has one; otherwise the tap
            // does nothing.
            case R.id.fund_auto_invest_delay_label:
                KeyValue delayLabelKv = KeyValueUtil.findById(product.fund_auto_invest_plan.tips, "auto_retry_intro");
                if (delayLabelKv != null) {
                    DialogUtil.createAlertBuilder(FirstBuyFundAutoInvestActivity.this)
                            .setTitle(delayLabelKv.key)
                            .setMessage(delayLabelKv.value)
                            .setPositiveButton(R.string.i_known, null)
                            .show();
                }
                break;
            case R.id.fund_auto_invest_period_view_group:
                if (product.fund_auto_invest_plan.period_info.period == null) {
                    return;
                }
                if (periodDialog == null) {
                    periodDialog = new FundAutoInvestPeriodDialog(this, product.fund_auto_invest_plan.period_info.period);
                    // Confirming a new period blanks the date text because the date options
                    // change, which disables next until a date is picked. selectedDate keeps its
                    // old value until then.
                    periodDialog.setOnActionConfirmClickListener((String content) -> {
                        fundSmsCode = "";
                        dateText.setText(null);
                        periodText.setText(content);
                        periodExtra = periodDialog.getSelectedExtra();
                        updateNextButtonState();
                    });
                }
                // Tapping the group while the dialog is showing dismisses it; otherwise it opens.
                if (periodDialog.isShowing()) {
                    periodDialog.dismiss();
                } else {
                    periodDialog.show();
                }
                break;
            case R.id.fund_auto_invest_next:
                // Handed to checkPayAmount. It sets the amount to the card's per-pay maximum
                // divided by 100 with integer division (for example 500050 becomes "5000"), moves
                // the cursor to the end, and then continues the same way as the normal path.
                Callable fallback = () -> {
                    amountInput.setText(String.valueOf(payBankCard.bank.max_amount_per_pay / 100L));
                    amountInput.setSelection(amountInput.getText().toString().length());
                    if (TextUtils.isEmpty(fundSmsCode)) {
                        verifyBankCardInput();
                    } else {
                        submitAutoInvest();
                    }
                    return null;
                };
                // Handed to confirmCouponBeforePay; when that call returns true the flow stops
                // here and this callable carries on the bind-or-submit step.
                Callable couponResolve = () -> {
                    if (TextUtils.isEmpty(fundSmsCode)) {
                        verifyBankCardInput();
                    } else {
                        submitAutoInvest();
                    }
                    return null;
                };
                if (checkPayAmount(getTrimmedText(amountInput), BuyUtil.parseAmount(getTrimmedText(amountInput)), payBankCard.bank, fallback)) {

                    if(bonusCouponView.confirmCouponBeforePay(couponResolve)) return;

                    // An empty fundSmsCode means the account opening has not been verified yet, so
                    // the card is bound first; otherwise the order is submitted directly.
                    if (TextUtils.isEmpty(fundSmsCode)) {
                        verifyBankCardInput();
                    } else {
                        submitAutoInvest();
                    }
                }
                // The click is tracked whatever the outcome of the checks above.
                TrackingUtil.onEvent(this, "Click", nextButton.getText().toString(),TrackingUtil.productParams(product));
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Next is enabled only when all of these hold: period and date texts are non-empty, the
     * protocol is checked, the retry switch is hidden or on, the amount passes the "string" rule,
     * and the card input is valid. Example: switch visible but off gives delayPassed false, so the
     * button is disabled.
     */
    private void updateNextButtonState() {
        String periodValue = periodText.getText().toString();
        String dateValue = dateText.getText().toString();
        boolean periodAndDateNotNull = !TextUtils.isEmpty(periodValue) && !TextUtils.isEmpty(dateValue);

        boolean protocolAccepted = protocolView.isChecked();
        boolean delayPassed = !(delayViewGroup.getVisibility() == View.VISIBLE && !delayToggle.getToggleState());

        boolean amountInputValid = RuleUtil.matchRule("string", amountInput.getText().toString().trim());
        boolean bankCardInputValid = bankCardView.isInputValid();

        boolean allCanPass = protocolAccepted && delayPassed && amountInputValid && bankCardInputValid && periodAndDateNotNull;
        if (!allCanPass) {
            nextButton.setEnabled(false);
            return;
        }

        // A card that already has a fund account skips these branch checks. Otherwise a branch is
        // required, and when the default branch is not used its name must be non-empty as well.
        if (useDefaultBranchBank) {
            if (!payBankCard.has_open_fund_acco && (payBankCard.branch_bank == null || TextUtils.isEmpty(amountInput.getText().toString()))) {
                nextButton.setEnabled(false);
                return;
            }
        } else {
            if (!payBankCard.has_open_fund_acco && (payBankCard.branch_bank == null || TextUtils.isEmpty(payBankCard.branch_bank.branch_name) || TextUtils.isEmpty(amountInput.getText().toString()))) {
                nextButton.setEnabled(false);
                return;
            }
        }
        nextButton.setEnabled(true);
    }

    /**
     * Every amount edit re-checks the button, refreshes fees and the recommendation hint, passes
     * the amount to the coupon view, and clears fundSmsCode so the new amount is verified again.
     */
    private class InputAmountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButtonState();
            String amount = getTrimmedText(amountInput);
            feeHintView.refreshFees(amount);
            checkRecommendAmount(feeHintView, amount);
            bonusCouponView.setProductCode(amount);
            fundSmsCode = "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled results leave all state alone.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A returned coupon replaces the current selection.
        if (requestCode == requestCodeCoupon) {
            fundSmsCode = "";
            if (data.getExtras() != null && data.getExtras().containsKey("selected_coupon")) {
                selectedCoupon = (Coupon) data.getExtras().get("selected_coupon");
                bonusCouponView.selectCoupon(selectedCoupon);
                return;
            }
        } else if (requestCode == 3001) {
            fundSmsCode = "";
            long bankId = data.getLongExtra("bank_id", 0);
            if (payBankCard == null) {
                // create a new one
                payBankCard = new BankCard();
                payBankCard.bank_id = bankId;
            } else {
                if (payBankCard.bank_id != bankId) {
                    fundSmsCode = "";
                }
                payBankCard.bank_id = bankId;
            }
            payBankCard.bank = (Bank) data.getSerializableExtra("bank");
            payBankCard.bank_name = data.getStringExtra("bank_name");
            payBankCard.branch_bank = branchBankInfo;
            handler.postDelayed(() -> bankCardView.focusCardNum(), 500);
            selectPayCard(payBankCard);
            updateNextButtonState();
            return;
        } else if (requestCode == 3006) {
            fundSmsCode = "";
            payBankCard = (BankCard) data.getSerializableExtra("bank_card");
            useDefaultBranchBank = data.getBooleanExtra("use_default_branch_bank", true);
            branchBankInfo = (BranchBankInfo) data.getSerializableExtra("branch_bank");
            selectPayCard(payBankCard);
            updateNextButtonState();
            return;
        } else if (requestCode == 3004) {
            fundSmsCode = "";
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNum = data.getStringExtra("bank_card_number");
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNum);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNum;
            selectPayCard(payBankCard);
            if (!TextUtils.isEmpty(trackingParams.get("bank_card_number"))) {
                bankCardView.setBankCardNum(trackingParams.get("bank_card_number"));
            }
            if (!TextUtils.isEmpty(phone)) {
                bankCardView.setBankCardPhone(phone);
            }
            if (payBankCard.has_open_fund_acco) {
                submitAutoInvestWithBankCard();
            }
            return;
        } else if (requestCode == 3005) {
            fundSmsCode = "";
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNum = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNum);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNum;
            if (payBankCard.branch_bank == null) {
                payBankCard.branch_bank = new BranchBankInfo();
            }
            if (!TextUtils.isEmpty(province)) {
                trackingParams.put("province", province);
                payBankCard.branch_bank.province = province;
            }
            if (!TextUtils.isEmpty(city)) {
                trackingParams.put("city", city);
                payBankCard.branch_bank.city = city;
            }
            selectPayCard(payBankCard);
            if (!TextUtils.isEmpty(bankCardNum)) {
                bankCardView.setBankCardNum(bankCardNum);
            }
            if (!TextUtils.isEmpty(phone)) {
                bankCardView.setBankCardPhone(phone);
            }
            if (payBankCard.has_open_fund_acco) {
                submitAutoInvestWithBankCard();
            }
            return;
        } else if (requestCode == 7310) {
            openFundAccount();
        }
    }

    /**
     * Every card change that goes through here clears fundSmsCode when bank_id changes, and
     * records bank_id in trackingParams for the submit methods. It then pushes the card into both
     * views, refreshes fees and re-checks the button. A null card leaves the previous bank_id in
     * trackingParams.
     */
    private void selectPayCard(BankCard card) {
        BankCard oldCard = payBankCard;
        payBankCard = card;
        if (oldCard != null && payBankCard != null) {
            if (oldCard.bank_id != payBankCard.bank_id) {
                fundSmsCode = "";
            }
        }
        if (payBankCard != null) {
            trackingParams.put("bank_id", StringUtil.longToString(payBankCard.bank_id));
        }
        bankCardView.setBankCard(payBankCard, useDefaultBranchBank);
        feeHintView.setBankCard(payBankCard);
        feeHintView.refreshFees(getTrimmedText(amountInput));
        updateNextButtonState();
    }



    /**
     * Picks the first card bound to the asset. Failing that it picks the first available card, and
     * with neither it passes null. Example: for [A available, B bound], B is chosen and
     * selectedBankCardIndex keeps its value. A null card list is replaced on the user object with
     * an empty array.
     */
    private void restoreDefaultBankCard() {
        User user = QxfApplication.getCurrentUser();
        if (user.success_pay_bank_cards == null) {
            user.success_pay_bank_cards = new BankCard[0];
        }
        boolean isDefaultCardFound = false;
        int availableCardIndex = -1;
        for (int i = 0; i < user.success_pay_bank_cards.length; i++) {
            BankCard card = user.success_pay_bank_cards[i];
            if (card.is_bound_to_asset && !isDefaultCardFound) {
                isDefaultCardFound = true;
                selectPayCard(card);
            }
            if (availableCardIndex < 0 && card.is_available) {
                availableCardIndex = i;
            }
        }
        if (isDefaultCardFound) {
            return;
        }
        if (availableCardIndex >= 0) {
            selectedBankCardIndex = availableCardIndex;
            selectPayCard(user.success_pay_bank_cards[selectedBankCardIndex]);
        } else {
            selectedBankCardIndex = -1;
            selectPayCard(null);
        }
    }

    /**
     * Requests the fund-account SMS using the phone stored in trackingParams. A missing
     * return_code reads as -1 and takes the error path.
     */
    protected void openFundAccount() {
        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        TrackingUtil.trackClick(FirstBuyFundAutoInvestActivity.this, "基金开户");
        ProgressDialog loadingDialog = DialogUtil.showProgressDialog(FirstBuyFundAutoInvestActivity.this);
        BaseQxfResponseListener listener = new BaseQxfResponseListener(this, loadingDialog) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                int code = response.optInt("return_code", -1);
                if (code != 0) {
                    if (response.has("alert")) {
                        showAlertFromResponse(response, 7310, null);
                    } else {
                        handleBuyError(response);
                    }
                } else {
                    // On success the order fields are stored for later submits, the returned card
                    // takes the current branch info, and the confirm dialog follows with the
                    // server message.
                    payAmount = response.optLong("pay_amount");
                    orderId = response.optLong("order_id");
                    payCode = response.optString("pay_code");
                    BankCard bankCard = GsonUtil.getGson().fromJson(response.optString("user_bank_account"), BankCard.class);
                    if (payBankCard != null) {
                        bankCard.branch_bank = branchBankInfo;
                    }
                    updateBankCard(bankCard);
                    selectPayCard(bankCard);

                    String content = response.optString("return_message", "");
                    showFundAccountConfirm(content);
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
            }
        };
        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        builder.phone(phone).layerFareType(feeHintView.getFeeDiscountType()).actionContext(1);
        requestFundAccountSms(amount, builder, listener);
    }

    /**
     * The confirm text joins bank name, masked number, period, date, product name and payAmount
     * formatted in yuan. A success stores fund_sms_code and submits; a failure parses the "result"
     * extra as JSON, and malformed JSON is only printed.
     */
    private void showFundAccountConfirm(String content) {
        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        String yuan = DecimalUtil.formatCents(payAmount);
        String tips = StringUtil.concatNonEmpty("开通基金账户，并使用", payBankCard.bank_name, payBankCard.formatMaskNumber(),
                " ", periodText.getText().toString(), dateText.getText().toString(), "定投", product.name, ",金额", yuan, "元");
        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        builder.amount(amount).layerFareType(feeHintView.getFeeDiscountType()).actionContext(1);
        if (product != null) {
            builder.productId(product.product_id);
        }
        showFundAccountSmsDialog(tips, content, builder, new OnCreateFundAccountCallback() {
            @Override
            public void onSuccess(Bundle data) {
                fundSmsCode = data.getString("fund_sms_code");
                submitAutoInvest();
            }

            @Override
            public void onFailure(Bundle data) {
                try {
                    JSONObject response = new JSONObject(data.getString("result"));
                    handleBuyError(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleBuyError(JSONObject response) {
        int code = response.optInt("return_code", -1);
        String error = response.optString("return_message", "");
        // 1601 and 1606 are handled like a success: the order fields and the returned card are
        // stored and the order is placed with the card. The card is assigned directly, not through
        // selectPayCard, so the views and the bank_id in trackingParams are not refreshed here.
        if (code == 1601 || code == 1606) {
            payAmount = response.optLong("pay_amount");
            orderId = response.optLong("order_id");
            payCode = response.optString("pay_code");
            Gson gson = new Gson();
            BankCard bankCard = gson.fromJson(response.optString("user_bank_account"), BankCard.class);
            updateBankCard(bankCard);
            payBankCard = bankCard;
            submitAutoInvestWithBankCard();
        } else if (code == 1611) {
            useDefaultBranchBank = false;
            DialogUtil.buildMessageDialogRes(FirstBuyFundAutoInvestActivity.this, error, R.string.bt_confirm,
                    (dialog, which) -> openChooseBranchBank(product.disclaimer));
        } else {
            // Other codes go to handleBankCardError with the masked number only if it is longer
            // than 4 characters, else with an empty string.
            handleBankCardError(response, payBankCard.bank_card_mask_number.length() > 4 ? payBankCard.bank_card_mask_number : "");
        }
    }

    /**
     * bank_id is parsed from trackingParams, which selectPayCard fills, with 0 when absent. The
     * retry flag is sent as 1 or 0.
     */
    private void submitAutoInvest() {
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        long cardId = payBankCard.user_bank_account_id;
        long userId = QxfApplication.getCurrentUser() != null ? QxfApplication.getCurrentUser().user_id : 0;
        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        // payCode comes from openFundAccount or handleBuyError, and fundSmsCode from the SMS
        // dialog, so this runs only after those have filled them.
        confirmAutoInvestOrder(userId, product.product_id, amount, bankId, cardId, "", product.fund_auto_invest_plan.plan_id, periodExtra, selectedDate, delayToggle.getToggleState() ? 1 : 0, payCode, fundSmsCode, feeHintView.getFeeDiscountType());
    }


    @Override
    protected boolean putsProductInResult() {
        return true;
    }

    /**
     * Places the order with the pay password. The phone argument is read from the bank_card_number
     * entry of trackingParams, and both the period text and periodExtra are sent.
     */
    private void submitAutoInvestWithBankCard() {
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("bank_card_number") ? trackingParams.get("bank_card_number") : "";
        String pwd = getPayPassword();
        long cardId = payBankCard.user_bank_account_id;
        long userId = QxfApplication.getCurrentUser() != null ? QxfApplication.getCurrentUser().user_id : 0;
        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        requestAutoInvestOrder(userId, amount, phone, pwd, cardId, bankId,
                product.fund_auto_invest_plan.plan_id, periodText.getText().toString(),
                periodExtra, selectedDate, delayToggle.getToggleState() ? 1 : 0,
                product.name, feeHintView.getFeeDiscountType());
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void verifyBankCardInput() {
        // Each value comes from trackingParams, which selectPayCard, the card listener and the
        // 3004/3005 results fill; missing keys give 0 or an empty string.
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";

        checkBankCard(bankId, phone, province, city);
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void checkBankCard(long bankId, String p, String province, String city) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        final String cardNum = bankCardView.getBankCardNum();
        // The product id is sent as text, "0" when there is no product; the card number comes from
        // the view, not from trackingParams.
        BankCardHttper.bindBankCard(
                (product == null ? 0 : product.product_id) + "",
                cardNum,
                bankId,
                p,
                province,
                city,
                new BaseQxfResponseListener(FirstBuyFundAutoInvestActivity.this, dialog) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        int code = response.optInt("return_code", -1);
                        // With code 0 or 420 and a parsable add_card, the new card is put first in
                        // the user's card list, selected, and saved before account opening.
                        // Example: 2 existing cards give a 3-element array with the new card at
                        // index 0.
                        if (code == 0 || code == 420) {
                            BankCard addBankCard = GsonUtil.getGson().fromJson(response.optString("add_card", ""), BankCard.class);
                            if (addBankCard != null) {
                                BankCard[] cards = GsonUtil.getGson().fromJson(response.optString("success_pay_bank_cards", ""), BankCard[].class);
                                if (cards == null) {
                                    cards = new BankCard[0];
                                }
                                if (payBankCard != null) {
                                    addBankCard.branch_bank = branchBankInfo;
                                }
                                BankCard[] newCards = new BankCard[cards.length + 1];
                                newCards[0] = addBankCard;
                                System.arraycopy(cards, 0, newCards, 1, cards.length);
                                selectPayCard(addBankCard);
                                User user = QxfApplication.getCurrentUser();
                                user.success_pay_bank_cards = newCards;
                                QxfApplication.setCurrentUser(user);
                                openFundAccount();
                                return;
                            }
                        }
                        // Without a new card, the valid-error handler goes first, then any alert;
                        // otherwise the message shows as a toast for 31415 or as a dialog for
                        // other codes.
                        if (bankcardValidError.handleValidError(response, cardNum)) return;
                        String content = response.optString("return_message");
                        if (!response.isNull("alert")) {
                            showAlertFromResponse(response, -1, null);
                            return;
                        }
                        if (!TextUtils.isEmpty(content)) {
                            if (31415 == code) {
                                showToast(content, Toast.LENGTH_SHORT);
                            } else {
                                showManagedDialog(DialogUtil.createAlertBuilder(FirstBuyFundAutoInvestActivity.this)
                                        .setMessage(content).setPositiveButton(R.string.bt_confirm, null).create());
                            }
                        }
                    }
                });
    }

    /**
     * Runs only when both period and date texts are shown, but sends periodExtra and selectedDate.
     * interceptError returns true for every error, so failures show nothing.
     */
    private void loadNextPayDate() {
        String period = periodText.getText().toString();
        String date = dateText.getText().toString();
        if (TextUtils.isEmpty(period) || TextUtils.isEmpty(date)) {
            return;
        }
        ProductHttper.fetchInstallmentPlan(StringUtil.longToString(product.product_id),
                StringUtil.longToString(product.fund_auto_invest_plan.plan_id),
                periodExtra, selectedDate,
                new ResponseListener(this, null) {

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return true;
                    }

                    @Override
                    protected void onSuccess(JSONObject response) {
                        // nextdate's key is the display text, with color tags applied in g_red,
                        // and its value is the page opened on tap. The explain icon appears only
                        // when that value is non-empty, and a missing nextdate hides the line.
                        final KeyValue nextDate = GsonUtil.getGson().fromJson(response.optString("nextdate"), KeyValue.class);
                        if (nextDate != null) {
                            nextPayTimeText.setVisibility(View.VISIBLE);
                            nextPayTimeText.setText(StringFormatUtil.applyColorTags(nextDate.key, Util.getColorSafe(FirstBuyFundAutoInvestActivity.this, R.color.g_red)));
                            if(!TextUtils.isEmpty(nextDate.value)){
                                nextPayTimeText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_explain,0);
                            }else {
                                nextPayTimeText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                            }
                            nextPayTimeText.setOnClickListener(new OnSingleClickListener() {
                                @Override
                                public void onSingleClick(View view) {
                                    ContextUtil.openUrl(FirstBuyFundAutoInvestActivity.this, nextDate.value);
                                }
                            });
                        } else {
                            nextPayTimeText.setVisibility(View.GONE);
                        }
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        bankCardView.setupCardInput(this, amountInput, getToolbarTitleText().toString());
    }

    @Override
    public void onDestroy() {
        // Balances the register in onCreate, including when onCreate finished early.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(RefreshBankCardEvent bankCard) {
        if (bankCard.bankCard != null) {
            selectPayCard(bankCard.bankCard);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is consumed here: it tracks the cancel and shows the confirm dialog instead of
        // closing.
        if (id == android.R.id.home) {
            TrackingUtil.onEvent(this, "Click", "返回");
            showCancelDialog();
            ContextUtil.trackPurchaseCancel(FirstBuyFundAutoInvestActivity.this, getToolbarTitleText().toString());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is intercepted; key repeats while back is held fall through to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ContextUtil.trackPurchaseCancel(FirstBuyFundAutoInvestActivity.this, getToolbarTitleText().toString());
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Texts come from shared preferences and fall back to string resources when empty. The
     * negative button tracks and closes the screen; the positive one only tracks, so the user
     * stays.
     */
    private void showCancelDialog() {
        String cancelActionTip = SharedPrefsUtil.getString("cancel_action_tip");
        String cancelActionTipCancel = SharedPrefsUtil.getString("cancel_action_cancel");
        String cancelActionTipConfirm = SharedPrefsUtil.getString("cancel_action_confirm");
        if (TextUtils.isEmpty(cancelActionTip)) {
            cancelActionTip = getString(R.string.pursuit_wealth_hint);
        }
        if (TextUtils.isEmpty(cancelActionTipCancel)) {
            cancelActionTipCancel = getString(R.string.give_up);
        }
        if (TextUtils.isEmpty(cancelActionTipConfirm)) {
            cancelActionTipConfirm = getString(R.string.pursuit_wealth);
        }
        final String finalCancel = cancelActionTipCancel;
        final String finalConfirm = cancelActionTipConfirm;
        showManagedDialog(DialogUtil.createAlertBuilder(FirstBuyFundAutoInvestActivity.this)
                .setMessage(cancelActionTip)
                .setNegativeButton(cancelActionTipCancel, (dialog1, which) -> {
                    Map<String, String> map = getTrackingMap();
                    map.put("status", finalCancel);
                    map.put("process", "首次购买");
                    TrackingUtil.trackEventWithCategory(FirstBuyFundAutoInvestActivity.this, "recheck", "", map);
                    supportFinishAfterTransition();
                }).setPositiveButton(cancelActionTipConfirm, (dialog1, which) -> {
                    Map<String, String> map = getTrackingMap();
                    map.put("process", "首次购买");
                    map.put("status", finalConfirm);
                    TrackingUtil.trackEventWithCategory(FirstBuyFundAutoInvestActivity.this, "recheck", "", map);
                })
                .create());
    }
}
