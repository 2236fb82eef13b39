/*
 * Runs the purchase screen for a fund auto-invest plan, where the user enters an amount, picks a
 * period, a date, a bank card and a coupon, and accepts the protocol. Each input change calls
 * updateNextButtonState, which enables the next button only when every required field is filled. A
 * click on that button checks the amount and the coupon, then takes one of two paths. If the card
 * already has a fund account, it asks for the trade password when needed and sends the order.
 * Otherwise openFundAccount runs an SMS step first, and its success code makes submitPurchase use
 * the SMS-code order request. The shared state is payBankCard, periodExtra, selectedDate and
 * fundSmsCode; the activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.dranevex.zhiwang.activity.buy.fund;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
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
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDateDialog;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.RefreshBankCardEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ProtocolView;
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
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses product, coupons, payBankCard, selectedCoupon, payAmount, orderId, payCode, trackingParams
 * and the dialogs without declaring them here, so they are inherited from BuyBaseActivity, and
 * this activity reads and writes them directly.
 */
@Layout(R.layout.activity_fund_auto_invest_buy)
public class FundAutoInvestBuyActivity extends BuyBaseActivity {

    // 金额
    @InjectView(R.id.fund_auto_invest_amount_input)
    private ClearableEditText amountInput;

    /**
     * Shows product.buy_warn, and is hidden when that text is empty.
     */
    @InjectView(R.id.tv_warning)
    private TextView warningText;

    // 购买按钮
    @InjectView(R.id.fund_auto_invest_next)
    private TextView nextButton;

    /**
     * Visible only when the plan's tips contain an entry with id "bank_card_intro" (see
     * updateDeductBusinessVisibility).
     */
    @InjectView(R.id.fl_fund_auto_invest_deduct_business)
    private FrameLayout deductBusinessLayout;

    /**
     * Tapping this opens an alert with the "bank_card_intro" tip, using its key as the title and
     * its value as the message.
     */
    @InjectView(R.id.fund_auto_invest_deduct_business_detail)
    private TextView deductBusinessDetail;

    // 定投周期
    @InjectView(R.id.fund_auto_invest_period)
    private TextView periodText;

    // 周期选择
    @InjectView(R.id.fund_auto_invest_period_view_group)
    private FrameLayout periodGroup;

    // 定投期数日期选择
    @InjectView(R.id.fund_auto_invest_date_view_group)
    private FrameLayout dateGroup;

    // 定投期数日期
    @InjectView(R.id.fund_auto_invest_date)
    private TextView dateText;

    /**
     * Its text is replaced by period_info.date.date_tip when the server sends one.
     */
    @InjectView(R.id.fund_auto_invest_date_label)
    private TextView dateLabel;

    // 自动顺延label
    @InjectView(R.id.fund_auto_invest_delay_label)
    private TextView delayLabel;

    // 自动顺延toggle button
    @InjectView(R.id.fund_auto_invest_delay_toggle_btn)
    private ToggleButton delayToggle;

    /**
     * Opens the card list with request code 3001; selectPayCard turns its clickability on or off
     * depending on the card.
     */
    @InjectView(R.id.rl_card_info)
    private RelativeLayout cardInfoLayout;
    // 银行卡类型文字
    @InjectView(R.id.tv_card_type)
    private TextView cardTypeText;

    /**
     * selectPayCard shows this arrow when there is no card or when the card has no fund account,
     * and makes it invisible when it has one.
     */
    @InjectView(R.id.iv_forward)
    private ImageView forwardIcon;

    // 免责声明的容器
    @InjectView(R.id.linear_disclaimer_container)
    private LinearLayout disclaimerContainer;

    /**
     * Shows payBankCard.tip, or is hidden when there is no card or no tip.
     */
    @InjectView(R.id.tv_bank_limit_tip)
    private TextView bankLimitTip;

    // 银行卡提示标签
    @InjectView(R.id.tv_default_card_hint)
    private TextView defaultCardHint;

    /**
     * Visible only for a selected card without a fund account, because only those cards need
     * branch details before ordering.
     */
    @InjectView(R.id.rl_fill_branch_bank)
    private RelativeLayout branchBankLayout;

    // 优惠券view
    @InjectView(R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusCouponView;

    /**
     * Shown or hidden from auto_retry; while it is visible, the toggle inside must be on for the
     * next button to be enabled.
     */
    @InjectView(R.id.fund_auto_invest_delay_view_group)
    private FrameLayout delayGroup;

    /**
     * Shows province plus city, or the branch name, after a 3006 result; it is reset to "please
     * choose" when the user switches to a different card that has no fund account.
     */
    @InjectView(R.id.tv_selected_province)
    private TextView selectedProvinceText;

    /**
     * Computes fees for the current amount and card, and supplies the fee discount type sent with
     * every order and account request.
     */
    @InjectView(R.id.ff_fee_hint)
    private FundFeeView feeView;

    /**
     * Filled by loadNextPayTime from the server's "nextdate" entry, and hidden when the response
     * has none.
     */
    @InjectView(R.id.tv_next_pay_time)
    private TextView nextPayTimeText;

    /**
     * Handed to setupAmountField together with the amount input.
     */
    @InjectView(R.id.tv_all_in_amount)
    private TextView allInAmountText;

    /**
     * The extra value of the chosen period, taken from last_period at start or from periodDialog
     * after a choice; it is what fetchInstallmentPlan and both order requests receive, not the
     * visible period text.
     */
    private String periodExtra;

    /**
     * The chosen date text, taken from last_date at start or from the date dialog; it is sent to
     * fetchInstallmentPlan and to both order requests.
     */
    private String selectedDate;

    // 定投周期选择框
    private FundAutoInvestPeriodDialog periodDialog;

    // 定投日期选择框
    private FundAutoInvestPeriodDateDialog periodDateDialog;

    /**
     * Must be checked for the next button to be enabled.
     */
    @InjectView(R.id.protocol_view)
    private ProtocolView protocolView;

    /**
     * Index into the user's success_pay_bank_cards, passed to the card list as "select_position"
     * and updated from its result; it is -1 when no card could be chosen.
     */
    int selectedCardPosition = 0;

    /**
     * Starts true; it is set to false by return code 1611 and can be changed by the 3006 result.
     * While false, the next button also requires a non-empty branch_name for a card without a fund
     * account.
     */
    private boolean useDefaultBranchBank = true;

    /**
     * Holds the code from a successful fund-account SMS dialog, which makes submitPurchase call
     * purchaseWithSmsCode. It is cleared whenever the amount, period, date, card or coupon
     * changes, so a code is never sent with different order details.
     */
    private String fundSmsCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before the early finish below means the unregister in onDestroy always has a
        // matching registration.
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        setupToolbarWithIcon(R.drawable.icon_action_close);
        bindBonusListener(bonusCouponView);
        // Everything after this point reads product.fund_auto_invest_plan, so a missing product or
        // plan ends the screen with a toast instead.
        if (product == null || product.fund_auto_invest_plan == null) {
            showToast("Sorry, 没有相应数据~", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        setTitle("定投" + product.name);
        initViews();
        // Runs after initViews so that selectPayCard can update the card views, the fee view and
        // the button state that initViews has just set up.
        selectDefaultBankCard();

    }

    /**
     * Sets up every view from product data, attaches the listeners that keep the button state
     * current, and restores the last period and date. It stops early when the plan has no
     * period_info.
     */
    private void initViews() {
        showGuaranteeTip(disclaimerContainer, product.disclaimer);
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(product.buy_warn);
        } else {
            warningText.setVisibility(View.GONE);
        }
        // Every listener below routes to this activity's onClick, which switches on the view id.
        updateDeductBusinessVisibility();
        defaultCardHint.setOnClickListener(this);
        branchBankLayout.setOnClickListener(this);
        delayLabel.setOnClickListener(this);
        deductBusinessDetail.setOnClickListener(this);
        periodGroup.setOnClickListener(this);
        dateGroup.setOnClickListener(this);
        cardInfoLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Toggling auto-retry can enable or disable the next button, so the state is checked again
        // on each change.
        delayToggle.setOnToggleChanged((toggleState) -> {
            updateNextButtonState();
        });

        protocolView.setOnCheckedChangeListener((view, isChecked) -> {
            updateNextButtonState();
        });
        bindProtocol(product.protocol_entity, protocolView);
        if (product.input_amount != null) {
            amountInput.setHint(product.input_amount.value);
        }
        // Text watchers run in the order they were added, so DecimalTextWatcher handles each edit
        // before the watcher below reads the amount.
        amountInput.addTextChangedListener(new DecimalTextWatcher());
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit, the button state, the fees, the recommended-amount check and
                // the coupon view are all refreshed from the trimmed amount text.
                updateNextButtonState();
                String amountText = getTrimmedText(amountInput);
                // 获取手续费优惠
                feeView.refreshFees(amountText);
                // Fees and coupons are refreshed for each new amount.
                checkRecommendAmount(feeView,amountText);
                // 更新优惠券
                bonusCouponView.setProductCode(amountText);
                // A changed amount makes any SMS code from the fund-account step stale.
                if (!TextUtils.isEmpty(fundSmsCode)) {
                    fundSmsCode = "";
                }
            }
        });
        setupAmountField(amountInput, allInAmountText);

        // 优惠券信息
        bonusCouponView.bind(coupons, null, null, "0", null,false);
        bonusCouponView.setOnCouponClickListener(this);

        // The server's default coupon is preselected only when there is at least one suitable
        // coupon and a default is given.
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0
                && coupons.default_coupon != null) {
            selectedCoupon = coupons.default_coupon;
            bonusCouponView.selectCoupon(selectedCoupon);
        }

        // 定投期数信息
        if (product.fund_auto_invest_plan.period_info == null) {
            return;
        }

        // 显示或隐藏自动顺延
        if (product.fund_auto_invest_plan.auto_retry == 1) {
            findViewById(R.id.fund_auto_invest_last_divider).setVisibility(View.VISIBLE);
            delayGroup.setVisibility(View.VISIBLE);
            delayToggle.setToggleOn();
        } else if (product.fund_auto_invest_plan.auto_retry == 0) {
            findViewById(R.id.fund_auto_invest_last_divider).setVisibility(View.VISIBLE);
            delayGroup.setVisibility(View.VISIBLE);
            delayToggle.setToggleOff();
        } else if (product.fund_auto_invest_plan.auto_retry == 2) {
            findViewById(R.id.fund_auto_invest_last_divider).setVisibility(View.GONE);
            delayGroup.setVisibility(View.GONE);
        }

        // 设置上次定投周期
        if (product.fund_auto_invest_plan.period_info.last_period != null
                && !TextUtils.isEmpty(product.fund_auto_invest_plan.period_info.last_period.value)) {
            periodText.setText(product.fund_auto_invest_plan.period_info.last_period.value);
            periodExtra = product.fund_auto_invest_plan.period_info.last_period.extra;
        }
        // 设置上次定投期数
        if (!TextUtils.isEmpty(product.fund_auto_invest_plan.period_info.last_date)) {
            dateText.setText(product.fund_auto_invest_plan.period_info.last_date);
            selectedDate = product.fund_auto_invest_plan.period_info.last_date;
        }
        // 获取下次扣款日期
        loadNextPayTime();

        if (product.input_amount != null) {
            amountInput.setHint(product.input_amount.value);
        }

        if (product.fund_auto_invest_plan.period_info.date != null
                && !TextUtils.isEmpty(product.fund_auto_invest_plan.period_info.date.date_tip)) {
            dateLabel.setText(product.fund_auto_invest_plan.period_info.date.date_tip);
        }
        // This binds whatever card is current at this point. The card chosen later reaches the fee
        // view through selectPayCard.
        feeView.bindProduct(product, payBankCard);
        feeView.refreshFees(getTrimmedText(amountInput));
    }

    /**
     * Shows the deduct-business row only when the plan's tips include a "bank_card_intro" entry,
     * the same entry its detail link opens.
     */
    private void updateDeductBusinessVisibility() {
        if (KeyValueUtil.findById(product.fund_auto_invest_plan.tips, "bank_card_intro") != null) {
            deductBusinessLayout.setVisibility(View.VISIBLE);
        } else {
            deductBusinessLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Handles every click by view id; ids not listed here go to BuyBaseActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Resends the payment SMS for the current user, product, password, card account and
            // amount, then restarts the countdown on the SMS dialog if that dialog exists.
            case R.id.bt_get_sms_code: {
                String payPassword = getPayPassword();
                // Amounts are sent as DecimalUtil.toCentsString of the trimmed input, the same
                // form every request in this class uses.
                String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
                requestPayRetry(QxfApplication.getCurrentUser().user_id, product.product_id, payPassword,
                        payBankCard.user_bank_account_id, amount);
                if (smsCodeDialog != null) {
                    smsCodeDialog.startCountDown();
                }
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
            }
            break;
            case R.id.fund_auto_invest_deduct_business_detail: {
                KeyValue value = KeyValueUtil.findById(product.fund_auto_invest_plan.tips, "bank_card_intro");
                if (value != null) {
                    DialogUtil.createAlertBuilder(this).setTitle(value.key).setMessage(value.value)
                            .setPositiveButton(R.string.i_known, null).show();
                }
            }
            break;
            case R.id.fund_auto_invest_delay_label: {
                KeyValue value = KeyValueUtil.findById(product.fund_auto_invest_plan.tips, "auto_retry_intro");
                if (value != null) {
                    DialogUtil.createAlertBuilder(this).setTitle(value.key).setMessage(value.value)
                            .setPositiveButton(R.string.i_known, null).show();
                }
            }
            break;
            case R.id.rl_fill_branch_bank:
                openChooseBranchBank(product.disclaimer);
                TrackingUtil.trackClick(this, "填写支行信息");
                break;
            case R.id.tv_default_card_hint:
                // With no card or no help text, the tap does nothing.
                if (payBankCard == null || TextUtils.isEmpty(payBankCard.card_help_tip)) {
                    return;
                }
                showManagedDialog(DialogUtil.createAlertBuilder(this).setTitle(R.string.exclusive_card_intro_title)
                        .setMessage(payBankCard.card_help_tip).setPositiveButton(R.string.bt_confirm, null).create());
                TrackingUtil.trackClick(this, getString(R.string.personal_bank_card));
                break;
            case R.id.rl_card_info: {
                // The current selectedCardPosition lets the list mark the card in use; the result
                // comes back under request code 3001.
                Intent intent = createIntentFor(UserBankCardsActivity.class);
                intent.putExtra("select_position", selectedCardPosition);
                startActivityForResult(intent, 3001);
            }
            break;
            case R.id.fund_auto_invest_period_view_group: {// 定投周期

                // The period dialog is built once and reused. Confirming a period clears the SMS
                // code and the date, because dates depend on the period. The following
                // loadNextPayTime then sends nothing and the button is disabled until a new date
                // is picked.
                if (product.fund_auto_invest_plan.period_info == null
                        || product.fund_auto_invest_plan.period_info.period == null) {
                    return;
                }
                if (periodDialog == null) {
                    periodDialog = new FundAutoInvestPeriodDialog(this, product.fund_auto_invest_plan.period_info.period);
                    periodDialog.setOnActionConfirmClickListener((selectedText) -> {
                        fundSmsCode = "";
                        dateText.setText(null);
                        periodText.setText(selectedText);
                        periodExtra = periodDialog.getSelectedExtra();
                        loadNextPayTime();
                        updateNextButtonState();
                    });
                }
                // A second tap while the dialog is open closes it.
                if (periodDialog.isShowing()) {
                    periodDialog.dismiss();
                } else {
                    periodDialog.show();
                }
            }

            break;
            case R.id.fund_auto_invest_date_view_group: { // 定投期数日期

                if (product.fund_auto_invest_plan.period_info == null
                        || product.fund_auto_invest_plan.period_info.date == null) {
                    return;
                }
                // A date can be picked only once a period text or period extra exists.
                if (TextUtils.isEmpty(periodText.getText()) && TextUtils.isEmpty(periodExtra)) {
                    showToast(getString(R.string.text_select_auto_invest_cycle), Toast.LENGTH_SHORT);
                    return;
                }

                // Before the period dialog has ever been opened, the period id comes from
                // last_period; after that, it comes from the dialog's current selection.
                String selectedId = null;
                if (periodDialog == null) {
                    if (product.fund_auto_invest_plan.period_info.last_period == null) {
                        showToast(getString(R.string.text_select_auto_invest_cycle), Toast.LENGTH_SHORT);
                        return;
                    }
                    selectedId = product.fund_auto_invest_plan.period_info.last_period.id;
                } else {
                    selectedId = periodDialog.getSelectedId();
                }

                if (TextUtils.isEmpty(selectedId)) {
                    showToast(getString(R.string.has_not_select_auto_invest_cycle), Toast.LENGTH_SHORT);
                    return;
                }
                String[] selectedDateStrings = null;
                // The period id selects the date list: "month", "week" and "fortnight" each have
                // their own array. Any other id leaves the list null and shows the toast below.
                switch (selectedId) {
                    case "month":
                        selectedDateStrings = product.fund_auto_invest_plan.period_info.date.month;
                        break;
                    case "week":
                        selectedDateStrings = product.fund_auto_invest_plan.period_info.date.week;
                        break;
                    case "fortnight":
                        selectedDateStrings = product.fund_auto_invest_plan.period_info.date.fortnight;
                        break;
                }
                if (selectedDateStrings == null) {
                    showToast("选择的数据集为空~", Toast.LENGTH_SHORT);
                    return;
                }
                // The date dialog is rebuilt on every tap because its choices depend on the
                // current period.
                if (periodDateDialog != null && periodDateDialog.isShowing()) {
                    periodDateDialog.dismiss();
                    periodDateDialog = null;
                }
                periodDateDialog = new FundAutoInvestPeriodDateDialog(this, selectedDateStrings);
                // Confirming a date clears the SMS code, stores the text as selectedDate, and
                // refreshes the next pay time and the button state.
                periodDateDialog.setOnActionConfirmClickListener((position, selectedText) -> {
                    fundSmsCode = "";
                    dateText.setText(selectedText);
                    selectedDate = selectedText;

                    loadNextPayTime();
                    updateNextButtonState();
                });
                periodDateDialog.show();
            }
            break;

            case R.id.fund_auto_invest_next:
                // Handed to checkPayAmount, which may call it. It caps the amount at the card's
                // per-payment limit, shown in yuan by integer division of the cent value (e.g.
                // 1234567 becomes "12345", dropping 67 cents), then goes on to purchase or account
                // opening.
                Callable capAmountAndContinue =  () -> {
                    amountInput.setText(String.valueOf(payBankCard.bank.max_amount_per_pay / 100L));
                    amountInput.setSelection(amountInput.getText().toString().length());
                    if (payBankCard.has_open_fund_acco) {
                        confirmPurchase();
                    } else {
                        openFundAccount();
                    }
                    return null;
                };
                // Handed to the coupon view, which calls it to go on with the purchase after the
                // user answers the coupon prompt.
                Callable submitPurchase = () -> {

                            if (payBankCard.has_open_fund_acco) {
                                confirmPurchase();
                            } else {
                                openFundAccount();
                            }

                    return null;
                };

                // The order goes ahead only when checkPayAmount returns true.
                // confirmCouponBeforePay returning true means its dialog is now in charge of
                // continuing, so this click stops here.
                if (checkPayAmount(getTrimmedText(amountInput), BuyUtil.parseAmount(getTrimmedText(amountInput)),
                        payBankCard.bank,capAmountAndContinue)) {

                    if (bonusCouponView.confirmCouponBeforePay(submitPurchase)) {
                        // 此时优惠券弹窗已经显示
                        break;
                    }
                    // A card that already has a fund account goes straight to confirmPurchase;
                    // otherwise the fund account is opened first, and that flow calls
                    // confirmPurchase once its SMS step succeeds.
                    if (payBankCard.has_open_fund_acco) {
                        confirmPurchase();
                    } else {
                        openFundAccount();
                    }
                }
                // The click is tracked whether or not an order was started.
                TrackingUtil.onEvent(this, "Click", nextButton.getText().toString(),
                        TrackingUtil.productParams(product));
                break;

            default:
                super.onClick(v);
        }
    }

    // 需要交易密码时先弹出密码框，否则直接购买
    private void confirmPurchase() {
        // The current user's need_trade_password flag decides whether the password dialog comes
        // first; otherwise the order is sent at once.
        if (QxfApplication.getCurrentUser().need_trade_password) {
            showTradePasswordDialog();
        } else {
            submitPurchase();
        }
    }

    /**
     * Enables the next button only when the protocol is checked, auto-retry is on (if its row is
     * visible), the amount passes the "string" rule, the period and date texts are non-empty, and
     * a card is selected. A card without a fund account also needs branch details.
     */
    private void updateNextButtonState() {
        boolean checked = protocolView.isChecked();
        // A visible auto-retry row with the toggle off blocks the button just like an unchecked
        // protocol.
        if (delayGroup.getVisibility() == View.VISIBLE && !delayToggle.getToggleState()) {
            checked = false;
        }
        boolean amountValid = RuleUtil.matchRule("string", amountInput.getText().toString().trim());

        String period = periodText.getText().toString();
        String date = dateText.getText().toString();
        boolean cardSelected = payBankCard != null;
        if (!(checked && amountValid && !TextUtils.isEmpty(period)
                && !TextUtils.isEmpty(date) && cardSelected)) {
            nextButton.setEnabled(false);
        } else {
            // For a card without a fund account, default-branch mode only needs branch_bank to
            // exist. The other mode also needs a non-empty branch_name, which is what the 1611
            // response requests.
            if (useDefaultBranchBank) {
                if (!payBankCard.has_open_fund_acco && (payBankCard.branch_bank == null
                        || TextUtils.isEmpty(amountInput.getText().toString()))) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            } else {
                if (!payBankCard.has_open_fund_acco && (payBankCard.branch_bank == null
                        || TextUtils.isEmpty(payBankCard.branch_bank.branch_name)
                        || TextUtils.isEmpty(amountInput.getText().toString()))) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Asks the server for the next debit date, but only when both the period and date texts are
     * non-empty. The request itself sends periodExtra and selectedDate rather than those texts.
     */
    private void loadNextPayTime() {
        String period = periodText.getText().toString();
        String date = dateText.getText().toString();
        if (!TextUtils.isEmpty(period) && !TextUtils.isEmpty(date)) {
            ProductHttper.fetchInstallmentPlan(StringUtil.longToString(product.product_id),
                    StringUtil.longToString(product.fund_auto_invest_plan.plan_id), periodExtra, selectedDate,
                    new ResponseListener(this, null) {

                        @Override
                        protected void onSuccess(JSONObject data) {

                            // "nextdate" is parsed as a KeyValue: key is the colored label text,
                            // and value is a link opened on tap. The explain icon appears only
                            // when there is a link.
                            final KeyValue nextPay = GsonUtil.getGson().fromJson(data.optString("nextdate"),
                                    KeyValue.class);
                            if (nextPay != null) {
                                nextPayTimeText.setVisibility(View.VISIBLE);
                                nextPayTimeText.setText(StringFormatUtil.applyColorTags(
                                        nextPay.key, Util.getColorSafe(FundAutoInvestBuyActivity.this, R.color.g_red)));
                                if (!TextUtils.isEmpty(nextPay.value)) {
                                    nextPayTimeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                            R.drawable.ic_explain, 0);
                                } else {
                                    nextPayTimeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                                nextPayTimeText.setOnClickListener(new OnSingleClickListener() {
                                    @Override
                                    public void onSingleClick(View v) {
                                        ContextUtil.openUrl(FundAutoInvestBuyActivity.this, nextPay.value);
                                    }
                                });
                            } else {
                                nextPayTimeText.setVisibility(View.GONE);
                            }
                        }

                        // Returning true suppresses the error message, so a failed request leaves
                        // the label as it was.
                        @Override
                        protected boolean interceptError(VolleyError error) {
                            // 不提示错误
                            return true;
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 选择优惠券
        if (requestCode == requestCodeCoupon) {
            fundSmsCode = "";
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("selected_coupon")) {
                selectedCoupon = (Coupon) data.getExtras().get("selected_coupon");
                bonusCouponView.selectCoupon(selectedCoupon);
            }
        } else if (requestCode == 3001) {
            fundSmsCode = "";
            // 返回银行卡信息
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("bank_card")) {
                BankCard card = (BankCard) data.getExtras().get("bank_card");
                selectPayCard(card);
                selectedCardPosition = data.getExtras().getInt("select_position");
            }
        } else if (requestCode == 3006) {
            fundSmsCode = "";
            payBankCard = (BankCard) data.getSerializableExtra("bank_card");
            useDefaultBranchBank = data.getBooleanExtra("use_default_branch_bank", true);
            if (useDefaultBranchBank) {
                selectedProvinceText.setText(
                        String.format("%s%s", payBankCard.branch_bank.province, payBankCard.branch_bank.city));
            } else {
                selectedProvinceText.setText(payBankCard.branch_bank.branch_name);
            }

            updateNextButtonState();
        } else if (requestCode == 3004) {
            fundSmsCode = "";
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            selectPayCard(payBankCard);
            if (payBankCard.has_open_fund_acco) {
                purchaseWithNewBank();
            }

        } else if (requestCode == 3005) {
            fundSmsCode = "";
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            trackingParams.put("province", province);
            trackingParams.put("city", city);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            selectPayCard(payBankCard);

            if (payBankCard.has_open_fund_acco) {
                purchaseWithNewBank();
            }

        } else if (requestCode == 7309) {
            openFundAccount();
        }
    }

    // 银行卡已选择
    private void selectPayCard(BankCard card) {
        BankCard lastCard = payBankCard;
        payBankCard = card;
        // When a different account is chosen, the SMS code is dropped and a card without a fund
        // account resets the branch label. When the same account comes back, it keeps the branch
        // bank already chosen for it.
        if (lastCard != null && payBankCard != null) {
            if (lastCard.user_bank_account_id != payBankCard.user_bank_account_id) {
                fundSmsCode = "";
                if (!payBankCard.has_open_fund_acco) {
                    selectedProvinceText.setText(R.string.please_choose);
                }
            } else {
                payBankCard.branch_bank = lastCard.branch_bank;
            }
        }
        // 更新按钮状态
        updateNextButtonState();
        // 更新银行限额提示
        updateBankLimitTip();
        // The fee view is updated here for every card change, including a null card.
        feeView.setBankCard(payBankCard);
        feeView.refreshFees(getTrimmedText(amountInput));
        if (payBankCard == null) {
            cardInfoLayout.setClickable(true);
            forwardIcon.setVisibility(View.VISIBLE);
            cardTypeText.setText(R.string.add_bank);
            defaultCardHint.setVisibility(View.GONE);
            branchBankLayout.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(payBankCard.card_tip)) {
                defaultCardHint.setVisibility(View.GONE);
            } else {
                defaultCardHint.setVisibility(View.VISIBLE);
                defaultCardHint.setText(payBankCard.card_tip);
            }
            // A card with a fund account has no branch row and no arrow; it can still be changed
            // unless it is bound to an asset. A card without one shows the branch row and stays
            // changeable.
            if (payBankCard.has_open_fund_acco) {
                forwardIcon.setVisibility(View.INVISIBLE);
                branchBankLayout.setVisibility(View.GONE);
                if (payBankCard.is_bound_to_asset) {
                    cardTypeText.setText(StringUtil.concatNonEmpty(payBankCard.bank_name,
                            payBankCard.formatMaskNumber()));
                    defaultCardHint.setVisibility(View.VISIBLE);
                    cardInfoLayout.setClickable(false);
                } else {
                    cardTypeText.setText(StringUtil.concatNonEmpty(payBankCard.bank_name, payBankCard.formatMaskNumber()));
                    defaultCardHint.setVisibility(View.VISIBLE);
                    cardInfoLayout.setClickable(true);
                }
            } else {
                cardTypeText.setText(StringUtil.concatNonEmpty(payBankCard.bank_name, payBankCard.formatMaskNumber()));
                defaultCardHint.setVisibility(View.VISIBLE);
                cardInfoLayout.setClickable(true);
                branchBankLayout.setVisibility(View.VISIBLE);
                forwardIcon.setVisibility(View.VISIBLE);
            }
        }

    }

    private void updateBankLimitTip() {
        if (payBankCard == null || TextUtils.isEmpty(payBankCard.tip)) {
            bankLimitTip.setVisibility(View.GONE);
        } else {
            bankLimitTip.setVisibility(View.VISIBLE);
            bankLimitTip.setText(payBankCard.tip);
        }
    }

    /**
     * Picks the starting card. The first card bound to an asset wins at once and leaves
     * selectedCardPosition as it was. Otherwise the first card with a fund account wins; failing
     * that, the first available card; failing all, none (-1). Example: [available, has fund
     * account] ends with index 1.
     */
    private void selectDefaultBankCard() {

        User currentUser = QxfApplication.getCurrentUser();
        BankCard[] cards = currentUser.success_pay_bank_cards;
        // A null card array is replaced with an empty one and stored back on the user, so later
        // reads of success_pay_bank_cards find an array.
        if (cards == null) {
            cards = new BankCard[0];
            currentUser.success_pay_bank_cards = cards;
        }
        boolean hasOpenFundAcco = false;
        int selectedIndex = -1;
        for (int i = 0; i < cards.length; ++i) {
            BankCard card = cards[i];
            if (card.is_bound_to_asset) {
                selectPayCard(card);
                return;
            }
            if (!hasOpenFundAcco && card.has_open_fund_acco) {
                selectedIndex = i;
                hasOpenFundAcco = true;
            }

            // Available cards are only considered until some card is chosen and before any
            // fund-account card has been seen; a later fund-account card still overrides the
            // earlier available one.
            if (selectedIndex < 0 && !hasOpenFundAcco) {
                if (card.is_available) {
                    selectedIndex = i;
                }
            }
        }

        if (selectedIndex >= 0) {
            selectedCardPosition = selectedIndex;
            selectPayCard(currentUser.success_pay_bank_cards[selectedCardPosition]);
        } else {
            selectedCardPosition = -1;
            selectPayCard(null);
        }

    }

    /**
     * Requests the fund-account SMS for the current amount, phone and fee discount type, with a
     * progress dialog shown. On success it stores the order fields and the returned card and shows
     * the SMS confirm dialog. On failure it shows the server alert or passes the response to
     * handlePurchaseResponse.
     */
    protected void openFundAccount() {
        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        TrackingUtil.trackClick(this, "基金开户");
        final ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        BaseQxfResponseListener responseListener = new BaseQxfResponseListener(this, progressDialog) {
            @Override
            public void onSuccessResponse(JSONObject data) {
                super.onSuccessResponse(data);
                // A missing return_code counts as -1, so it is treated as a failure.
                if (data.optInt("return_code", -1) != 0) {
                    if (data.has("alert")) {
                        showAlertFromResponse(data, 7309, null);
                        return;
                    }
                    handlePurchaseResponse(data);
                } else {
                    payAmount = data.optLong("pay_amount");
                    orderId = data.optLong("order_id");
                    payCode = data.optString("pay_code");
                    // The server's card replaces the current one through updateBankCard and
                    // selectPayCard before the SMS dialog opens.
                    BankCard card = GsonUtil.getGson().fromJson(data.optString("user_bank_account"), BankCard.class);
                    updateBankCard(card);
                    selectPayCard(card);
                    showFundAccountConfirm(data.optString("return_message", ""));
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
            }
        };
        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        builder.phone(trackingParams.containsKey("phone") ? trackingParams.get("phone") : "")
                .layerFareType(feeView.getFeeDiscountType())
                .actionContext(1);
        requestFundAccountSms(amount, builder, responseListener);
    }

    /**
     * Shows the SMS dialog for opening the fund account, with a summary of card, period, date,
     * product and the server's pay amount formatted from cents. A correct code is stored in
     * fundSmsCode, and then confirmPurchase leads to purchaseWithSmsCode.
     */
    private void showFundAccountConfirm(String smsErrMsg) {

        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        String realPayAmountText = DecimalUtil.formatCents(payAmount);

        String alert = StringUtil.concatNonEmpty(
                "开通基金账户，并使用", payBankCard.bank_name, payBankCard.formatMaskNumber(), " ",
                periodText.getText().toString(), dateText.getText().toString(),
                "定投", product.name, ",金额", realPayAmountText, "元");

        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        builder.amount(amount)
                .layerFareType(feeView.getFeeDiscountType())
                .actionContext(1);
        if (product != null) {
            builder.productId(product.product_id);
        }

        showFundAccountSmsDialog(alert, smsErrMsg, builder, new OnCreateFundAccountCallback() {
            @Override
            public void onSuccess(Bundle data) {
                fundSmsCode = data.getString("fund_sms_code");
                confirmPurchase();
            }

            @Override
            public void onFailure(Bundle data) {
                // The failure bundle's "result" string is parsed as JSON and handled like any
                // purchase response; a parse error is only printed.
                try {
                    JSONObject payResponse = new JSONObject(data.getString("result"));
                    handlePurchaseResponse(payResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Acts on a non-zero purchase or account response by return code; any code other than the two
     * below goes to the generic bank-card error handling.
     */
    private void handlePurchaseResponse(JSONObject data) {

        int returnCode = data.optInt("return_code", -1);
        String returnMessage = data.optString("return_message", "");

        switch (returnCode) {
            // 需要补录支行
            case 1611: {
                // Switching off default-branch mode makes the next button require a branch name
                // from now on, and the dialog's confirm opens the branch chooser.
                useDefaultBranchBank = false;
                DialogUtil.buildMessageDialogRes(this, returnMessage, R.string.bt_confirm, (d, i) -> {
                    openChooseBranchBank(product.disclaimer);
                });

                break;
            }
            // Stores the order fields and the returned card; a card bound to an asset makes the
            // screen click the next button itself, running the whole purchase flow again with that
            // card.
            case 1601:
                payAmount = data.optLong("pay_amount");
                orderId = data.optLong("order_id");
                payCode = data.optString("pay_code");
                BankCard card = new Gson().fromJson(data.optString("user_bank_account"), BankCard.class);

                updateBankCard(card);
                payBankCard = card;
                if (payBankCard.is_bound_to_asset){

                    nextButton.performClick();
                }

                break;
            default:
                // The card mask number is passed on only when it is longer than 4 characters;
                // otherwise an empty string is passed.
                handleBankCardError(data, payBankCard.bank_card_mask_number.length() > 4 ?
                        payBankCard.bank_card_mask_number : "");


        }


    }

    @Override
    protected boolean putsProductInResult() {
        return true;
    }

    /**
     * Kept in a field so the confirm lambda can log the same summary text that the dialog shows.
     */
    SpanStringBuilder spanBuilder;

    /**
     * Builds a new password dialog on every call. Its message reads "定投", the product name, a line
     * break, the red period, date and amount, then "元"; its bank hint is the bank name plus the
     * masked number.
     */
    private void showTradePasswordDialog() {
        tradePasswordDialog = new InputTradePasswordDialog(this);

        tradePasswordDialog.setTitle(R.string.input_trade_password_with_safe_alert);
        int color = Util.getColorSafe(this, R.color.g_red);
        spanBuilder = new SpanStringBuilder();
        spanBuilder.append("定投").append(product.name)
                .append("\n").appendColor(periodText.getText(), color)
                .appendColor(dateText.getText(), color)
                .append("定投").appendColor(amountInput.getText().toString().trim(), color)
                .append("元");

        tradePasswordDialog.setMessage(spanBuilder.getBuilder());

        tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());

        tradePasswordDialog.setBuyButton("确认", (d, w) -> {
            // The order is sent first and the confirm click is tracked afterwards with the
            // dialog's summary text.
            submitPurchase();
            TrackingUtil.onEvent(this, "Popup", "Click", "确认", spanBuilder.getBuilder().toString(), null);
        });

        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", "立即购买");

    }

    /**
     * A stored SMS code means the fund account was just opened, so the order is confirmed with
     * that code; otherwise a plain auto-invest order is sent.
     */
    private void submitPurchase() {
        if (!TextUtils.isEmpty(fundSmsCode)) {
            purchaseWithSmsCode();
        } else {
            purchaseWithNewBank();
        }
    }

    /**
     * Confirms the order with the SMS code and the payCode saved from the account response. The
     * bank id falls back to 0 when none was recorded, and the user id falls back to 0 when no user
     * is signed in.
     */
    private void purchaseWithSmsCode() {
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        long cardId = payBankCard.user_bank_account_id;
        long userId = QxfApplication.getCurrentUser() == null ? 0 : QxfApplication.getCurrentUser().user_id;

        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        // The auto-retry choice is sent as 1 or 0 from the toggle state, even when the row is
        // hidden.
        confirmAutoInvestOrder(userId, product.product_id, amount, bankId,
                cardId, getPayPassword(), product.fund_auto_invest_plan.plan_id, periodExtra, selectedDate,
                delayToggle.getToggleState() ? 1 : 0, payCode, fundSmsCode,
                feeView.getFeeDiscountType());
    }

    /**
     * Sends an auto-invest order with the card number and bank id recorded from the bank results
     * (empty and 0 when absent), the trade password, the period text and extra, the date,
     * auto-retry as 1 or 0, and the fee discount type.
     */
    private void purchaseWithNewBank() {

        long bankId = trackingParams.containsKey("bank_id") ?
                Long.parseLong(trackingParams.get("bank_id")) : 0;
        String bankCardNumber = trackingParams.containsKey("bank_card_number") ?
                trackingParams.get("bank_card_number") : "";

        String tradePassword = getPayPassword();
        long user_bank_account_id = payBankCard.user_bank_account_id;
        long userId = QxfApplication.getCurrentUser() == null ? 0 : QxfApplication.getCurrentUser().user_id;

        String amount = DecimalUtil.toCentsString(getTrimmedText(amountInput));
        requestAutoInvestOrder(userId, amount, bankCardNumber,
                tradePassword, user_bank_account_id, bankId, product.fund_auto_invest_plan.plan_id, periodText.getText().toString(),
                periodExtra, selectedDate, delayToggle.getToggleState() ? 1 : 0, product.name,
                feeView.getFeeDiscountType());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * A RefreshBankCardEvent with a card selects that card the same way the card list does; an
     * event without one is ignored.
     */
    @Subscribe
    public void onEvent(RefreshBankCardEvent event) {
        if (event.bankCard != null){
            selectPayCard(event.bankCard);
        }
    }

}
