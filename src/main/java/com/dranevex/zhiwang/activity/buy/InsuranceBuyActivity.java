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

/**
 * Buys an insurance product in whole units. Amounts are integers in hundredths of the displayed
 * yuan.
 */
public class InsuranceBuyActivity extends BuyBaseActivity {

    /**
     * Sent to the card list so it can mark the current choice, and updated from its result.
     */
    private int selectedCardPosition = 0;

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

        // Returns before setContentView, so no views are bound on this path.
        if(currentProduct == null || currentProduct.insurance_info == null){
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
        // Integer division drops the fraction. For example, unit_amount 10050 shows 100.
        unitPriceText.setText(getString(R.string.insurance_buy_unit_count, currentProduct.insurance_info.unit_amount / 100));
        unitCountText.setText(String.valueOf(currentProduct.insurance_info.min_unit_count));
        amountSumText.setText(getString(R.string.insurance_buy_amount_sum,
                currentProduct.insurance_info.unit_amount * currentProduct.insurance_info.min_unit_count / 100));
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
        // With no protocol, the box is pre-checked and hidden, so the buy button depends only on
        // the card.
        if(currentProduct.protocol_entity == null){
            //隐藏合作协议
            protocolView.setChecked(true);
            protocolView.setVisibility(View.GONE);
        } else {
            protocolView.setText(StringFormatUtil.buildLinkText(protocolView.getTextView(), currentProduct.protocol_entity.protocol_content, currentProduct.protocol_entity.h5, R.color.f_link, this));
            protocolView.setChecked(currentProduct.protocol_entity.is_selected);
        }
        User user = QxfApplication.getCurrentUser();
        // Preselects the first saved card. With none, the card row prompts to add one.
        if (user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0) {
            setSelectedCard(null);
        } else {
            setSelectedCard(user.success_pay_bank_cards[0]);
        }
    }

    private void setSelectedCard(BankCard card) {
        selectedCard = card;
        if(selectedCard == null){
            User user = QxfApplication.getCurrentUser();
            // A null card with saved cards available shows the choose prompt rather than the add
            // prompt.
            if (user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0) {
                cardTypeText.setText(R.string.add_bank);
            } else {
                cardTypeText.setText(R.string.choose_bank);
            }
        } else {
            cardTypeText.setText(selectedCard.bank_name + selectedCard.formatMaskNumber());
        }
        refreshBankTip();
        refreshBuyButton();
    }

    private void refreshBuyButton(){
        // The buy button is enabled only with a selected card and a checked protocol.
        ContextUtil.setButtonEnabled(this, buyButton, selectedCard != null & protocolView.isChecked());
    }

    private void refreshBankTip() {
        if (selectedCard != null && !TextUtils.isEmpty(selectedCard.tip)) {
            bankLimitTipText.setVisibility(View.VISIBLE);
            bankLimitTipText.setText(selectedCard.tip);
        } else {
            bankLimitTipText.setVisibility(View.GONE);
        }
        // When both are set, upgrade_tip in red replaces the plain tip.
        if (selectedCard != null && !TextUtils.isEmpty(selectedCard.upgrade_tip)) {
            bankLimitTipText.setVisibility(View.VISIBLE);
            bankLimitTipText.setText(StringFormatUtil.applyColorTags(selectedCard.upgrade_tip, Util.getColorSafe(this, R.color.g_red)));
        } else {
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
                sendSmsCode("", 0L, getPhoneNumber(), String.valueOf(getTotalAmount()));
                if (smsCodeTimer != null) {
                    smsCodeTimer.start();
                }
                //get sms captcha again
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;
            case R.id.hjs_buy_amount_minus:
                try {
                    // Unparsable text counts as 0 before the step. updateUnitCount then rejects
                    // anything below the minimum.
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
        passwordDialog = new InputTradePasswordDialog(this);
        passwordDialog.setTitle(R.string.input_trade_password_title);
        int redColor = Util.getColorSafe(this, R.color.g_red);
        SpanStringBuilder builder = new SpanStringBuilder();
        builder.append("购买" + currentProduct.name + "\n共")
                .append(unitCountText.getText().toString().trim(), redColor)
                .append("份，总金额￥")
                .append(DecimalUtil.formatCents(Long.valueOf(getTotalAmount()).longValue()), redColor)
                .append("元");
        passwordDialog.setContent(builder.getBuilder());
        passwordDialog.setBankCard(selectedCard.bank_name + selectedCard.formatMaskNumber());
        passwordDialog.setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitPurchase();
                TrackingUtil.onEvent(InsuranceBuyActivity.this, "Popup", "Popup", "确认", builder.getBuilder().toString(), null);
            }
        });
        passwordDialog.show();
        TrackingUtil.onEvent(this, "Click", "Click", "支付");
    }

    private void submitPurchase() {
        // These keys are filled only by the new-card results 3004 and 3005. Absent keys send 0 or
        // "".
        long bankId = cardParams.containsKey("bank_id") ? Long.parseLong(cardParams.get("bank_id")) : 0;
        String phone = cardParams.containsKey("phone") ? cardParams.get("phone") : "";
        String bankCardNumber = cardParams.containsKey("bank_card_number") ? cardParams.get
                ("bank_card_number") : "";
        String tradePassword = passwordDialog.getPassword();
        long userBankAccountId = selectedCard.user_bank_account_id;
        // Province and city come from shared prefs here, not from the values put into cardParams
        // by result 3005.
        String province = SharedPrefsUtil.getString("province");
        String city = SharedPrefsUtil.getString("city");
        String insuranceSecretCode = SharedPrefsUtil.getString("insurance_secret_code");
        String email = SharedPrefsUtil.getString("email");
        // If the unit count text isn't an integer, the exception is printed and no purchase is
        // sent.
        try {
            buyInsurance(DecimalUtil.formatCents(getTotalAmount()),
                    bankCardNumber,
                    tradePassword,
                    userBankAccountId,
                    bankId,
                    phone,
                    province,
                    city,
                    currentProduct.name,
                    Integer.valueOf(unitCountText.getText().toString().trim()),
                    insuranceSecretCode,
                    email
            );
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    //判断是否超过银行单笔最高限额
    private boolean exceedsBankLimit() {
        // Exceeds only when a bank is known, its limit is positive and the total is at least that
        // limit. For example, limit 500000 and total 500000 exceeds.
        return !(selectedCard.bank == null) && !(selectedCard.bank.max_amount_per_pay <= 0) && !(getTotalAmount() < selectedCard.bank.max_amount_per_pay);
    }

    private long getTotalAmount() {
        long totalAmount = 0;
        String unitCountStr = unitCountText.getText().toString().trim();
        try {
            // Count times unit price, e.g. 3 × 10000 = 30000. Unparsable text gives 0.
            totalAmount = Long.parseLong(unitCountStr) * currentProduct.insurance_info.unit_amount;
        } catch (NumberFormatException e) {
        }
        return totalAmount;
    }

    private void updateUnitCount(int unitCount) {
        // An out-of-range step disables that side's button and leaves the shown count and sum
        // unchanged. The count therefore stays within min..max. Both buttons are re-enabled only
        // on an in-range value.
        if (unitCount < currentProduct.insurance_info.min_unit_count) {
            minusButton.setEnabled(false);
        } else if (unitCount > currentProduct.insurance_info.max_unit_count) {
            plusButton.setEnabled(false);
        } else {
            TrackingUtil.onEvent(this, "Button", "Click", "购买保险份额: " + unitCount);
            minusButton.setEnabled(true);
            plusButton.setEnabled(true);
            unitCountText.setText(String.valueOf(unitCount));
            amountSumText.setText(getString(R.string.insurance_buy_amount_sum, currentProduct.insurance_info.unit_amount * unitCount / 100));
        }
    }

    private void showExceedLimitDialog() {
        TrackingUtil.onEvent(this, "Button", "Click", "保险购买额度超过银行卡每日限额");
        // Both amounts are shown with integer division by 100, so fractions are dropped.
        String message = selectedCard.bank.bank_name + "单笔额度" + selectedCard.bank.max_amount_per_pay / 100
                + "元，您的支付金额" + getTotalAmount() / 100 + "超过了上限。";
        showManagedDialog(DialogUtil.createAlertBuilder(this)
                .setMessage(message)
                .setPositiveButton("确认", null)
                .create());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super sees every result first, whatever the code.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            // The card list returns the chosen card and its position. Without a bank_card extra
            // the selection is kept.
            if (requestCode == 3007) {
                if (data != null && data.getExtras().containsKey("bank_card")) {
                    BankCard bankCard = (BankCard) data.getExtras().get("bank_card");
                    selectedCardPosition = data.getExtras().getInt("select_position");
                    setSelectedCard(bankCard);
                }
            } else if (requestCode == 3004) {
                Bank bank = (Bank) data.getSerializableExtra("bank");
                String cellPhone = data.getStringExtra("phone");
                String bankCardNumber = data.getStringExtra("bank_card_number");
                cardParams.put("bank_id", String.valueOf(bank.bank_id));
                cardParams.put("phone", cellPhone);
                cardParams.put("bank_card_number", bankCardNumber);
                selectedCard.bank_name = bank.bank_name;
                selectedCard.bank_id = bank.bank_id;
                selectedCard.bank_card_mask_number = bankCardNumber;
                cardTypeText.setText(selectedCard.bank_name + selectedCard.formatMaskNumber());
                submitPurchase();
            } else if (requestCode == 3005) {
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
                selectedCard.bank_name = bank.bank_name;
                selectedCard.bank_id = bank.bank_id;
                selectedCard.bank_card_mask_number = bankCardNumber;
                cardTypeText.setText(selectedCard.bank_name + selectedCard.formatMaskNumber());
                submitPurchase();
            }
        }
    }

}
