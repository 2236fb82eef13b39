/*
 * Runs the purchase screen for a deposit product offered in up to three plans. The user picks a
 * plan, enters an amount, chooses a bank card, accepts a protocol and confirms with a trade
 * password. onCreate wires the listeners before it fills the plan buttons. From then on the
 * checked radio button decides selectedPlan, which drives the title, the estimate text, the
 * password prompt and the pay request. A buy click checks the amount against the card limit, may
 * first confirm a coupon, then shows the password dialog, whose confirm button calls doBuy.
 * Results from the card, coupon and bank screens update the card, the coupon or the tracking
 * parameters.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.DepositPerMonthBean;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.concurrent.Callable;

@Layout(value = R.layout.layout_zanqianbao_buy)
public class ZanQianBaoBuyActivity extends BuyBaseActivity {

    /**
     * Index of the chosen card in the card list. It is sent to UserBankCardsActivity as
     * "select_position" and replaced by the value that screen returns.
     */
    private int selectedCardPosition = 0;

    /**
     * Read from the "asset_id" extra, with 0 as the default. For a repeat buy, showPasswordDialog
     * passes it to doBuy as the userBonusId argument.
     */
    private long assetId = 0;

    @InjectView(value = R.id.cet_amount)
    private ClearableEditText amountEdit;

    /**
     * Kept as a field so the password dialog's confirm lambda can send the built message text in
     * its tracking event.
     */
    SpanStringBuilder spanBuilder;

    @InjectView(value = R.id.tv_card_type)
    private TextView cardTypeText;

    @InjectView(value = R.id.rl_card_info)
    private RelativeLayout cardInfoLayout;

    @InjectView(value = R.id.rg_duration)
    private RadioGroup durationGroup;

    @InjectView(value = R.id.tv_bankcard_tip)
    private TextView bankCardTip;

    @InjectView(value = R.id.rbt_three_months)
    private RadioButton threeMonthsButton;

    @InjectView(value = R.id.rbt_six_months)
    private RadioButton sixMonthsButton;

    @InjectView(value = R.id.tv_expected)
    private TextView expectedText;

    @InjectView(value = R.id.rbt_twelve_months)
    private RadioButton twelveMonthsButton;

    @InjectView(value = R.id.ll_choose_duration)
    private LinearLayout durationLayout;

    @InjectView(value = R.id.iv_forward)
    private ImageView forwardIcon;

    @InjectView(value = R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusCouponView;

    /**
     * Plan object stored as the tag of the checked radio button. It stays null when the product
     * has no zanqianbao data or no plans. showSelectedPlanTitle and showExpectedProfit then return
     * early, but doBuy and showPasswordDialog read it directly.
     */
    private DepositPerMonthBean.DepositPlan selectedPlan;

    @InjectView(value = R.id.tv_amount_hint)
    private TextView amountHintText;

    @InjectView(value = R.id.tv_warning)
    TextView warningText;

    @InjectView(value = R.id.protocol_view)
    ProtocolView protocolView;

    @InjectView(value = R.id.bt_buy)
    @Column(name = "立即购买")
    Button buyButton;

    @InjectView(value = R.id.tv_default_card_hint)
    TextView defaultCardHint;

    @InjectView(value = R.id.tv_bank_limit_tip)
    private TextView bankLimitTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wires the coupon and bonus view to the base activity before any listeners or plans are
        // set up.
        bindBonusListener(bonusCouponView);

        // Order matters: this registers the duration listener before bindProductPlans calls
        // setChecked, so the initial checks also run the listener's title and estimate refresh.
        setupListeners();
        bindProductPlans();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the whole of onCreate, including setupToolbarWithIcon, so the plan title and
        // subtitle are applied once more after the toolbar is built.
        showSelectedPlanTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupListeners() {
        defaultCardHint.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        cardInfoLayout.setOnClickListener(this);

        // Maps the checked button to the plan stored in its tag by bindProductPlans. An unknown id
        // leaves selectedPlan unchanged, but the title and estimate are still refreshed.
        durationGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId) {
                case R.id.rbt_three_months:
                    selectedPlan = (DepositPerMonthBean.DepositPlan) threeMonthsButton.getTag();
                    break;
                case R.id.rbt_six_months:
                    selectedPlan = (DepositPerMonthBean.DepositPlan) sixMonthsButton.getTag();
                    break;
                case R.id.rbt_twelve_months:
                    selectedPlan = (DepositPerMonthBean.DepositPlan) twelveMonthsButton.getTag();
                    break;
            }

            showSelectedPlanTitle();

            showExpectedProfit(StringUtil.ensureLeadingZero(amountEdit.getText().toString().trim()));
        });

        amountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The button state is refreshed before the text is parsed, so it tracks every
                // edit, including ones that later fail to parse.
                updateBuyButton();
                String money = s.toString().trim();
                // A leading dot is prefixed, so ".5" becomes "0.5" before it reaches the estimate
                // and the coupon view.
                if (money.startsWith(".")) {
                    money = "0" + money;
                }
                showExpectedProfit(money);
                // Passes the normalized amount to the coupon view on every edit, so it tracks the
                // current input.
                bonusCouponView.setProductCode(money);
            }
        });

        // The warning row is shown only when the product sends a non-empty buy_warn.
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(product.buy_warn);
        } else {
            warningText.setVisibility(View.GONE);
        }

        // The explain icon and its click-to-dialog are added only when interest_tip_qa has text.
        // Otherwise both the drawable and the listener are cleared.
        if (TextUtils.isEmpty(product.interest_tip_qa)) {
            expectedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            expectedText.setOnClickListener(null);
        } else {
            expectedText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.ic_explain, 0);
            expectedText.setOnClickListener(v -> {
                DialogUtil.buildMessageDialogRes(this, product.interest_tip_qa,
                    R.string.bt_confirm, null);
            });
        }

        // Ticking or unticking the protocol re-evaluates the buy button, because a checked
        // protocol is one of its three conditions.
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateBuyButton();
        });

        // Binds the product's protocol first. A card picked later can replace it with the protocol
        // of that card's bank.
        bindProtocol(product.protocol_entity, protocolView);

        bonusCouponView.bind(coupons, bonuses, buyButton, "0", "", true);
        bonusCouponView.setOnCouponClickListener(this);
        // 设置默认选中的优惠券
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0
            && coupons.default_coupon != null)
        {
            // The default coupon is preselected only when a default exists and the suitable list
            // is non-empty.
            selectedCoupon = coupons.default_coupon;
            bonusCouponView.selectCoupon(selectedCoupon);
        }
    }

    /**
     * Fills at most three buttons from plans[0..2] and ignores any further plans. plans[0] is
     * always checked first as the fallback. plans[1] and plans[2] take over when their plan_id
     * equals the intent's plan_id, or when that extra is absent (-1) and it equals
     * selected_plan_id. Example: plans 11, 12, 13 with intent plan_id 13 gives three then twelve
     * checked, and selectedPlan ends as plans[2]. With no extra and selected_plan_id 12,
     * six-months ends checked. If nothing matches, plans[0] stays selected.
     */
    private void bindProductPlans() {
        assetId = getIntent().getLongExtra("asset_id", 0);
        // -1 means no plan was requested. Any value of 0 or more switches matching from
        // selected_plan_id to this id.
        int planId = getIntent().getIntExtra("plan_id", -1);

        // Without zanqianbao data the method stops here, so no hint, card, toolbar or estimate is
        // set up and selectedPlan stays null.
        if (product.zanqianbao == null) return;

        if (product.input_amount != null) {
            // The hint shows input_amount.value. The label uses input_amount.key, or falls back to
            // R.string.lend_amount when the key is empty.
            amountEdit.setHint(product.input_amount.value);
            if (!TextUtils.isEmpty(product.input_amount.key) ) {
                amountHintText.setText(product.input_amount.key);
            } else {
                amountHintText.setText(R.string.lend_amount);
            }
        }

        if (product.zanqianbao.plans.length > 0) {
            // Button names do not fix the period. The visible text comes from each plan's
            // choose_period.value.
            threeMonthsButton.setText(product.zanqianbao.plans[0].choose_period.value);
            threeMonthsButton.setVisibility(View.VISIBLE);
            threeMonthsButton.setTag(product.zanqianbao.plans[0]);

            // Assigned directly as well as through the listener. setChecked on a button that is
            // already checked fires no change event, so the listener would not set it.
            selectedPlan = product.zanqianbao.plans[0];
            threeMonthsButton.setChecked(true);
        }

        if (product.zanqianbao.plans.length > 1) {
            sixMonthsButton.setText(product.zanqianbao.plans[1].choose_period.value);
            sixMonthsButton.setVisibility(View.VISIBLE);
            sixMonthsButton.setTag(product.zanqianbao.plans[1]);

            if (planId >= 0) {
                if (product.zanqianbao.plans[1].plan_id == planId) {
                    selectedPlan = product.zanqianbao.plans[1];
                    sixMonthsButton.setChecked(true);
                }
            } else {
                if (product.zanqianbao.plans[1].plan_id == product.zanqianbao.selected_plan_id) {
                    selectedPlan = product.zanqianbao.plans[1];
                    sixMonthsButton.setChecked(true);
                }
            }
        }

        if (product.zanqianbao.plans.length > 2) {
            twelveMonthsButton.setText(product.zanqianbao.plans[2].choose_period.value);
            twelveMonthsButton.setVisibility(View.VISIBLE);
            twelveMonthsButton.setTag(product.zanqianbao.plans[2]);

            if (planId >= 0) {
                if (product.zanqianbao.plans[2].plan_id == planId) {
                    selectedPlan = product.zanqianbao.plans[2];
                    twelveMonthsButton.setChecked(true);
                }
            } else {
                if (product.zanqianbao.plans[2].plan_id == product.zanqianbao.selected_plan_id) {
                    selectedPlan = product.zanqianbao.plans[2];
                    twelveMonthsButton.setChecked(true);
                }
            }
        }

        if (!product.zanqianbao.is_first_buy) {
            // On a repeat buy the duration chooser is hidden, so the plan chosen above cannot be
            // changed.
            durationLayout.setVisibility(View.GONE);
        }

        // Shows the estimate for a zero amount until the user types.
        showExpectedProfit("0");
        refreshBankCard();
        setupToolbarWithIcon(R.drawable.icon_action_close);

        if (!product.zanqianbao.is_first_buy && product.input_amount != null) {
            // Prefills repeat buys from input_amount.extra. setText triggers afterTextChanged,
            // which refreshes the button, the estimate and the coupon view.
            amountEdit.setText(DecimalUtil.toWholeYuan(product.input_amount.extra));
        }
    }

    private void showSelectedPlanTitle() {
        if (selectedPlan == null) return;

        setTitle(selectedPlan.buy_prod_name);
        setSubTitle(selectedPlan.buy_sub_title);
    }

    /**
     * payBankCard is assigned before updateBuyButton so that the button state reflects the new card.
     */
    private void onCardSelected(BankCard bankCard) {
        payBankCard = bankCard;
        updateBankTips();
        updateBuyButton();
        // With no card, the label reads "add bank" when the user has no successful pay cards and
        // "choose bank" otherwise. The default-card hint is hidden.
        if (bankCard == null) {
            defaultCardHint.setVisibility(View.GONE);
            User user = QxfApplication.getCurrentUser();
            if (user.success_pay_bank_cards == null
                || user.success_pay_bank_cards.length == 0) {
                cardTypeText.setText(R.string.add_bank);
            } else {
                cardTypeText.setText(R.string.choose_bank);
            }
        } else {
            defaultCardHint.setVisibility(View.VISIBLE);
            defaultCardHint.setText(bankCard.card_tip);
            cardTypeText.setText(bankCard.bank_name + bankCard.formatMaskNumber());
        }
    }

    /**
     * All three must hold to enable buying: the trimmed amount matches the "string" rule, the
     * protocol is checked, and a card is selected.
     */
    private void updateBuyButton() {
        setButtonEnabled(
            RuleUtil.matchRule("string", amountEdit.getText().toString().trim())
                && protocolView.isChecked() && payBankCard != null,
            buyButton);
    }

    /**
     * Two independent tips. The limit tip shows card.tip, and the upgrade tip shows upgrade_tip
     * with color tags rendered in red. Each is hidden when the card or its text is missing.
     */
    private void updateBankTips() {
        if (payBankCard != null && !TextUtils.isEmpty(payBankCard.tip)) {
            bankLimitTip.setVisibility(View.VISIBLE);
            bankLimitTip.setText(payBankCard.tip);
        } else {
            bankLimitTip.setVisibility(View.GONE);
        }

        if (payBankCard != null && !TextUtils.isEmpty(payBankCard.upgrade_tip)) {
            bankCardTip.setVisibility(View.VISIBLE);
            bankCardTip.setText(StringFormatUtil.applyColorTags(payBankCard.upgrade_tip,
                    Util.getColorSafe(ZanQianBaoBuyActivity.this, R.color.g_red)));
        } else {
            bankCardTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_buy:
                // Handed to checkPayAmount. When run, it replaces the amount with
                // max_amount_per_pay / 100 using integer division, so 500050 becomes "5000". It
                // then moves the cursor to the end and opens the password dialog.
                Callable<?> yesCallback =  new Callable(){
                    @Override
                    public Object call() {

                        amountEdit.setText(String.valueOf(payBankCard.bank.max_amount_per_pay / 100));
                        amountEdit.setSelection(amountEdit.getText().toString().length());
                        showPasswordDialog();
                        return null;
                    }
                };

                Callable<?> showPasswordCallback = new Callable() {
                    @Override
                    public Object call() {

                        showPasswordDialog();
                        return null;
                    }
                };

                // The password dialog opens here only when checkPayAmount returns true. If
                // confirmCouponBeforePay then returns true, the dialog is not shown here, and
                // showPasswordCallback is handed to the coupon view instead.
                if (checkPayAmount(getTrimmedText(amountEdit), getPayableAmount(amountEdit, bonusCouponView),
                    payBankCard.bank, yesCallback)) {
                    if (bonusCouponView.confirmCouponBeforePay(showPasswordCallback)) {
                        return;
                    }
                    showPasswordDialog();
                }
                // The click is tracked on every buy tap, whether or not the checks passed.
                TrackingUtil.onEvent(this, "Click", buyButton.getText().toString(),
                    TrackingUtil.productParams(product));
                break;
            case R.id.bt_get_sms_code:
                // Resend the SMS code by calling payWithBankCard again with the same amount and
                // password, then restart the dialog countdown if the dialog exists.
                payWithBankCard("", 0, getPayPassword(), getTrimmedText(amountEdit));
                if (smsCodeDialog != null)
                    smsCodeDialog.startCountDown();

                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;
            case R.id.rl_card_info:
                Intent detailIntent = createIntentFor(UserBankCardsActivity.class);
                // The stored position goes to the card list, and the result comes back under
                // request code 3001.
                detailIntent.putExtra("select_position", selectedCardPosition);
                startActivityForResult(detailIntent, 3001);
                break;
            case R.id.tv_default_card_hint:
                // Without a card or a card_help_tip, the tap does nothing and is not tracked.
                if (payBankCard == null || TextUtils.isEmpty(payBankCard.card_help_tip)) {
                    return;
                }

                showManagedDialog(DialogUtil.createAlertBuilder(ZanQianBaoBuyActivity.this)
                    .setTitle(R.string.exclusive_card_intro_title)
                    .setMessage(payBankCard.card_help_tip)
                    .setPositiveButton(R.string.bt_confirm, null)
                    .create());
                TrackingUtil.onEvent(this, "Button", "Click",
                    getString(R.string.personal_bank_card));

                break;
            case R.id.view_select_coupon:
                Intent intent = createIntentFor(CouponListActivity.class);
                // The current coupon is sent so the list can start from it. The result returns
                // under requestCodeCoupon.
                if (selectedCoupon != null) {
                    intent.putExtra("selected_coupon", selectedCoupon);
                }
                startActivityForResult(intent, requestCodeCoupon);

                TrackingUtil.onEvent(this, "Popup", "Show", getString(R.string.coupon));
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Each block is checked independently against its own request code, and only RESULT_OK results
     * are applied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 优惠券选择返回
        if (requestCode == requestCodeCoupon && resultCode == RESULT_OK) {
            if (data.getExtras().containsKey("selected_coupon")) {
                selectedCoupon = (Coupon) data.getExtras().get("selected_coupon");
                bonusCouponView.selectCoupon(selectedCoupon);
            }
        }

        // 银行卡选择返回
        if (resultCode == RESULT_OK && requestCode == 3001) {
            if(data != null && data.getExtras().containsKey("bank_card")) {
                BankCard bankCard = (BankCard) data.getExtras().get("bank_card");
                ProtocolEntity entity = product.protocol_entity;
                // The protocol of the chosen card's bank takes precedence, and the product's
                // protocol is used otherwise. The protocol is rebound before onCardSelected
                // refreshes the button.
                if (bankCard != null && bankCard.bank != null && bankCard.bank.protocol_entity != null) {
                    entity = bankCard.bank.protocol_entity;
                }
                bindProtocol(entity, protocolView);
                onCardSelected(bankCard);
                // Saved so the next visit to the card list receives the same position.
                selectedCardPosition = data.getExtras().getInt("select_position");
            }
        }

        // 选择银行返回
        if (resultCode == RESULT_OK && requestCode == 3004) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");

            // The bank choice is stored in trackingParams because doBuy reads bank_id, phone and
            // card number back from there.
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);

            // Mutates the current payBankCard in place, refreshes its label, then buys at once
            // without a bonus.
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;

            cardTypeText.setText(payBankCard.bank_name + payBankCard.formatMaskNumber());

            buyWithoutBonus();
        }

        // 选择银行及省市返回
        if (resultCode == RESULT_OK && requestCode == 3005) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");

            // Same as the bank pick above, plus province and city, which doBuy also reads back.
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            trackingParams.put("province", province);
            trackingParams.put("city", city);

            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;

            cardTypeText.setText(payBankCard.bank_name + payBankCard.formatMaskNumber());

            buyWithoutBonus();
        }
    }

    private void buyWithoutBonus() {
        // 0 is passed as the userBonusId argument.
        doBuy(0);
    }

    private void doBuy(long userBonusId) {
        // Any key not set by a bank-pick result falls back to 0 or "". bank_id is parsed back from
        // the string stored earlier.
        long bankId = trackingParams.containsKey("bank_id") ?
            Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String bankCardNumber = trackingParams.containsKey("bank_card_number") ? trackingParams
            .get("bank_card_number") : "";
        // Reads the password from tradePasswordDialog, so showPasswordDialog must have created
        // that dialog before this runs.
        String password = tradePasswordDialog.getEncryptedPassword();
        long bankCardId = payBankCard.user_bank_account_id;

        requestPay(getTrimmedText(amountEdit), bankCardNumber, password, bankCardId, bankId,
            phone, province, city, selectedPlan.plan_id, userBonusId, selectedPlan.buy_prod_name,
            false);
    }

    private void showPasswordDialog() {
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_title);
        int redColor = Util.getColorSafe(ZanQianBaoBuyActivity.this, R.color.g_red);
        spanBuilder = new SpanStringBuilder();
        // The message reads "支付<plan name>" on one line and the trimmed amount in red followed by
        // "元" on the next.
        spanBuilder.append("支付" + selectedPlan.buy_prod_name + "\n").appendColor(amountEdit.getText(
                    ).toString()
                .trim(), redColor).append("元");
        // The actual-paid and discount part is appended only when the deduction is positive and
        // the payable amount is not negative. Both values are formatted with
        // DecimalUtil.formatCents.
        long deduction = calcDiscountAmount(selectedCoupon, getTrimmedText(amountEdit),
            bonusCouponView.getBonus());
        if (deduction > 0 && getPayableAmount(amountEdit, bonusCouponView) >= 0) {
            spanBuilder.append("(实付")
                .appendColor(DecimalUtil.formatCents(getPayableAmount(amountEdit, bonusCouponView)),
                    redColor).append("元，优惠抵扣").appendColor(DecimalUtil.formatCents(deduction),
                    redColor).append("元)");
        }
        tradePasswordDialog.setMessage(spanBuilder.getBuilder());
        tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        tradePasswordDialog.setBuyButton("确认", (dialog, which) -> {
            // A first buy sends no bonus id. Otherwise assetId is passed as the userBonusId
            // argument.
            if (product.isZanqianbao() && product.zanqianbao.is_first_buy) {
                buyWithoutBonus();
            } else {
                doBuy(assetId);
            }

            TrackingUtil.onEvent(ZanQianBaoBuyActivity.this, "Popup", "Click",
                "确认",
                ZanQianBaoBuyActivity.this.spanBuilder.getBuilder().toString(), null);
        });
        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Popup", "Click", "立即购买");
    }

    private void refreshBankCard() {
        // On a repeat buy the card is locked: the row stops being clickable and the arrow is made
        // INVISIBLE, so it keeps its layout space. Each card with is_bound_to_asset is selected in
        // turn, so the last one wins. If none match, payBankCard keeps its earlier value.
        // Otherwise the first successful card is selected, or null when there is none.
        User user = QxfApplication.getCurrentUser();
        if (product.isZanqianbao() && product.zanqianbao != null && !product.zanqianbao.is_first_buy) {
            cardInfoLayout.setClickable(false);
            forwardIcon.setVisibility(View.INVISIBLE);
            if (user.success_pay_bank_cards != null) {
                for (int i = 0; i < user.success_pay_bank_cards.length; i++) {
                    if (user.success_pay_bank_cards[i].is_bound_to_asset) {
                        onCardSelected(user.success_pay_bank_cards[i]);
                    }
                }
            }
        } else {
            if (user.success_pay_bank_cards == null
                || user.success_pay_bank_cards.length == 0) {
                onCardSelected(null);
            } else {
                onCardSelected(user.success_pay_bank_cards[0]);
            }
            cardInfoLayout.setClickable(true);
            forwardIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * profit is the amount times unit_interest. monthCount is the amount times month_count on a
     * first buy, and the amount itself otherwise. Example: "1000" with unit_interest 0.5 and
     * month_count 3 gives formatYuanAmount(500.0) and "3000". "10.5" sets profit, then
     * Integer.valueOf throws, so monthCount stays "". An empty amount is treated as "0".
     */
    private void showExpectedProfit(String money) {
        if (selectedPlan == null) return;

        if (TextUtils.isEmpty(money)) {
            money = "0";
        }

        String monthCount = "";
        double unitInterest = selectedPlan.unit_interest;
        String profit = "";
        try {
            profit = "" + formatYuanAmount(Double.valueOf(money) * unitInterest);
            monthCount = product.zanqianbao.is_first_buy ?
                "" + Integer.valueOf(money) * selectedPlan.month_count
                : "" + Integer.valueOf(money);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The first-buy and repeat-buy templates both take monthCount and then profit. The result
        // is rendered with its color tags in red.
        String estimateFormat = product.zanqianbao.is_first_buy ?
            getString(R.string.zanqianbao_interest_estimate)
            : getString(R.string.zanqianbao_deposit_interest_estimate);
        String content = String.format(estimateFormat, monthCount, profit);
        expectedText.setText(StringFormatUtil.applyColorTags(content,
            Util.getColorSafe(ZanQianBaoBuyActivity.this, R.color.g_red)));
    }
}
