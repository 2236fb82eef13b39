/*
 * Lets the user confirm the bank card already linked to a portfolio asset, or add a new card, and
 * then switch the asset onto that card. The card-number watcher looks up the bank and feeds it to
 * bindBank. Tapping the SMS button registers a new card through submitNewCard and addCardToServer
 * before calling createFundAccount; for an existing card it calls createFundAccount directly,
 * which sends the code and starts a countdown. The confirm button calls confirmWithSmsCode, and on
 * success changeAssetCard returns the card as the activity result. Shared state in payBankCard,
 * trackingParams (bank_id, phone, province, city), bankSupported and smsCountingDown is read by
 * updateButtons, which enables both buttons.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.buy.BankcardValidError;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BranchBankInfo;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.OnPortfolioChangeCardEvent;
import com.dranevex.zhiwang.http.BankCardHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.BankUtil;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.MsgAlertHandle;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更换投资组合的银行卡
 */
@Layout(R.layout.activity_portfolio_bank_card_edit)
public class PortfolioBankCardEditActivity extends BuyBaseActivity implements View.OnClickListener {

    /**
     * Asset whose card is being changed; sent as asset_id by changeAssetCard, and 0 when the extra
     * is absent.
     */
    private long assetId;
    /**
     * Sent with the bank lookup, the card binding and every fund-account request; 0 when the extra
     * is absent.
     */
    private long productId = 0;
    /**
     * True when no card was passed in, which selects the add-card path in onCreate, updateButtons
     * and requestSmsCode.
     */
    private boolean addingCard;

    @InjectView(R.id.tv_service_phone)
    TextView servicePhoneText;
    @InjectView(R.id.bt_add)
    @Column(name = "立即添加")
    Button addButton;
    @InjectView(R.id.cet_card)
    ClearableEditText cardNumberEditText;
    @InjectView(R.id.et_phone)
    private EditText phoneEditText;
    @InjectView(R.id.tv_bank_limit)
    private TextView bankLimitText;
    @InjectView(R.id.img_bank_selectable)
    ImageView bankSelectableImage;
    @InjectView(R.id.protocol_view)
    ProtocolView protocolView;
    @InjectView(R.id.iv_phone_more_info)
    private ImageView phoneMoreInfoIcon;
    @InjectView(R.id.rl_choose_branch_bank)
    private RelativeLayout chooseBranchBankLayout;
    @InjectView(R.id.edit_sms_code)
    private EditText smsCodeEditText;
    @InjectView(R.id.tv_get_sms_code)
    private TextView getSmsCodeText;
    @InjectView(R.id.rl_bank_info)
    View bankInfoLayout;
    @InjectView(R.id.tv_bank_name)
    TextView bankNameText;
    @InjectView(R.id.iv_master_more)
    ImageView masterMoreIcon;
    @InjectView(R.id.tv_card_master_name)
    TextView cardMasterNameText;
    @InjectView(R.id.tv_selected_province)
    private TextView selectedProvinceText;


    /**
     * Gets first chance at a failed binding response in addCardToServer; the generic message
     * handling runs only when it returns false.
     */
    private BankcardValidError bankcardValidError;
    /**
     * Branch taken from a 3006 result, copied into a server-returned card that arrives without a
     * branch.
     */
    private BranchBankInfo branchBankInfo;

    /**
     * Recomputed by bindBank; starts true so nothing is blocked before a bank is known.
     */
    private boolean bankSupported = true;
    /**
     * Kept true while the timer runs so updateButtons leaves the SMS button disabled until
     * onFinish.
     */
    private boolean smsCountingDown;
    /**
     * Held only so onDestroy can cancel it.
     */
    private CountDownTimer smsCountDownTimer;

    /**
     * Passing a null card opens the screen in add mode, because onCreate derives addingCard from
     * the missing extra.
     */
    public static Intent newIntent(Context context, long productId, long assetId, BankCard card) {
        Intent intent = new Intent(context, PortfolioBankCardEditActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("bank_card", card);

        return intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any network call, since addCardToServer depends on it to handle
        // invalid-card responses.
        bankcardValidError = new BankcardValidError(this, trackingParams);
        Intent intent = getIntent();
        productId = intent.getLongExtra("product_id", 0);
        assetId = intent.getLongExtra("asset_id", 0);
        payBankCard = (BankCard) intent.getSerializableExtra("bank_card");
        // In edit mode payBankCard is non-null from here on, which the branch and account checks
        // rely on.
        addingCard = payBankCard == null;
        setTitle(addingCard ? R.string.add_bank : R.string.confirm_bank_card);

        cardMasterNameText.setText(QxfApplication.getCurrentUser().name);

        // 编辑已有银行卡
        if (!addingCard) {
            // Only the masked tail is known for an existing card, so the number is shown padded
            // and the field is locked.
            cardNumberEditText.setText(String.format("**** **** **** %s", payBankCard.bank_card_mask_number));
            cardNumberEditText.setEnabled(false);
            cardNumberEditText.setIconVisible(false);
            bindBank(payBankCard.bank);
            // Disabling the bank row stops a different bank from being chosen for an existing
            // card.
            bankInfoLayout.setEnabled(false);
        }

        bankSelectableImage.setVisibility(addingCard ? View.VISIBLE : View.GONE);
        addButton.setText(addingCard ? R.string.add : R.string.confirm_immediately);
        // A new card starts with the user's account phone and stays editable; an existing card
        // shows its reserved phone read-only.
        phoneEditText.setText(addingCard ? QxfApplication.getCurrentUser().mobile_phone : payBankCard.reserve_phone);
        phoneEditText.setEnabled(addingCard);
        phoneEditText.addTextChangedListener(new BankCardInfoInputTextWatcher());

        protocolView.setOnCheckedChangeListener((compoundButton, isChecked) -> updateButtons());

        String agreementTitle = getResources().getString(R.string.agree_buy);
        // The agreement link is added only when the config callback delivers non-null URLs.
        loadAboutUsConfig(urls -> {
            if (urls != null) {
                Util.setClickableText("《服务协议》", urls.order_protocol_url, agreementTitle, protocolView.getTextView(), PortfolioBankCardEditActivity.this);
            }
        });
        Util.setupBankCardInput(cardNumberEditText);
        cardNumberEditText.addTextChangedListener(new BankCardInfoInputTextWatcher());
        // Watches the typed number and asks the server which bank it belongs to for this product;
        // a null response or unparsable bank leaves the state unchanged.
        cardNumberEditText.addTextChangedListener(BuyUtil.createBankCardWatcher(productId, new ResponseListener(this, null) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                if (jsonObject == null) {
                    return;
                }

                Bank bank = GsonUtil.fromJson(jsonObject.optString("bank"), Bank.class);

                if (null != bank) {
                    // The enablement check and submitNewCard both read this bank_id, so it has to
                    // be stored before updateButtons runs.
                    trackingParams.put("bank_id", String.valueOf(bank.bank_id));
                    bindBank(bank);
                    updateButtons();
                }
            }
        }));
        smsCodeEditText.addTextChangedListener(new BankCardInfoInputTextWatcher());
        // Run once after all listeners are attached so both buttons start in the state that
        // matches the prefilled fields.
        updateButtons();
        bankInfoLayout.setOnClickListener(this);
        masterMoreIcon.setOnClickListener(this);
        phoneMoreInfoIcon.setOnClickListener(this);
        chooseBranchBankLayout.setOnClickListener(this);
        getSmsCodeText.setOnClickListener(this);
        addButton.setOnClickListener(this);
        Util.setServicePhone(this, servicePhoneText);
    }

    /**
     * 解锁开关
     */
    private void updateButtons() {
        // Builds one flag in two stages: the SMS button needs the card fields and a chosen branch,
        // and the confirm button also needs a valid SMS code and the checked protocol. For
        // example, an existing card with a branch and no running countdown enables the SMS button
        // while confirm stays off until a code is typed. In add mode the number must match the
        // rule, a bank_id must be recorded with bankSupported true, and the phone must be valid.
        boolean startAble = true;
        if (addingCard) {
            startAble &= RuleUtil.matchRule("string", cardNumberEditText.getText().toString())
                    & (trackingParams.containsKey("bank_id") && bankSupported)
                    & RuleUtil.isValidPhone(phoneEditText.getText().toString());
        }

        // 已选择开户支行
        startAble &= payBankCard != null && payBankCard.branch_bank != null;

        // 获取短信验证码
        getSmsCodeText.setEnabled(startAble && !smsCountingDown);

        // Checked after the SMS button state is set, so a code can be requested before one is
        // entered.
        startAble &= RuleUtil.isSmsCodeValid(smsCodeEditText.getText().toString());
        startAble &= protocolView.isChecked();
        setButtonEnabled(startAble, addButton);
    }

    @Override
    public void onClick(View v) {
        // Each tappable view registered in onCreate is routed here by id; unknown ids do nothing.
        switch (v.getId()) {
            case R.id.iv_master_more:
                DialogUtil.buildResDialog(this, R.string.card_master_explain_title, R.string.card_master_explain_description, R.string.bt_confirm, null);
                break;

            case R.id.bt_add:

                confirmWithSmsCode();
                break;

            case R.id.tv_get_sms_code:

                requestSmsCode();
                break;


            case R.id.rl_bank_info:
                // The chosen bank comes back under request code 3001 and is bound in
                // onActivityResult.
                startActivityForResult(createIntentFor(SupportBankListActivity.class), 3001);
                break;

            case R.id.iv_phone_more_info:
                DialogUtil.createAlertBuilder(this)
                        .setTitle(R.string.reserved_phone_explain_title)
                        .setMessage(R.string.reserved_phone_explain_description)
                        .setPositiveButton(R.string.bt_confirm, null).create().show();
                break;


            case R.id.rl_choose_branch_bank:
                openChooseBranchBank("");
                break;

            default:
                break;
        }

    }

    /**
     * A new card must be bound on the server first; addCardToServer moves on to createFundAccount
     * only when binding succeeds.
     */
    private void requestSmsCode() {
        if (addingCard) {
            submitNewCard();
        } else {
            createFundAccount();
        }
    }

    //倒计时
    private void startCountdown() {
        // Enables code entry and locks the SMS button for 60 seconds, ticking each second. The
        // label shows whole seconds by integer division, so 42,300 ms remaining reads "(42s)".
        // onFinish re-enables the button directly and clears smsCountingDown.
        smsCodeEditText.setEnabled(true);
        getSmsCodeText.setEnabled(false);
        smsCountingDown = true;
        smsCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String remain = getString(R.string.get_sms_code_again);
                remain = remain + " (" + millisUntilFinished / 1000 + "s)";
                getSmsCodeText.setText(remain);
            }

            @Override
            public void onFinish() {
                getSmsCodeText.setText(R.string.get_sms_code_again);
                getSmsCodeText.setEnabled(true);
                smsCountingDown = false;
            }
        }.start();
    }

    /**
     * 提交新银行卡信息
     */
    private void submitNewCard() {
        // Missing bank_id is sent as 0, and missing province or city as empty strings; 3005
        // results and branch selection fill them in.
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0L;

        addCardToServer(bankId,
                phoneEditText.getText().toString(),
                trackingParams.containsKey("province") ? trackingParams.get("province") : "",
                trackingParams.containsKey("city") ? trackingParams.get("city") : "");
    }

    /**
     * 添加银行卡
     */
    private void addCardToServer(long bankId, String phone, String province, String city) {
        // The dialog is handed to the response listener along with the request.
        ProgressDialog dialog = DialogUtil.showProgressDialog(this);

        // Spaces are stripped before sending, so "6222 0000 1111" is sent as "622200001111"; the
        // stripped number is also what handleValidError receives.
        String cardNumber = cardNumberEditText.getText().toString().replaceAll(" ", "");
        BankCardHttper.bindBankCard("" + productId, cardNumber, bankId, phone, province, city, new BaseQxfResponseListener(this, dialog) {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                super.onSuccessResponse(jsonObject);
                // A missing return_code reads as -1 and so falls into the error handling.
                int returnCode = jsonObject.optInt("return_code", -1);

                // 添加银行卡成功
                if (returnCode == 0 || returnCode == 420) {

                    // A missing or unparsable list becomes an empty array so the copy below still
                    // works.
                    BankCard[] bankCards = GsonUtil.fromJson(jsonObject.optString("success_pay_bank_cards", ""), BankCard[].class);
                    if (null == bankCards) {
                        bankCards = new BankCard[0];
                    }

                    payBankCard = GsonUtil.fromJson(jsonObject.optString("add_card", ""), BankCard.class);
                    // If the server's card has no branch, the branch chosen locally is kept.
                    // Without it, updateButtons would block the buttons, because it
                    // requires payBankCard.branch_bank.
                    if (payBankCard != null && null == payBankCard.branch_bank && branchBankInfo != null) {
                        payBankCard.branch_bank = branchBankInfo;
                    }

                    // The new card goes first, followed by the existing ones; with two cards
                    // already stored the result has three, the new one at index 0.
                    BankCard[] newBankCards = new BankCard[bankCards.length + 1];
                    newBankCards[0] = payBankCard;
                    System.arraycopy(bankCards, 0, newBankCards, 1, bankCards.length);
                    User user = QxfApplication.getCurrentUser();
                    user.success_pay_bank_cards = newBankCards;
                    QxfApplication.setCurrentUser(user);
                    // Binding success leads straight into the SMS request, so one tap both adds
                    // the card and sends the code.
                    createFundAccount();
                } else if (!bankcardValidError.handleValidError(jsonObject, cardNumber)) {
                    String returnMessage = jsonObject.optString("return_message");
                    // Without an alert object the message is shown as a toast for code 31415 and
                    // as a dialog otherwise; an empty message shows nothing.
                    if (jsonObject.isNull("alert")) {
                        if (!TextUtils.isEmpty(returnMessage)) {
                            if (31415 == returnCode) {
                                showToast(returnMessage, Toast.LENGTH_SHORT);
                            } else {
                                showManagedDialog(DialogUtil.createAlertBuilder(PortfolioBankCardEditActivity.this)
                                        .setMessage(returnMessage)
                                        .setPositiveButton(R.string.bt_confirm, null)
                                        .create());
                            }
                        }
                    } else {
                        // With an alert object, the alert is shown, and its h5 action opens the
                        // given URL unless the URL is empty.
                        MsgAlert msgAlert = GsonUtil.fromJson(jsonObject.optString("alert"), MsgAlert.class);
                        new MsgAlertHandle(PortfolioBankCardEditActivity.this, msgAlert, returnMessage)
                                .addCallback("h5", h5Url -> {
                                    if (TextUtils.isEmpty(h5Url)) {
                                        return;
                                    }

                                    ContextUtil.openUrl(PortfolioBankCardEditActivity.this, h5Url);
                                })
                                .show();
                    }

                }

            }
        });
    }

    /**
     * Requests the SMS code through the inherited fund-account call with amount "0" and action
     * context 1. A phone stored in trackingParams by a 3004 or 3005 result wins; otherwise the
     * trimmed field text is used. On return code 0 it stores the order data, updates the card and
     * starts the countdown.
     */
    private void createFundAccount() {

        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        String phone;
        if (trackingParams.containsKey("phone")) {
            phone = trackingParams.get("phone");
        } else {
            phone = "";
        }
        // 保证不为空字符串
        phone = TextUtils.isEmpty(phone) ? phoneEditText.getText().toString().trim() : phone;
        builder.phone(phone).productId(productId).actionContext(1).amount("0");

        requestFundAccountSms("0",
                builder,
                new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {

                    @Override
                    public void onSuccessResponse(JSONObject jsonObject) {
                        super.onSuccessResponse(jsonObject);
                        int returnCode = jsonObject.optInt("return_code", -1);
                        String message = jsonObject.optString("return_message");
                        if (returnCode == 0) {
                            if (!TextUtils.isEmpty(message)) {
                                TopSnackbarUtil.show(PortfolioBankCardEditActivity.this, message);
                            }

                            // Stored on the inherited fields from the server's response.
                            payAmount = jsonObject.optLong("pay_amount");
                            orderId = jsonObject.optLong("order_id");
                            payCode = jsonObject.optString("pay_code");

                            BankCard bankCard = GsonUtil.fromJson(jsonObject.optString("user_bank_account"), BankCard.class);
                            updateBankCard(bankCard);

                            startCountdown();

                        } else if (jsonObject.has("alert")) {
                            // Alert follow-ups use request code 7314, and an OK result for that
                            // code reruns this method from onActivityResult.
                            showAlertFromResponse(jsonObject, 7314, null);
                        } else if (returnCode != 1611) {
                            // The mask is passed only when longer than four characters, otherwise
                            // an empty string is sent.
                            handleBankCardError(jsonObject, payBankCard.bank_card_mask_number.length() > 4 ? payBankCard.bank_card_mask_number : "");
                        } else {
                            // Return code 1611 shows the message, and its confirm button opens
                            // branch selection again.
                            DialogUtil.buildMessageDialogRes(PortfolioBankCardEditActivity.this, message, R.string.bt_confirm, (dialog, which) ->
                                    openChooseBranchBank("")
                            );
                        }
                    }
                });
    }

    /**
     * Builds the same request as createFundAccount, with the same phone precedence, and submits it
     * together with the typed SMS code. Success moves on to changeAssetCard.
     */
    private void confirmWithSmsCode() {

        CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
        String phone;
        if (trackingParams.containsKey("phone")) {
            phone = trackingParams.get("phone");
        } else {
            phone = "";
        }
        // 保证不为空字符串
        phone = TextUtils.isEmpty(phone) ? phoneEditText.getText().toString().trim() : phone;
        builder.phone(phone).productId(productId).actionContext(1).amount("0");

        createFundAccount(smsCodeEditText.getText().toString(), builder, new OnCreateFundAccountCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                changeAssetCard();
            }

            @Override
            public void onFailure(Bundle bundle) {
                // The failure bundle carries the raw response text under "result"; if it doesn't
                // parse as JSON, the trace is printed and nothing is shown.
                String string = bundle.getString("result");
                JSONObject object = null;
                try {
                    object = new JSONObject(string);
                    TopSnackbarUtil.show(PortfolioBankCardEditActivity.this, object.optString("return_message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Moves the asset onto payBankCard by sending both ids to the card-change endpoint. On return
     * code 0 it posts OnPortfolioChangeCardEvent, finishes with the card as result and shows a
     * toast; otherwise it shows the server message.
     */
    private void changeAssetCard() {
        Map<String,String> params = new HashMap<>();
        params.put("asset_id",String.valueOf(assetId));
        params.put("user_bank_account_id",String.valueOf(payBankCard.user_bank_account_id));
        CommonHttper.requestWithParams(URLConfig.userBankCardsChangeUrl,params,new ResponseListener(this,DialogUtil.showProgressDialog(this)) {


            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                int returnCode = jsonObject.optInt("return_code",-1);
                if (returnCode == 0){
                    // 更新资产详情
                    OnPortfolioChangeCardEvent portfolioChangeCardEvent = new OnPortfolioChangeCardEvent();
                    EventBus.getDefault().post(portfolioChangeCardEvent);
                    finishWithCardResult();
                    showToastResource(R.string.change_card_success, Toast.LENGTH_SHORT);
                }else{
                    TopSnackbarUtil.show(PortfolioBankCardEditActivity.this, jsonObject.optString("return_message"));
                }
            }
        });
    }

    /**
     * Uses the same "bank_card" key that newIntent uses for its input.
     */
    private void finishWithCardResult() {
        Intent intent = new Intent();
        intent.putExtra("bank_card", payBankCard);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 3006: {
                // The returned card replaces payBankCard entirely. Its branch province and city
                // are stored for submitNewCard and shown combined.
                payBankCard = (BankCard) data.getSerializableExtra("bank_card");
                branchBankInfo = (BranchBankInfo) data.getSerializableExtra("branch_bank");
                trackingParams.put("province", payBankCard.branch_bank.province);
                trackingParams.put("city", payBankCard.branch_bank.city);
                selectedProvinceText.setText(String.format("%s%s", payBankCard.branch_bank.province, payBankCard.branch_bank.city));
                updateButtons();
            }
            break;

            // Stores the returned bank, phone and number and shows them, without going through
            // bindBank, so bankSupported and the limit text keep their previous values.
            case 3004: {
                Bank bank = (Bank) data.getSerializableExtra("bank");
                String phone = data.getStringExtra("phone");
                String bankCardNumber = data.getStringExtra("bank_card_number");
                trackingParams.put("bank_id", String.valueOf(bank.bank_id));
                trackingParams.put("phone", phone);
                trackingParams.put("bank_card_number", bankCardNumber);
                cardNumberEditText.setText(bankCardNumber);
                bankNameText.setText(bank.bank_name);
                phoneEditText.setText(phone);
                // The updated card details are resubmitted at once through submitNewCard.
                submitNewCard();
            }
            break;

            case 3005: {
                Bank bank = (Bank) data.getSerializableExtra("bank");
                String phone = data.getStringExtra("phone");
                String bankCardNumber = data.getStringExtra("bank_card_number");
                trackingParams.put("bank_id", String.valueOf(bank.bank_id));
                trackingParams.put("phone", phone);
                trackingParams.put("bank_card_number", bankCardNumber);
                // Unlike 3004, this result also carries a province and city, which submitNewCard
                // then sends.
                String province = data.getStringExtra("province");
                String city = data.getStringExtra("city");
                trackingParams.put("province", province);
                trackingParams.put("city", city);
                cardNumberEditText.setText(bankCardNumber);
                bankNameText.setText(bank.bank_name);
                phoneEditText.setText(phone);
                submitNewCard();
            }
            break;

            // A result without a bank leaves the state unchanged.
            case 3001: {
                Bank bank = (Bank) data.getSerializableExtra("bank");
                if (bank != null) {
                    trackingParams.put("bank_id", String.valueOf(bank.bank_id));
                    bindBank(bank);
                    updateButtons();
                }
            }
            break;

            case 7314: {
                // Retries the SMS request once the alert follow-up has returned OK.
                createFundAccount();
            }
            break;
        }

    }

    /**
     * In add mode this creates the card object that later steps fill in. It reveals the branch
     * chooser and records the bank id. bankSupported comes from BankUtil.isCardTipShown. The limit
     * text stays hidden unless the bank has a non-empty card_tip key, which is then shown with
     * color tags applied in red.
     */
    private void bindBank(Bank bank) {
        if (payBankCard == null) {
            payBankCard = new BankCard();
        }
        chooseBranchBankLayout.setVisibility(View.VISIBLE);
        payBankCard.bank_id = bank.bank_id;
        bankNameText.setText(bank.bank_name);
        bankLimitText.setVisibility(View.GONE);
        bankSupported = BankUtil.isCardTipShown(bank);
        if (bank.card_tip != null && !TextUtils.isEmpty(bank.card_tip.key)) {
            bankLimitText.setVisibility(View.VISIBLE);
            bankLimitText.setText(StringFormatUtil.applyColorTags(bank.card_tip.key, Util.getColorSafe(this, R.color.g_red)));
        }
    }

    @Override
    protected void onDestroy() {
        // CountDownTimer keeps ticking until cancelled, so it is stopped here before it can touch
        // this activity's views after destroy.
        if (smsCountDownTimer != null) {
            smsCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void confirmGiveUp() {
        // Leaving the screen asks for confirmation that the card change should be abandoned.
        showConfirmDialog("确定放弃换卡？");
    }

    /**
     * Attached to the phone, card number and SMS code fields; any finished edit re-runs
     * updateButtons.
     */
    private class BankCardInfoInputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateButtons();
        }
    }
}
