/*
 * Insurance buy screen. The user picks a unit count within the product's minimum and maximum,
 * chooses a bank card, and ticks the protocol box when it is shown, then confirms with the trade
 * password. The total is the unit count read back from the count TextView times unit_amount in
 * cents. Pressing buy first checks the card's per-payment limit, then opens the password dialog.
 * Its confirm button calls submitPurchase, which collects the card, location and policy fields
 * into a map for sendPayRequest. Card choice comes back from UserBankCardsActivity as 3007;
 * results 3004 and 3005 fill cardParams and submit again at once.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

public class InsuranceBuyActivity extends BuyBaseActivity {

    /**
     * Index of the chosen card in UserBankCardsActivity's list. It is sent as select_position when
     * that list opens and updated from its result.
     */
    private int selectedCardPosition = 0;

    /**
     * Card details of a newly added card (results 3004 and 3005).
     */
    private final Map<String, String> cardParams = new HashMap<>();

    private TextView unitPriceText;
    private TextView unitCountText;
    private ImageButton minusButton;
    private ImageButton plusButton;
    private TextView amountSumText;
    private ProtocolView protocolView;
    private Button buyButton;
    private TextView cardTypeText;
    private RelativeLayout cardInfoLayout;
    private TextView bankLimitTipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before any layout is set, so the other methods can assume product.insurance_info
        // is present.
        if(product == null || product.insurance_info == null){
            finish();
            return;
        }

        setContentView(R.layout.activity_insurance_buy_layout);
        bindViews();
        populateViews();
    }

    private void bindViews(){
        unitPriceText = (TextView) this.findViewById(R.id.insurance_buy_unit_price);
        unitCountText = (TextView) this.findViewById(R.id.hjs_buy_unit_count);
        minusButton = (ImageButton) this.findViewById(R.id.hjs_buy_amount_minus);
        plusButton = (ImageButton) this.findViewById(R.id.hjs_buy_amount_plus);
        amountSumText = (TextView) this.findViewById(R.id.hjs_buy_amount_sum);
        buyButton = (Button) this.findViewById(R.id.btn_buy);
        protocolView = (ProtocolView) this.findViewById(R.id.protocol_view);
        cardInfoLayout = (RelativeLayout) this.findViewById(R.id.rl_card_info);
        cardTypeText = (TextView) this.findViewById(R.id.tv_card_type);
        bankLimitTipText = (TextView) this.findViewById(R.id.tv_bank_limit_tip);
    }

    private void populateViews(){
        // unit_amount is in cents and is divided by 100 for display. The count starts at the
        // product's minimum, and the first sum uses that same minimum.
        unitPriceText.setText(getString(R.string.insurance_buy_unit_count, product.insurance_info.unit_amount / 100));
        unitCountText.setText(String.valueOf(product.insurance_info.min_unit_count));
        amountSumText.setText(getString(R.string.insurance_buy_amount_sum,
                product.insurance_info.unit_amount * product.insurance_info.min_unit_count / 100));
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        cardInfoLayout.setOnClickListener(this);
        protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshBuyButton();
            }
        });
        // Without protocol content the box is checked and hidden, so it never blocks the buy
        // button.
        if(product.protocol_entity == null){
            //隐藏合作协议
            protocolView.setChecked(true);
            protocolView.setVisibility(View.GONE);
        } else {
            protocolView.setText(StringFormatUtil.setServiceProtocolLink(protocolView.getTextView(), product.protocol_entity.protocol_content, product.protocol_entity.h5, R.color.f_link, this));
            protocolView.setChecked(product.protocol_entity.is_selected);
        }
        User user = QxfApplication.getCurrentUser();
        // Defaults to the first saved card. With none, setSelectedCard(null) shows the add-bank
        // label and the buy button stays disabled.
        if (user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0) {
            setSelectedCard(null);
        } else {
            setSelectedCard(user.success_pay_bank_cards[0]);
        }
    }

    /**
     * The single place that changes payBankCard. Each call relabels the card row and recomputes
     * the limit tip and the buy button.
     */
    private void setSelectedCard(BankCard card) {
        payBankCard = card;
        // With no card chosen, the label distinguishes a user with no saved cards (add bank) from
        // one who has cards but none selected.
        if(payBankCard == null){
            User user = QxfApplication.getCurrentUser();
            if (user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0) {
                cardTypeText.setText(R.string.add_bank);
            } else {
                cardTypeText.setText(R.string.choose_bank);
            }
        } else {
            cardTypeText.setText(payBankCard.bank_name + payBankCard.formatMaskNumber());
        }
        refreshBankTip();
        refreshBuyButton();
    }

    private void refreshBuyButton(){
        // The button is enabled only when a card is chosen and the protocol is checked.
        ContextUtil.setButtonEnabled(this, buyButton, payBankCard != null & protocolView.isChecked());
    }

    /**
     * Shows at most one text. The card's tip is replaced by its coloured upgrade_tip when both are
     * set.
     */
    private void refreshBankTip() {
        if (payBankCard != null && !TextUtils.isEmpty(payBankCard.tip)) {
            bankLimitTipText.setVisibility(View.VISIBLE);
            bankLimitTipText.setText(payBankCard.tip);
        } else {
            bankLimitTipText.setVisibility(View.GONE);
        }
        if (payBankCard != null && !TextUtils.isEmpty(payBankCard.upgrade_tip)) {
            bankLimitTipText.setVisibility(View.VISIBLE);
            bankLimitTipText.setText(StringFormatUtil.applyColorTags(payBankCard.upgrade_tip, Util.getColorSafe(this, R.color.g_red)));
        } else if (payBankCard == null || TextUtils.isEmpty(payBankCard.tip)) {
            bankLimitTipText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int unitCount;
        switch (v.getId()) {
            case R.id.rl_card_info:
                Intent intent = createIntentFor(UserBankCardsActivity.class);
                intent.putExtra("select_position", selectedCardPosition);
                startActivityForResult(intent, 3007);
                //click card info
                TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
                break;
            case R.id.bt_get_sms_code:
                // The SMS resend reuses the password already held by tradePasswordDialog and the
                // current total, so it assumes that dialog exists.
                payWithBankCard("", 0L, tradePasswordDialog.getEncryptedPassword(), DecimalUtil.formatCents(getTotalAmount()));
                if (smsCodeDialog != null) {
                    smsCodeDialog.startCountDown();
                }
                //get sms captcha again
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;
            case R.id.hjs_buy_amount_minus:
                // An unreadable count is treated as 0 before the step; updateUnitCount then
                // rejects any out-of-range result.
                try {
                    unitCount = Integer.valueOf(unitCountText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    unitCount = 0;
                }
                unitCount--;
                updateUnitCount(unitCount);
                break;
            case R.id.hjs_buy_amount_plus:
                try {
                    unitCount = Integer.valueOf(unitCountText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    unitCount = 0;
                }
                unitCount++;
                updateUnitCount(unitCount);
                break;
            case R.id.btn_buy:
                // The limit check runs before the password is asked for, so an over-limit total
                // never reaches submitPurchase from this button.
                if (exceedsBankLimit()) {
                    showExceedLimitDialog();
                } else {
                    showPasswordDialog();
                }
                //购买保险按钮
                TrackingUtil.onEvent(this, "Button", "Click", "购买保险");
                break;
            default:
                super.onClick(v);
                break;

        }

    }


    private void showPasswordDialog() {
        // A new dialog is built on each press; submitPurchase later reads the encrypted password
        // from whichever dialog is current.
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_title);
        int redColor = Util.getColorSafe(this, R.color.g_red);
        final SpanStringBuilder builder = new SpanStringBuilder();
        // The message repeats the unit count and the formatted total in red, matching the figures
        // submitPurchase will send.
        builder.append("购买" + product.name + "\n共")
                .appendColor(unitCountText.getText().toString().trim(), redColor)
                .append("份，总金额￥")
                .appendColor(DecimalUtil.formatCents(Long.valueOf(getTotalAmount()).longValue()), redColor)
                .append("元");
        tradePasswordDialog.setMessage(builder.getBuilder());
        tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        tradePasswordDialog.setBuyButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitPurchase();
                TrackingUtil.onEvent(InsuranceBuyActivity.this, "Popup", "Popup", "确认", builder.getBuilder().toString(), null);
            }
        });
        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", "Click", "支付");
    }

    private void submitPurchase() {
        // Card fields come from cardParams only after a 3004 or 3005 result. Otherwise the bank id
        // is 0, phone and card number are empty, and the saved card's account id is used.
        long bankId = cardParams.containsKey("bank_id") ? Long.parseLong(cardParams.get("bank_id")) : 0;
        String phone = cardParams.containsKey("phone") ? cardParams.get("phone") : "";
        String bankCardNumber = cardParams.containsKey("bank_card_number") ? cardParams.get
                ("bank_card_number") : "";
        String tradePassword = tradePasswordDialog.getEncryptedPassword();
        long userBankAccountId = payBankCard.user_bank_account_id;
        // Province, city, secret code and email are read from shared preferences, not from
        // cardParams.
        String province = SharedPrefsUtil.getString("province");
        String city = SharedPrefsUtil.getString("city");
        String insuranceSecretCode = SharedPrefsUtil.getString("insurance_secret_code");
        String email = SharedPrefsUtil.getString("email");
        try {
            // The insurance order goes through the common order request; the card, policy-holder
            // and unit fields ride along in its parameter map.
            Map<String, String> params = new HashMap<>();
            // Zero ids and empty strings are left out of the map, while unit_count,
            // insurance_secret_code and email are always put.
            if (userBankAccountId != 0) params.put("user_bank_account_id", String.valueOf(userBankAccountId));
            if (bankId != 0) params.put("bank_id", String.valueOf(bankId));
            if (!TextUtils.isEmpty(phone)) params.put("reserve_phone", phone);
            if (!TextUtils.isEmpty(province)) params.put("province", province);
            if (!TextUtils.isEmpty(city)) params.put("city", city);
            // Integer.valueOf throws NumberFormatException on an unreadable count, and the catch
            // below then skips sendPayRequest entirely.
            params.put("unit_count", String.valueOf(Integer.valueOf(unitCountText.getText().toString().trim())));
            params.put("insurance_secret_code", insuranceSecretCode);
            params.put("email", email);
            sendPayRequest(DecimalUtil.formatCents(getTotalAmount()), bankCardNumber, tradePassword,
                    product.name, false, params);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    //判断是否超过银行单笔最高限额
    private boolean exceedsBankLimit() {
        // True only when the bank has a positive per-payment maximum and the total reaches it.
        // With a maximum of 500000 cents, a total of exactly 500000 already counts as over. A
        // missing bank, or a maximum of 0 or less, means no limit.
        return !(payBankCard.bank == null) && !(payBankCard.bank.max_amount_per_pay <= 0) && !(getTotalAmount() < payBankCard.bank.max_amount_per_pay);
    }

    private long getTotalAmount() {
        // Falls back to 0 when the count text does not parse. For example, 3 units at 10000 cents
        // give 30000.
        long totalAmount = 0;
        String unitCountStr = unitCountText.getText().toString().trim();
        try {
            totalAmount = Long.parseLong(unitCountStr) * product.insurance_info.unit_amount;
        } catch (NumberFormatException e) {
        }
        return totalAmount;
    }

    private void updateUnitCount(int unitCount) {
        // A count outside min..max only disables the button that produced it and leaves the text
        // alone, so the shown count stays in range. For example, with min 1, pressing minus at 1
        // tries 0 and disables minus; the next valid step re-enables both buttons.
        if (unitCount < product.insurance_info.min_unit_count) {
            minusButton.setEnabled(false);
        } else if (unitCount > product.insurance_info.max_unit_count) {
            plusButton.setEnabled(false);
        } else {
            TrackingUtil.onEvent(this, "Button", "Click", "购买保险份额: " + unitCount);
            minusButton.setEnabled(true);
            plusButton.setEnabled(true);
            unitCountText.setText(String.valueOf(unitCount));
            amountSumText.setText(getString(R.string.insurance_buy_amount_sum, product.insurance_info.unit_amount * unitCount / 100));
        }
    }

    private void showExceedLimitDialog() {
        TrackingUtil.onEvent(this, "Button", "Click", "保险购买额度超过银行卡每日限额");
        // Both amounts use integer division by 100 for display, so a total of 500000 cents shows
        // as 5000.
        String message = payBankCard.bank.bank_name + "单笔额度" + payBankCard.bank.max_amount_per_pay / 100
                + "元，您的支付金额" + getTotalAmount() / 100 + "超过了上限。";
        showManagedDialog(DialogUtil.createAlertBuilder(this)
                .setMessage(message)
                .setPositiveButton("确认", null)
                .create());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first; the branches below act only on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            if (requestCode == 3007) {
                // Only a result carrying bank_card changes the selection; the returned position is
                // kept for the next time the list opens.
                if (data != null && data.getExtras().containsKey("bank_card")) {
                    BankCard bankCard = (BankCard) data.getExtras().get("bank_card");
                    selectedCardPosition = data.getExtras().getInt("select_position");
                    setSelectedCard(bankCard);
                }
            } else if (requestCode == 3004) {
                // Expects data and payBankCard to be non-null. The new card's bank, phone and
                // number are stored for submitPurchase and copied onto payBankCard for the label,
                // and the purchase is submitted straight away.
                Bank bank = (Bank) data.getSerializableExtra("bank");
                String cellPhone = data.getStringExtra("phone");
                String bankCardNumber = data.getStringExtra("bank_card_number");
                cardParams.put("bank_id", String.valueOf(bank.bank_id));
                cardParams.put("phone", cellPhone);
                cardParams.put("bank_card_number", bankCardNumber);
                payBankCard.bank_name = bank.bank_name;
                payBankCard.bank_id = bank.bank_id;
                payBankCard.bank_card_mask_number = bankCardNumber;
                cardTypeText.setText(payBankCard.bank_name + payBankCard.formatMaskNumber());
                submitPurchase();
            } else if (requestCode == 3005) {
                // Same as 3004, plus province and city, which also go into cardParams.
                Bank bank = (Bank) data.getSerializableExtra("bank");
                String cellPhone = data.getStringExtra("phone");
                String bankCardNumber = data.getStringExtra("bank_card_number");
                String province = data.getStringExtra("province");
                String city = data.getStringExtra("city");
                cardParams.put("bank_id", String.valueOf(bank.bank_id));
                cardParams.put("phone", cellPhone);
                cardParams.put("bank_card_number", bankCardNumber);
                cardParams.put("province", province);
                cardParams.put("city", city);
                payBankCard.bank_name = bank.bank_name;
                payBankCard.bank_id = bank.bank_id;
                payBankCard.bank_card_mask_number = bankCardNumber;
                cardTypeText.setText(payBankCard.bank_name + payBankCard.formatMaskNumber());
                submitPurchase();
            }
        }
    }

}
