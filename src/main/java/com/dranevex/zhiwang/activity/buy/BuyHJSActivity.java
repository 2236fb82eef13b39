/*
 * Runs the purchase screen for a product sold in whole units. The shown unit count is the shared
 * state: getBuyAmount reads it on every call, so the sum text, expected interest, pay-mode amount
 * and coupon view are refreshed only after changeUnitCount writes a new count. The pay card comes
 * from a bank-card list opened for result 3007 (payment) or 3010 (recharge card), and the protocol
 * and upgrade tip follow that card. Tapping buy runs the amount checks, an optional coupon
 * confirmation, then the trade password dialog, whose confirm button sends the request built by
 * submitBuyRequest.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.PayModeView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@Layout(R.layout.activity_hjs_buy)
public class BuyHJSActivity extends BuyBaseActivity {

    private TextView unitPriceText;
    private TextView unitCountText;
    private ImageButton amountMinusButton;
    private ImageButton amountPlusButton;
    private TextView amountSumText;
    private Button buyButton;
    private ProtocolView protocolView;

    @InjectView(R.id.tv_expected_interest)
    private TextView expectedInterestText;

    @InjectView(R.id.tv_bankcard_tip)
    private TextView bankCardTipText;

    @InjectView(R.id.v_pay_mode)
    private PayModeView payModeView;

    @InjectView(R.id.linear_disclaimer_container)
    private LinearLayout disclaimerContainer;

    @InjectView(R.id.tv_service_phone)
    private TextView servicePhoneText;

    @InjectView(R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusAndCouponView;

    /**
     * Row for liquidate products. bindProductViews shows it only when isHjsLiquidate holds and
     * product_list_items exists, and fills its three key/value/extra rows from those items.
     */
    @InjectView(R.id.rl_liquidate_brief_intro)
    RelativeLayout liquidateBriefIntro;
    @InjectView(R.id.tv_key_0)
    TextView briefKey0;
    @InjectView(R.id.tv_value_0)
    TextView briefValue0;
    @InjectView(R.id.tv_extra_0)
    TextView briefExtra0;
    @InjectView(R.id.tv_key_1)
    TextView briefKey1;
    @InjectView(R.id.tv_value_1)
    TextView briefValue1;
    @InjectView(R.id.tv_extra_1)
    TextView briefExtra1;
    @InjectView(R.id.tv_key_2)
    TextView briefKey2;
    @InjectView(R.id.tv_value_2)
    TextView briefValue2;
    @InjectView(R.id.tv_extra_2)
    TextView briefExtra2;

    /**
     * Index into the user's success_pay_bank_cards. It is passed to the recharge-card chooser as
     * select_position, saved from the 3010 result, and used by applyPayCard to pick the recharge
     * card shown beside the virtual account.
     */
    private int selectedRechargeCardPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nearly every method reads product.hjs_info, so the screen closes before any view is
        // bound when either is missing.
        if (product == null || product.hjs_info == null) {
            finish();
            return;
        }
        // findViews must run before bindProductViews, because the latter uses the
        // views it binds.
        bindBonusListener(bonusAndCouponView);
        findViews();
        bindProductViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the amount from the count text that is already shown, so the interest display
        // matches the current count after returning to the screen.
        redrawInterestDisplay(DecimalUtil.formatCents(getBuyAmount()));
    }

    private void findViews() {
        unitPriceText = findViewById(R.id.tv_unit_price);
        unitCountText = findViewById(R.id.hjs_buy_unit_count);
        amountMinusButton = findViewById(R.id.hjs_buy_amount_minus);
        amountPlusButton = findViewById(R.id.hjs_buy_amount_plus);
        amountSumText = findViewById(R.id.hjs_buy_amount_sum);

        buyButton = findViewById(R.id.btn_buy);
        protocolView = findViewById(R.id.protocol_view);
    }

    /**
     * Fills the static product views and registers every listener. It then picks the starting pay
     * card, preselects the default coupon and sets up the liquidate summary. payBankCard is read
     * back from payModeView rather than chosen here, so the view decides which card is current.
     */
    private void bindProductViews() {
        unitPriceText.setText("￥" + DecimalUtil.formatCents(product.hjs_info.unit_amount));
        // The screen starts at the minimum count. Amounts are in cents: min 2 × unit 50000 shows 1000.00.
        unitCountText.setText(String.valueOf(product.hjs_info.min_unit_count));
        // Same sum text that changeUnitCount builds, here computed from min_unit_count because the
        // count text was just set to that value.
        String content = getString(R.string.count_and_amount, product.hjs_info.min_unit_count,
                DecimalUtil.formatCents(product.hjs_info.unit_amount * product.hjs_info.min_unit_count));
        amountSumText.setText(StringFormatUtil.applyColorTags(content, Util.getColorSafe(this, R.color.g_red)));

        amountMinusButton.setOnClickListener(this);
        amountPlusButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        // Ticking or unticking the protocol re-evaluates the buy button, which needs the protocol
        // checked.
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> updateBuyButton());
        bindProtocol(product.protocol_entity, protocolView);
        Util.setServicePhone(this, servicePhoneText);

        showDisclaimer(disclaimerContainer, product);

        User user = QxfApplication.getCurrentUser();
        // With no successful pay cards the view gets a null card, so isPayCardSelected can stay
        // false and the buy button disabled until a card is chosen.
        if (user.success_pay_bank_cards != null && user.success_pay_bank_cards.length != 0) {
            payModeView.bindProduct(product, getPayableBankCard(), DecimalUtil.formatCents(getBuyAmount()));
        } else {
            payModeView.setProduct(product, null);
        }
        payBankCard = payModeView.getPayCard();
        updateBuyButton();
        showUpgradeTip(bankCardTipText, payBankCard);

        // Opens the card list for result 3007. The virtual account is offered only when
        // pay_account has a "mode" entry whose value is not "0" (ignoring case) and also a
        // "virtual_account" entry. The flag is then narrowed so select_position is computed with
        // the virtual account only when both entries exist.
        payModeView.setChoosePayModeListener((v) -> {
            Intent intent = createIntentFor(UserBankCardsActivity.class);
            KeyValue virtualAccountKeyValue = KeyValueUtil.findById(product.pay_account, "virtual_account");
            KeyValue payModeKeyValue = KeyValueUtil.findById(product.pay_account, "mode");
            boolean virtualAccountSelectable = false;
            if (payModeKeyValue != null) {
                if (!"0".equalsIgnoreCase(payModeKeyValue.value)) {
                    intent.putExtra("virtual_account", virtualAccountKeyValue);
                    virtualAccountSelectable = true;
                }
            }
            virtualAccountSelectable &= virtualAccountKeyValue != null;
            intent.putExtra("select_position", getSelectedPayIndex(payModeView, virtualAccountSelectable));
            startActivityForResult(intent, 3007);
        });

        // Opens the card list for result 3010 with the recharge card chosen last time, starting at
        // index 0.
        payModeView.setChooseRechargeCard((v) -> {
            Intent intent = createIntentFor(UserBankCardsActivity.class);
            intent.putExtra("select_position", selectedRechargeCardPosition);
            startActivityForResult(intent, 3010);
        });

        showExpectedInterest(DecimalUtil.toWholeYuan(String.valueOf(getBuyAmount())));

        // payModeView observes discount changes from the coupon view, so the amount it calculates
        // reflects coupons and bonuses.
        bonusAndCouponView.setDiscountObserver(payModeView);
        bonusAndCouponView.bind(coupons, bonuses, buyButton,
                DecimalUtil.toWholeYuan(String.valueOf(getBuyAmount())), payModeView.getPayMode(), false);
        bonusAndCouponView.setOnCouponClickListener(this);

        // The default coupon is preselected only when at least one suitable coupon exists and a
        // default is given; otherwise selectedCoupon stays as inherited.
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0 &&
            coupons.default_coupon != null) {
            selectedCoupon = coupons.default_coupon;
            bonusAndCouponView.selectCoupon(selectedCoupon);
        }

        if (product.isHjsLiquidate() && product.product_list_items != null) {
            liquidateBriefIntro.setVisibility(View.VISIBLE);

            // Items are matched by id, ignoring case, to fixed rows: annual_rate to row 0,
            // duration to row 1 and remain_amount to row 2. Other ids are ignored, a repeated id
            // overwrites its row, and a row with no matching item keeps its layout text.
            for (KeyValue item : product.product_list_items) {
                if ("annual_rate".equalsIgnoreCase(item.id)) {
                    briefKey0.setText(item.key);
                    briefValue0.setText(item.value);
                    briefExtra0.setText(item.extra);
                }
                if ("duration".equalsIgnoreCase(item.id)) {
                    briefKey1.setText(item.key);
                    briefValue1.setText(item.value);
                    briefExtra1.setText(item.extra);
                }
                if ("remain_amount".equalsIgnoreCase(item.id)) {
                    briefKey2.setText(item.key);
                    briefValue2.setText(item.value);
                    briefExtra2.setText(item.extra);
                }
            }

        } else {
            liquidateBriefIntro.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the card chosen in the 3007 list, or the result of card entry in bank_card mode. For
     * the virtual account entry the recharge card is the success card at
     * selectedRechargeCardPosition, or null when the user has none.
     */
    private void applyPayCard(BankCard card) {
        User user = QxfApplication.getCurrentUser();
        showUpgradeTip(bankCardTipText, card);
        // this account id marks the virtual account entry
        if (-12665678L == card.user_bank_account_id) {
            payModeView.showVirtualAccount(product.pay_account,
                user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0 ? null : user.success_pay_bank_cards[selectedRechargeCardPosition],
                DecimalUtil.formatCents(getBuyAmount()));
        } else {
            payModeView.showBankCard(card);
        }
        // Re-reads the card from the view instead of keeping the argument, so payBankCard always
        // matches what payModeView shows.
        payBankCard = payModeView.getPayCard();
        updateBuyButton();
    }

    private void updateBuyButton() {
        // The non-short-circuit & evaluates all three checks. The button is enabled only if the
        // protocol is checked, the amount is above zero (an unreadable count gives 0) and a pay
        // card is selected.
        boolean buttonAvailable = protocolView.isChecked() & getBuyAmount() > 0 & payModeView.isPayCardSelected();
        setButtonEnabled(buttonAvailable, buyButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Resends the SMS code by repeating the pay call. The amount is passed as the raw
            // long, for example "150000", not formatted. The account id is 0 when no card is
            // selected.
            case R.id.bt_get_sms_code:
                String password = getPayPassword();
                payWithBankCard("", 0, payModeView.getPayMode(),
                    payModeView.getPayCard() == null ? 0 : payModeView.getPayCard().user_bank_account_id,
                    password, String.valueOf(getBuyAmount()));
                if (smsCodeDialog != null) {
                    smsCodeDialog.startCountDown();
                }
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;

            case R.id.btn_buy:
                // Does nothing when called. checkPayAmountDetailed receives it as the cancel
                // action.
                Callable cancelCallable = new Callable() {
                    @Override
                    public Object call() {
                        return null;
                    }
                };
                // Deferred route to the password dialog, handed to confirmCouponBeforePay so it
                // can open the dialog after its own confirmation.
                Callable showPasswordCallable = new Callable() {
                    @Override
                    public Object call() {
                        showTradePasswordDialog();
                        return null;
                    }
                };
                String amountText = DecimalUtil.formatCents(getBuyAmount());
                long couponAmount = 0;

                // 优惠券
                couponAmount = calcDiscountAmount(selectedCoupon, amountText, bonusAndCouponView.getBonus());
                // Up to here couponAmount holds the discount. This line turns it into the net
                // amount to pay: 100000 cents with a 5000 discount gives 95000.
                String methodPay = payModeView.getPayMode();
                couponAmount = getBuyAmount() - couponAmount;
                // -1 stands for no balance. A real balance is read only in virtual_account mode.
                long balance = -1;
                if (methodPay.equalsIgnoreCase("virtual_account")) {
                    balance = payModeView.getBalance();
                }

                Bank bank = payBankCard == null ? null : payBankCard.bank;
                // The password dialog opens only when the amount checks pass. When
                // confirmCouponBeforePay returns true, the return also skips the tracking event
                // below.
                if (checkPayAmountDetailed(amountText, couponAmount, bank, balance, payModeView.getAllowRecharge(), payModeView.calculatePayAmount(couponAmount), cancelCallable)) {
                    // interceptBuy may take over and run showPasswordCallable later. Otherwise the
                    // password dialog opens right away.
                    if (bonusAndCouponView.confirmCouponBeforePay(showPasswordCallable)) {
                        return;
                    }
                    showTradePasswordDialog();
                }
                TrackingUtil.onEvent(this, "Click", "按份购买海交所", TrackingUtil.productParams(product));
                break;

            // An unreadable count becomes 0 before stepping. changeUnitCount then rejects it if it
            // falls below the minimum.
            case R.id.hjs_buy_amount_minus:
                int unitCount1 = 0;
                try {
                    unitCount1 = Integer.valueOf(unitCountText.getText().toString().trim());
                } catch (NumberFormatException ignore) {

                }
                // The range is enforced in changeUnitCount, not here, so stepping below min or
                // above max only disables a button.
                unitCount1--;
                changeUnitCount(unitCount1);
                break;

            case R.id.hjs_buy_amount_plus:
                int unitCount2 = 0;
                try {
                    unitCount2 = Integer.valueOf(unitCountText.getText().toString().trim());
                } catch (NumberFormatException ignore) {

                }
                unitCount2++;
                changeUnitCount(unitCount2);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Builds a new dialog on each call and stores it in tradePasswordDialog, which
     * submitBuyRequest later reads for the encrypted password. In this class that field is
     * assigned only here.
     */
    private void showTradePasswordDialog() {
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_title);
        String amountText = DecimalUtil.formatCents(getBuyAmount());
        int color = Util.getColorSafe(this, R.color.g_red);
        SpanStringBuilder builder = new SpanStringBuilder();
        builder.append("购买" + product.name + "\n").appendColor(amountText, color).append("元");
        long discountBonusAndCoupon = calcDiscountAmount(selectedCoupon, amountText,
                bonusAndCouponView.getBonus());
        // The paid-amount detail is added only when there is a discount. For 100000 cents with a
        // 2000 discount it shows both 98000 and 2000 through formatCents.
        if (discountBonusAndCoupon > 0 && getBuyAmount() >= 0) {
            builder.append("(实付").appendColor(DecimalUtil.formatCents(getBuyAmount() - discountBonusAndCoupon), color).
                    append("元，优惠抵扣").appendColor(DecimalUtil.formatCents(discountBonusAndCoupon), color).append("元)");
        }

        tradePasswordDialog.setMessage(builder.getBuilder());
        if ("virtual_account".equalsIgnoreCase(payModeView.getPayMode())) {
            tradePasswordDialog.setBankHint(getString(R.string.virtual_account));
        } else {
            tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        }
        // Confirming sends the purchase and logs the dialog message text.
        tradePasswordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
            submitBuyRequest();
            TrackingUtil.onEvent(BuyHJSActivity.this, "Popup", "Popup", "确认", builder.getBuilder().toString(), null);
        });
        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", "Click", "支付");
    }

    /**
     * Builds and sends the purchase request. Bank id, phone, province, city and card number come
     * from trackingParams, which only the 3004 and 3005 results fill. Missing keys become 0 or "".
     */
    private void submitBuyRequest() {
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String bankCardNumber = trackingParams.containsKey("bank_card_number") ? trackingParams.get("bank_card_number") : "";
        String password = tradePasswordDialog.getEncryptedPassword();
        long payCardID = payModeView.getUserBankAccountID();

        Map<String, String> params = new HashMap<>();
        // The account id is sent only when positive, so a card without a real id adds no
        // user_bank_account_id entry.
        if (payCardID > 0) {
            params.put("user_bank_account_id", String.valueOf(payCardID));
        }
        params.put("balance_account_amount", String.valueOf(payModeView.getBalance()));
        params.put("bank_id", String.valueOf(bankId));
        params.put("reserve_phone", phone);
        params.put("province", province);
        params.put("city", city);
        params.put("order_deduct_id", String.valueOf(getBonusId()));
        params.put("pay_account", payModeView.getPayMode());
        // Sends the displayed count text, the same value getBuyAmount multiplies by unit_amount.
        params.put("unit_count", unitCountText.getText().toString().trim());

        sendPayRequest(DecimalUtil.formatCents(getBuyAmount()), bankCardNumber, password, product.name, false, params);
    }

    /**
     * Amount in cents as count × unit_amount through BigDecimal, then longValue: count "3" and
     * unit 50000 give 150000. An empty or non-numeric count throws NumberFormatException and
     * yields 0.
     */
    private long getBuyAmount() {
        String countText = unitCountText.getText().toString().trim();
        long buyAmount = 0;
        try {
            buyAmount = new BigDecimal(countText).multiply(new BigDecimal(product.hjs_info.unit_amount)).longValue();
        } catch (NumberFormatException ignore) {

        }
        return buyAmount;
    }

    /**
     * Values outside [min_unit_count, max_unit_count] only disable the button that would pass the
     * limit and leave the shown count as it was. With min 2 and count 2, minus gives 1 and
     * disables minus, and the text stays 2. A value in range re-enables both buttons.
     */
    private void changeUnitCount(int unitCount) {
        if (unitCount < product.hjs_info.min_unit_count) {
            amountMinusButton.setEnabled(false);
            amountMinusButton.setImageResource(R.drawable.icon_minus_unable);
            return;
        } else if (unitCount > product.hjs_info.max_unit_count) {
            amountPlusButton.setEnabled(false);
            amountPlusButton.setImageResource(R.drawable.icon_plus_unable);
            return;
        }
        TrackingUtil.onEvent(this, "Button", "Click", "购买保险份额: " + unitCount);
        amountMinusButton.setEnabled(true);
        amountPlusButton.setEnabled(true);
        amountMinusButton.setImageResource(R.drawable.icon_minus_enable);
        amountPlusButton.setImageResource(R.drawable.icon_plus_enable);
        // The text must be set before the calls below, because each one gets its amount from
        // getBuyAmount, which reads this text.
        unitCountText.setText(String.valueOf(unitCount));
        String content = getString(R.string.count_and_amount, Integer.valueOf(unitCountText.getText().toString()), DecimalUtil.formatCents(product.hjs_info.unit_amount * unitCount));
        amountSumText.setText(StringFormatUtil.applyColorTags(content, Util.getColorSafe(this, R.color.g_red)));
        showExpectedInterest(DecimalUtil.toWholeYuan(String.valueOf(getBuyAmount())));
        payModeView.setAmount(DecimalUtil.formatCents(getBuyAmount()));
        redrawInterestDisplay("");
        bonusAndCouponView.setProductCode(DecimalUtil.formatCents(getBuyAmount()));
    }

    /**
     * Results that are not RESULT_OK are ignored. Coupon results fall through to the later checks;
     * each request-code branch after it returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == requestCodeCoupon && (data.getExtras().containsKey("selected_coupon"))) {
            Coupon newCoupon = (Coupon) data.getExtras().get("selected_coupon");
            // The change test runs before selectedCoupon is replaced, so it compares the new
            // coupon with the old one.
            boolean isCouponChanged = BuyUtil.isCouponChanged(newCoupon, selectedCoupon);
            selectedCoupon = newCoupon;
            bonusAndCouponView.selectCoupon(newCoupon);
            if (isCouponChanged) {
                redrawInterestDisplay(DecimalUtil.formatCents(getBuyAmount()));
                showExpectedInterest(DecimalUtil.toWholeYuan(String.valueOf(getBuyAmount())));
            }
        }

        if (requestCode == 3007) {
            if (data != null && data.getExtras().containsKey("bank_card")) {
                BankCard selectedCard = (BankCard) data.getExtras().get("bank_card");

                // Switching to a different account clears the entered card details, so bank id,
                // phone or card number typed for the old card are not sent with the new one.
                if (payBankCard != null && selectedCard.user_bank_account_id != payBankCard.user_bank_account_id) {
                    trackingParams.clear();
                }

                applyPayCard(selectedCard);
                // The selected bank's protocol takes priority over the product's own protocol when
                // the bank has one.
                ProtocolEntity desc = product.protocol_entity;
                if (selectedCard != null && selectedCard.bank != null && selectedCard.bank.protocol_entity != null) {
                    desc = selectedCard.bank.protocol_entity;
                }
                bindProtocol(desc, protocolView);
                bonusAndCouponView.setPayType(payModeView.getPayMode());
            }
            return;
        }

        if (requestCode == 3010) {
            if (data != null && data.getExtras().containsKey("bank_card")) {
                BankCard selectedCard = (BankCard) data.getExtras().get("bank_card");
                payModeView.setRechargeCard(selectedCard);
                payBankCard = payModeView.getPayCard();
                showUpgradeTip(bankCardTipText, payBankCard);
                // Kept for applyPayCard's virtual-account display and for the next launch of the
                // recharge chooser.
                selectedRechargeCardPosition = data.getExtras().getInt("select_position");

                ProtocolEntity desc = product.protocol_entity;
                if (selectedCard != null && selectedCard.bank != null && selectedCard.bank.protocol_entity != null) {
                    desc = selectedCard.bank.protocol_entity;
                }

                bindProtocol(desc, protocolView);
                updateBuyButton();
            }
            return;
        }

        // Stores the entered bank, phone and card number in trackingParams and writes them into
        // payBankCard in place. It re-shows the card in the slot matching the pay mode, then
        // submits at once with the password from the current tradePasswordDialog.
        if (requestCode == 3004) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");

            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);

            // Changes the existing card object, so every holder of payBankCard sees the new bank
            // and card number.
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            if ("bank_card".equalsIgnoreCase(payModeView.getPayMode())) {
                applyPayCard(payBankCard);
            } else {
                payModeView.setRechargeCard(payBankCard);
            }

            submitBuyRequest();
            return;
        }

        // Same as 3004, plus province and city, which submitBuyRequest sends as well.
        if (requestCode == 3005) {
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
            if ("bank_card".equalsIgnoreCase(payModeView.getPayMode())) {
                applyPayCard(payBankCard);
            } else {
                payModeView.setRechargeCard(payBankCard);
            }

            submitBuyRequest();
            return;
        }
    }

    /**
     * Formats the expected interest line from the product's interest tip and calcInterestText of
     * the whole-yuan amount, with colour tags in red.
     */
    private void showExpectedInterest(String amountText) {
        if (!TextUtils.isEmpty(amountText)) {
            expectedInterestText.setText(StringFormatUtil.applyColorTags(getString(R.string.expected_interest,
                            product.interest_tip, calcInterestText(amountText, null)),
                    Util.getColorSafe(this, R.color.g_red)));
        } else {
            expectedInterestText.setText(StringFormatUtil.applyColorTags(getString(R.string.expected_interest,
                    product.interest_tip, calcInterestText(amountText, null)),
                    Util.getColorSafe(this, R.color.g_red)));
        }
    }
}
