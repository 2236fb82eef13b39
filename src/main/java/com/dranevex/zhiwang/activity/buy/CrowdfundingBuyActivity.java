/*
 * Runs the purchase screen for a crowdfunding product plan: the user picks a unit count, a
 * delivery address and a pay card, agrees to the protocols, then submits an order through the
 * inherited sendPayRequest. onCreate reads the delivery address and the first-buy flag from the
 * intent. initViews then chooses the selected plan, fills in the plan details and wires the
 * listeners. Each input change feeds updateBuyButtonState, which enables buying only when all
 * conditions hold. Results from the card, bank and address screens return through
 * onActivityResult, which updates payBankCard and trackingParams, the shared state that
 * submitOrder later reads to build the request parameters.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.bean.AddressBean;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.CrowdFundPlanBean;
import com.dranevex.zhiwang.bean.DeliveryAddressInfoBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.RiskTestNavigationView;
import com.dranevex.zhiwang.util.BaseTextWatcher;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_crowdfunding_buy)
public class CrowdfundingBuyActivity extends BuyBaseActivity {

    @InjectView(R.id.rl_address_detail)
    RelativeLayout addressDetailLayout;
    @InjectView(R.id.rl_user_address_hint)
    RelativeLayout userAddressHintLayout;
    @InjectView(R.id.tv_name)
    TextView nameText;
    @InjectView(R.id.tv_phone)
    TextView phoneText;
    @InjectView(R.id.tv_email)
    TextView emailText;
    @InjectView(R.id.tv_address_detail)
    TextView addressDetailText;
    @InjectView(R.id.tv_sub_name)
    TextView subNameText;
    @InjectView(R.id.tv_initiator_hint)
    TextView initiatorHintText;
    @InjectView(R.id.tv_unit_price)
    TextView unitPriceText;
    @InjectView(R.id.tv_unit_price_hint)
    TextView unitPriceHintText;
    @InjectView(R.id.tv_deliver_fee_hint)
    TextView deliverFeeHintText;
    @InjectView(R.id.tv_deliver_fee)
    TextView deliverFeeText;
    @InjectView(R.id.bt_buy)
    Button buyButton;
    @InjectView(R.id.tv_unit_amount)
    TextView unitAmountText;
    @InjectView(R.id.protocol_view)
    ProtocolView protocolView;
    @InjectView(R.id.iv_minus)
    ImageView minusImage;
    @InjectView(R.id.et_unit_count)
    TextView unitCountText;
    @InjectView(R.id.iv_plus)
    ImageView plusImage;
    @InjectView(R.id.rl_card_info)
    RelativeLayout cardInfoLayout;
    @InjectView(R.id.tv_card_type)
    TextView cardTypeText;
    @InjectView(R.id.tv_bank_name)
    TextView bankNameText;
    @InjectView(R.id.tv_bankcard_tip)
    TextView bankcardTipText;
    @InjectView(R.id.tv_bank_limit_tip)
    TextView bankLimitTipText;
    @InjectView(R.id.ll_fill_bankcard)
    LinearLayout fillBankcardLayout;
    @InjectView(R.id.ll_bank_info)
    RelativeLayout bankInfoLayout;
    @InjectView(R.id.view_risk_test_nav)
    RiskTestNavigationView riskTestNavView;
    @InjectView(R.id.cet_card)
    ClearableEditText cardEditText;
    /**
     * Address data from the intent and from the 6001 address page; refreshAddress reads
     * default_deliver_address from it without a null check, so onCreate needs the extra to be
     * present.
     */
    DeliveryAddressInfoBean deliveryAddressInfo;
    /**
     * The plan whose is_selected flag is set, or an empty CrowdFundPlanBean when none is; its
     * min_count, max_count and unit_amount drive the counter and the total.
     */
    CrowdFundPlanBean crowdFundPlan;
    @InjectView(R.id.linear_disclaimer_container)
    private LinearLayout disclaimerContainer;
    /**
     * Kept as a field so the confirm callback tracks the same message text that the dialog showed.
     */
    SpanStringBuilder confirmMessageBuilder;
    @InjectView(R.id.tv_amount)
    TextView amountText;
    @InjectView(R.id.tv_initiator_name)
    TextView initiatorNameText;
    /**
     * Index of the card last chosen on the user cards screen; it is sent back to that screen so it
     * opens with that card selected.
     */
    private int selectedBankPosition = 0;
    /**
     * True when the intent marks a first purchase: the user types a new card number instead of
     * choosing a saved card, and no trade password is asked for.
     */
    private boolean isFirstBuy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deliveryAddressInfo = (DeliveryAddressInfoBean) getIntent().getSerializableExtra("deliver_address_info");
        isFirstBuy = getIntent().getBooleanExtra("is_first_buy", false);
        // All view setup happens here. It must run after the extras are read, because it uses
        // isFirstBuy and deliveryAddressInfo.
        initViews();

    }

    private void initViews() {
        // Clamps the count field to at least min_count and recomputes the amount. It is registered
        // before crowdFundPlan is set, and that works only because the field text is first set
        // after plan selection, when crowdFundPlan is already non-null.
        TextWatcher countWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is replaced with min_count; that setText fires this watcher again,
                // and there the new value passes the checks.
                if (TextUtils.isEmpty(s)) {
                    unitCountText.setText(String.valueOf(crowdFundPlan.min_count));
                }
                // Text that is not an int, such as empty or too long a number, lands in the catch
                // and is reset to min_count. Only the lower bound is enforced here; the plus
                // button keeps the count at or below max_count.
                try {
                    if (Integer.valueOf(s.toString()) < crowdFundPlan.min_count) {
                        unitCountText.setText(String.valueOf(crowdFundPlan.min_count));

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    unitCountText.setText(String.valueOf(crowdFundPlan.min_count));
                }
                // Runs on every change, including each reset, so the shown total follows the
                // field.
                updateAmountText();
            }

        };
        unitCountText.addTextChangedListener(countWatcher);

        Util.setupBankCardInput(cardEditText);

        // Typing a card number can change whether the first-buy rule check passes, so the button
        // state is re-evaluated.
        cardEditText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateBuyButtonState();
            }
        });
        refreshAddress();
        // 底部的声明
        showDisclaimer(disclaimerContainer, product);
        // A first buy shows the card-number entry and the risk-test progress view; otherwise the
        // saved-card row is shown instead.
        if (isFirstBuy) {
            cardInfoLayout.setVisibility(View.GONE);
            fillBankcardLayout.setVisibility(View.VISIBLE);
            riskTestNavView.setVisibility(View.VISIBLE);
            riskTestNavView.setCurrentProgress(false, 2);
        } else {
            cardInfoLayout.setVisibility(View.VISIBLE);
            fillBankcardLayout.setVisibility(View.GONE);
            riskTestNavView.setVisibility(View.GONE);
        }
        // If more than one plan has is_selected set, the last one in the array wins.
        if (product.crowd_fund_plans != null && product.crowd_fund_plans.length > 0) {
            for (CrowdFundPlanBean cfp : product.crowd_fund_plans) {
                if (cfp.is_selected) {
                    crowdFundPlan = cfp;
                }
            }
        }
        if (crowdFundPlan == null) { //default value
            crowdFundPlan = new CrowdFundPlanBean();
        }
        subNameText.setText(crowdFundPlan.name);
        // This first setText fires the count watcher, which fills in the amount texts.
        unitCountText.setText(String.valueOf(crowdFundPlan.min_count));

        // Detail entries are matched by id, ignoring case; key becomes the label and value the
        // shown text. Unknown ids are ignored, and an id that does not appear leaves its row's
        // text as the layout set it.
        if (crowdFundPlan.crowd_fund_detail != null && crowdFundPlan.crowd_fund_detail.length > 0) {
            for (KeyValue kv : crowdFundPlan.crowd_fund_detail) {
                if ("initiator".equalsIgnoreCase(kv.id)) {
                    initiatorHintText.setText(kv.key);
                    initiatorNameText.setText(kv.value);
                }
                if ("deliver_fare".equalsIgnoreCase(kv.id)) {
                    deliverFeeHintText.setText(kv.key);
                    deliverFeeText.setText(kv.value);
                }
                if ("unit_amount".equalsIgnoreCase(kv.id)) {
                    unitPriceHintText.setText(kv.key);
                    unitPriceText.setText(StringFormatUtil.applyColorTags(kv.value, Util.getColorSafe(CrowdfundingBuyActivity.this, R.color.g_red)));
                }
            }
        }
        //银行卡
        if (isFirstBuy) {
            // An empty card keeps payBankCard non-null so the buy button can enable; the bank
            // comes later through the 3001 result and trackingParams.
            payBankCard = new BankCard();
            selectPayCard(payBankCard);
        } else {
            // The first successful pay card is the default; with none, selectPayCard(null) shows
            // the add-bank prompt.
            User user = QxfApplication.getCurrentUser();
            if (user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0) {
                selectPayCard(null);
            } else {
                selectPayCard(QxfApplication.getCurrentUser().success_pay_bank_cards[0]);
            }
        }
        // Toggling the agreement box re-checks the button state.
        protocolView.setOnCheckedChangeListener((compoundButton, checked) -> updateBuyButtonState());
        // Binds the product's protocol; a card chosen later may replace it with its bank's
        // protocol.
        bindProtocol(product.protocol_entity, protocolView);
        // When min and max are equal the count cannot change, so both buttons are disabled and get
        // the unable icons.
        if (crowdFundPlan.max_count == crowdFundPlan.min_count) {
            plusImage.setEnabled(false);
            minusImage.setEnabled(false);
            plusImage.setImageResource(R.drawable.icon_plus_unable);
            minusImage.setImageResource(R.drawable.icon_minus_unable);
        } else {
            plusImage.setEnabled(true);
            minusImage.setEnabled(true);
            plusImage.setImageResource(R.drawable.icon_plus_enable);
            minusImage.setImageResource(R.drawable.icon_minus_enable);
        }


        // A name extra longer than five characters is cut to its first five plus three asterisks
        // for the hint; for example the seven characters ABCDEFG become ABCDE***.
        String name = getIntent().getStringExtra("name");
        if (!TextUtils.isEmpty(name)) {
            if (name.length() > 5) {
                name = name.substring(0, 5);
                name = name + "***";
            }
            cardEditText.setHint(getString(R.string.card_hint_with_name, name));
        }
        // Card-number input is tracked with the page title as a parameter.
        Map<String, String> trackParams = new HashMap<>();
        trackParams.put("page", getTitle().toString());
        ContextUtil.trackTextInput(this, cardEditText, "input", "卡号", trackParams);
        // First evaluation, after the card, address and protocol are in place.
        updateBuyButtonState();
        minusImage.setOnClickListener(this);
        plusImage.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        cardInfoLayout.setOnClickListener(this);
        bankInfoLayout.setOnClickListener(this);
        userAddressHintLayout.setOnClickListener(this);
        addressDetailLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the counters, bank rows, buy button, SMS resend and address rows;
        // any other id goes to the base class.
        switch (v.getId()) {
            case R.id.iv_minus:
                try {
                    // Decrements only while above min_count, so the count never drops below it;
                    // the setText triggers the watcher, which updates the amount.
                    int count = Integer.valueOf(unitCountText.getText().toString().trim());
                    if (count > crowdFundPlan.min_count)
                        unitCountText.setText(String.valueOf(count - 1));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    unitCountText.setText(String.valueOf(crowdFundPlan.min_count));
                }
                break;
            case R.id.iv_plus:
                try {
                    // Increments only while below max_count; with min 1 and max 3, pressing plus
                    // at 3 leaves 3.
                    int count = Integer.valueOf(unitCountText.getText().toString().trim());
                    if (count < crowdFundPlan.max_count)
                        unitCountText.setText(String.valueOf(count + 1));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    unitCountText.setText(String.valueOf(crowdFundPlan.min_count));
                }
                break;
            case R.id.ll_bank_info:
                // Opens the supported-bank list; the chosen bank returns under request code 3001.
                startActivityForResult(createIntentFor(SupportBankListActivity.class), 3001);
                break;
            case R.id.bt_buy:
                // A total over the card's single-payment limit stops here with a dialog. First
                // buys submit at once, since they use no trade password; other buys confirm
                // through the trade password dialog, whose confirm button calls submitOrder.
                if (checkBankLimit()) {
                    if (isFirstBuy) {
                        submitOrder();
                    } else {
                        showTradePasswordDialog();
                    }
                }
                // The click is tracked whether or not the limit check passed.
                TrackingUtil.onEvent(this, "Click", buyButton.getText().toString(), TrackingUtil.productParams(product));
                break;
            case R.id.bt_get_sms_code:
                if (isFirstBuy) {
                    // For a first buy, resend passes the typed card number with spaces removed and
                    // the bank id from the bank list, falling back to payBankCard.bank_id, plus an
                    // empty string.
                    payWithBankCard(cardEditText.getText().toString().replaceAll(" ", ""), trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : payBankCard.bank_id, "", DecimalUtil.toWholeYuan(calculateTotalAmount()));
                    if (smsCodeDialog != null) {
                        smsCodeDialog.dismiss();
                    }
                } else {
                    // For a saved card, an empty string, 0L and getPayPassword() take the places
                    // that the first-buy branch fills with the card number, bank id and an empty
                    // string.
                    payWithBankCard("", 0L, getPayPassword(), DecimalUtil.toWholeYuan(calculateTotalAmount()));
                    if (smsCodeDialog != null) {
                        smsCodeDialog.dismiss();
                    }
                }
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;
            case R.id.rl_address_detail:
            case R.id.rl_user_address_hint:
                // Nothing happens without address info, or when UrlUtil.handleUrl reports it
                // handled address_url; otherwise the page opens in WebActivity and its result
                // returns under 6001.
                if (deliveryAddressInfo == null || UrlUtil.handleUrl(this, deliveryAddressInfo.address_url)) {
                    break;
                }
                Intent addressIntent = new Intent(this, WebActivity.class);
                addressIntent.putExtra("url", deliveryAddressInfo.address_url);
                startActivityForResult(addressIntent, 6001);
                TrackingUtil.onEvent(this, "Click", "添加收货地址");
                break;
            case R.id.rl_card_info:
                Intent intent = createIntentFor(UserBankCardsActivity.class);
                // Passes the current selection to the card list; the result comes back under 3007.
                intent.putExtra("select_position", selectedBankPosition);
                startActivityForResult(intent, 3007);

                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 弹出交易密码框确认购买
     */
    private void showTradePasswordDialog() {
        // Stored in tradePasswordDialog because submitOrder later reads the encrypted password
        // from it.
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_title);
        int red = Util.getColorSafe(this, R.color.g_red);
        confirmMessageBuilder = new SpanStringBuilder();
        // The message shows the product name, the unit count and the total, the last two in red;
        // for example 3 units at unit_amount 1000 give 3000, which formatCents then formats.
        confirmMessageBuilder.append("购买" + product.name + "\n" +
                "共").appendColor(unitCountText.getText().toString().trim(), red)
                .append("份，总金额￥").appendColor(DecimalUtil.formatCents(Long.valueOf(calculateTotalAmount())), red).append("元");
        tradePasswordDialog.setMessage(confirmMessageBuilder.getBuilder());
        // payBankCard must be non-null here; the buy button is enabled only when it is.
        tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        // Confirming submits the order, then tracks the same confirm message.
        tradePasswordDialog.setBuyButton("确认", (dialog, which) -> {
            submitOrder();
            TrackingUtil.onEvent(CrowdfundingBuyActivity.this, "Popup", "Popup", "确认", confirmMessageBuilder.getBuilder().toString(), null);
        });
        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", "支付");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so data is read only for RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }

        // A saved card was chosen. It becomes the pay card and its list position is kept for next
        // time. Its bank's protocol, when present, replaces the product's.
        if (requestCode == 3007) {
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("bank_card")) {
                BankCard card = (BankCard) data.getExtras().get("bank_card");
                selectPayCard(card);
                this.selectedBankPosition = data.getExtras().getInt("select_position");
                ProtocolEntity entity = product.protocol_entity;
                if (card != null && card.bank != null && card.bank.protocol_entity != null) {
                    entity = card.bank.protocol_entity;
                }
                bindProtocol(entity, protocolView);
            }

            return;
        }
        if (requestCode == 3001) {
            // A bank from the supported list, for a first buy. It is stored on payBankCard and its
            // id in trackingParams, where updateBuyButtonState, submitOrder and the SMS resend
            // look for it.
            payBankCard.bank = (Bank) data.getSerializableExtra("bank");
            bankNameText.setText(data.getStringExtra("bank_name"));
            trackingParams.put("bank_id", String.valueOf(data.getLongExtra("bank_id", 0L)));
            // After 500 milliseconds the card field takes focus and the soft keyboard is
            // requested, if the input service is available.
            handler.postDelayed(() -> {
                cardEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(cardEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
            updateBuyButtonState();
        }
        // Records the returned bank, phone and card number, updates the card label and submits the
        // order at once.
        if (requestCode == 3004) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String bankCardNumber = data.getStringExtra("bank_card_number");
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", phone);
            trackingParams.put("bank_card_number", bankCardNumber);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bankCardNumber;
            cardTypeText.setText(String.format("%s%s", payBankCard.bank_name, payBankCard.formatMaskNumber()));
            submitOrder();
            return;
        }
        // Same as 3004, but also records province and city, which submitOrder sends.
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
            cardTypeText.setText(String.format("%s%s", payBankCard.bank_name, payBankCard.formatMaskNumber()));
            submitOrder();
        }
        // Address page result: replaces the default address with the returned fields, then redraws
        // the address block and the button state.
        if (requestCode == 6001) {
            if (deliveryAddressInfo == null) {
                deliveryAddressInfo = new DeliveryAddressInfoBean();
            }
            deliveryAddressInfo.default_deliver_address = new AddressBean();
            deliveryAddressInfo.default_deliver_address.name = data.getStringExtra("name");
            deliveryAddressInfo.default_deliver_address.phone = data.getStringExtra("mobile_phone");
            deliveryAddressInfo.default_deliver_address.address = data.getStringExtra("address");
            deliveryAddressInfo.default_deliver_address.email = data.getStringExtra("email");
            deliveryAddressInfo.address_url = data.getStringExtra("address_url");
            try {
                // The id arrives as a string; a missing or unparseable value is logged and the id
                // keeps whatever the new AddressBean holds.
                deliveryAddressInfo.default_deliver_address.deliver_address_id = Long.valueOf(data.getStringExtra("deliver_address_id"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            refreshAddress();
            updateBuyButtonState();
        }
    }

    private void submitOrder() {
        // Builds the order parameters from the shared trackingParams, using 0 or empty strings for
        // keys that no result has set.
        long bankId = 0;
        if (trackingParams.containsKey("bank_id")) {
            bankId = Long.parseLong(trackingParams.get("bank_id"));
        }
        String phone = "";
        if (trackingParams.containsKey("phone")) {
            phone = trackingParams.get("phone");
        }
        String province = "";
        if (trackingParams.containsKey("province")) {
            province = trackingParams.get("province");
        }
        String city = "";
        if (trackingParams.containsKey("city")) {
            city = trackingParams.get("city");
        }
        // First buys send the typed card number without spaces; saved-card buys send
        // bank_card_number only when a 3004 or 3005 result stored one.
        String maskNumber = "";
        if (isFirstBuy) {
            maskNumber = cardEditText.getText().toString().replaceAll(" ", "");
        } else if (trackingParams.containsKey("bank_card_number")) {
            maskNumber = trackingParams.get("bank_card_number");
        }

        // First buys have no trade password dialog, so a fixed "0" is sent; other buys read the
        // encrypted password from the dialog built in showTradePasswordDialog.
        String tradePassword = "0";
        if (!isFirstBuy) {
            tradePassword = tradePasswordDialog.getEncryptedPassword();
        }
        Map<String, String> params = new HashMap<>();
        // First buys have no saved account, so the account id is 0.
        params.put("user_bank_account_id", String.valueOf(isFirstBuy ? 0 : payBankCard.user_bank_account_id));
        params.put("bank_id", String.valueOf(bankId));
        params.put("reserve_phone", phone);
        params.put("province", province);
        params.put("city", city);
        params.put("unit_count", unitCountText.getText().toString().trim());
        params.put("crowd_fund_plan_id", String.valueOf(crowdFundPlan.crowd_fund_plan_id));
        // Requires a default address; the buy button stays disabled without one.
        params.put("deliver_address_id", String.valueOf(deliveryAddressInfo.default_deliver_address.deliver_address_id));


        // Sends the total, formatted by DecimalUtil.formatCents from the string that
        // calculateTotalAmount returns, with the card number, password, product name and the extra
        // parameters.
        sendPayRequest(DecimalUtil.formatCents(Long.valueOf(calculateTotalAmount())), maskNumber, tradePassword, product.name, true, params);
    }

    @Override
    protected boolean handleBankCardError(JSONObject responseObj, String errorMessage) {
        // The base handling always runs first. The result then comes from bankcardValidError,
        // which gets the error message on first buys and the card's mask number otherwise.
        super.handleBankCardError(responseObj, errorMessage);
        if (isFirstBuy) {
            return bankcardValidError.handleValidError(responseObj, errorMessage);
        }
        return bankcardValidError.handleValidError(responseObj, payBankCard.bank_card_mask_number);
    }

    /**
     * Shows either the add-address hint or the filled address. The address line joins address and
     * address_detail with no separator, and the email line is hidden when empty.
     */
    private void refreshAddress() {
        if (deliveryAddressInfo.default_deliver_address == null) {
            //没填收货地址
            userAddressHintLayout.setVisibility(View.VISIBLE);
            addressDetailLayout.setVisibility(View.GONE);
        } else {
            userAddressHintLayout.setVisibility(View.GONE);
            addressDetailLayout.setVisibility(View.VISIBLE);
            nameText.setText(deliveryAddressInfo.default_deliver_address.name);
            phoneText.setText(deliveryAddressInfo.default_deliver_address.phone);
            addressDetailText.setText(String.format("%s%s", deliveryAddressInfo.default_deliver_address.address, deliveryAddressInfo.default_deliver_address.address_detail));
            // Having an address is one of the buy conditions, so the button is re-evaluated here.
            updateBuyButtonState();

            if (TextUtils.isEmpty(deliveryAddressInfo.default_deliver_address.email)) {
                emailText.setVisibility(View.GONE);
            } else {
                emailText.setVisibility(View.VISIBLE);
                emailText.setText(deliveryAddressInfo.default_deliver_address.email);
            }
        }
    }

    /**
     * Sets the pay card, refreshes its tips and label, and re-checks the button. A null card shows
     * add_bank when the user has no successful pay cards and choose_bank otherwise.
     */
    private void selectPayCard(BankCard card) {
        payBankCard = card;
        updateBankTips();
        if (payBankCard == null) {
            User user = QxfApplication.getCurrentUser();
            if (user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0) {
                cardTypeText.setText(R.string.add_bank);
            } else {
                cardTypeText.setText(R.string.choose_bank);
            }
        } else {
            cardTypeText.setText(String.format("%s%s", payBankCard.bank_name, payBankCard.formatMaskNumber()));
        }
        updateBuyButtonState();
    }


    // 显示银行卡限额提示和升级提示
    private void updateBankTips() {
        // The limit tip is shown as plain text; the upgrade tip has its color tags applied in red.
        // Each is hidden when the card is null or the tip is empty.
        if (payBankCard != null && !TextUtils.isEmpty(payBankCard.tip)) {
            bankLimitTipText.setVisibility(View.VISIBLE);
            bankLimitTipText.setText(payBankCard.tip);
        } else {
            bankLimitTipText.setVisibility(View.GONE);
        }
        if (payBankCard != null && !TextUtils.isEmpty(payBankCard.upgrade_tip)) {
            bankcardTipText.setVisibility(View.VISIBLE);
            bankcardTipText.setText(StringFormatUtil.applyColorTags(payBankCard.upgrade_tip, Util.getColorSafe(CrowdfundingBuyActivity.this, R.color.g_red)));
        } else {
            bankcardTipText.setVisibility(View.GONE);
        }
    }

    /**
     * An empty count leaves the old texts. Any exception while computing or formatting is logged
     * and ends the update early.
     */
    private void updateAmountText() {
        String count = unitCountText.getText().toString().trim();
        if (TextUtils.isEmpty(count)) return;
        try {
            amountText.setText(String.format("￥ %s", DecimalUtil.formatCents(Long.valueOf(calculateTotalAmount()))));
            unitAmountText.setText(String.format(getString(R.string.crowdfunding_unit_count), count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies the count by unit_amount with BigDecimal and returns the product as a string,
     * which callers parse with Long.valueOf and treat as cents. Empty text, or a value BigDecimal
     * cannot parse, gives "0"; for example count 3 and unit_amount 1000 give "3000".
     */
    private String calculateTotalAmount() {
        String count = unitCountText.getText().toString().trim();
        if (TextUtils.isEmpty(count)) {
            return "0";
        }
        String totalCents = "0";
        try {
            BigDecimal bigDecimal = new BigDecimal(count);
            BigDecimal unitPrice = new BigDecimal(crowdFundPlan.unit_amount);
            bigDecimal = bigDecimal.multiply(unitPrice);
            totalCents = bigDecimal.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalCents;
    }

    private boolean checkBankLimit() {
        // Checks only when the card has a bank with a positive per-payment limit. For example, a
        // total of 600000 against a limit of 500000 shows the dialog and returns false, which
        // blocks the purchase.
        if (payBankCard.bank != null && payBankCard.bank.max_amount_per_pay > 0 && Long.valueOf(calculateTotalAmount()) > payBankCard.bank.max_amount_per_pay) {
            showBankLimitDialog(DecimalUtil.formatCents(Long.valueOf(calculateTotalAmount())));
            return false;
        }

        return true;
    }

    private void showBankLimitDialog(String amount) {
        // The limit is divided by 100 with integer division for display, so 500000 shows as 5000 元
        // and any remainder is dropped.
        String message = payBankCard.bank.bank_name + "单笔额度" + payBankCard.bank.max_amount_per_pay / 100 + "元，您的支付金额" + amount + "超过了上限。";
        showManagedDialog(DialogUtil.createAlertBuilder(this)
                .setMessage(message)
                .setPositiveButton("确认", null)
                .create());
    }

    private void updateBuyButtonState() {
        // Each condition is ANDed in: the protocol is checked, a default address exists and a pay
        // card is set. First buys also need a bank id from the bank list and card text that passes
        // the "string" rule.
        boolean isEnable = true;
        isEnable &= protocolView.isChecked();
        isEnable &= (deliveryAddressInfo != null && deliveryAddressInfo.default_deliver_address != null);
        isEnable &= (payBankCard != null);
        if (isFirstBuy) {
            isEnable &= (trackingParams.containsKey("bank_id") && RuleUtil.matchRule("string", cardEditText.getText().toString()));
        }
        setButtonEnabled(isEnable, buyButton);
    }

}
