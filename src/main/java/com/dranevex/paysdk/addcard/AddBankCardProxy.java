/*
 * Drives a form for binding a new bank card and paying with it. It collects card number, name, id
 * number, phone and an SMS code, validates them as the user types or leaves a field, and enables
 * the get-code and submit buttons only when their inputs pass. Pressing get-code starts a
 * once-per-second countdown and posts the card details for an SMS code, with the reply handled by
 * SmsCodeCallback. Submit reads smsResult: status "01" goes to firstPay.htm and FirstPayCallback,
 * and "02" goes to getCharactCode.htm and CharactCodeCallback, which starts an external payment
 * component. On returning from it, onResume queries the order state, and onActivityResult passes
 * the final result on and finishes.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.paysdk.PaySdk;
import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.bean.BankListBean.BankDataBean;
import com.dranevex.paysdk.bean.InputNewCardBean;
import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.bean.PayOrderData;
import com.dranevex.paysdk.bean.PayResult;
import com.dranevex.paysdk.config.BankConfig;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.http.RequestParams;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.NetworkUtils;
import com.dranevex.paysdk.protocol.RequestClient;
import com.dranevex.paysdk.util.BankCardValidator;
import com.dranevex.paysdk.util.DebugLog;
import com.dranevex.paysdk.util.DrawableFactory;
import com.dranevex.paysdk.util.IdValidator;
import com.dranevex.paysdk.util.StringMasker;
import com.dranevex.paysdk.ui.CardPayFormView;
import com.dranevex.paysdk.ui.OrderInfoView;
import com.dranevex.paysdk.ui.SharedToastUtil;

import java.util.Timer;

import org.json.JSONObject;

public final class AddBankCardProxy extends BasePage
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Turns each JSON body into the value of the "data" request parameter through buildRequest;
     * obtained in onCreate.
     */
    private RequestClient payApi;
    private ImageView bankIcon;
    private TextView bankNameView;
    /**
     * Created in onCreate only when an order_info extra is present. The text watchers and the
     * focus handler write into it as the user types, and both request builders read from it.
     */
    InputNewCardBean cardInfo;
    EditText cardNumberEdit;
    EditText nameEdit;
    EditText idNumberEdit;
    EditText phoneEdit;
    EditText smsCodeEdit;
    Button getCodeButton;
    Button submitButton;
    private CheckBox agreeCheckBox;
    private OrderInfoView agreementView;

    ImageButton clearCardButton;
    private ImageButton clearNameButton, clearIdButton, clearPhoneButton, clearSmsButton;

    private BankDataBean bankInfo;
    private OrderInfo orderInfo;
    /**
     * Read from the launching intent and sent with every request this page makes.
     */
    private String tradeToken;
    /**
     * Set by CharactCodeCallback on a "0000" reply and sent by the order-state query in onResume.
     */
    String exMerchId, outTxnId;
    private Timer timer;
    private CountdownTask countdownTask;
    /**
     * Seconds elapsed in the SMS-code countdown, advanced by CountdownHandler up to 60. While it
     * is 0, text changes may re-enable the get-code button; any other value keeps the button as
     * the countdown left it.
     */
    int countdown;
    CountdownHandler countdownHandler;
    /**
     * Reply to the SMS-code request. Its tradeStatus picks the submit path, and its tradeTime and
     * tradeId are sent as token and msgFlag.
     */
    PayOrderData smsResult;
    /**
     * Both callbacks are built once and reused for every submit press.
     */
    private final ResponseCallback firstPayCallback = new FirstPayCallback(this);
    private final ResponseCallback charactCodeCallback = new CharactCodeCallback(this);

    @Override
    public final void onCreate() {
        // The form view must be in place before any findViewById below, or the lookups would have
        // nothing to search.
        setContentView(new CardPayFormView(activity));

        bankIcon = (ImageView) findViewById(538251264);
        bankNameView = (TextView) findViewById(538251265);
        cardNumberEdit = (EditText) findViewById(538251266);
        nameEdit = (EditText) findViewById(538251267);
        idNumberEdit = (EditText) findViewById(538251268);
        phoneEdit = (EditText) findViewById(538251269);
        smsCodeEdit = (EditText) findViewById(538251270);
        getCodeButton = (Button) findViewById(538251286);
        submitButton = (Button) findViewById(538251285);
        agreeCheckBox = (CheckBox) findViewById(538251332);
        agreementView = (OrderInfoView) findViewById(538251344);

        clearCardButton = (ImageButton) findViewById(538251345);
        clearNameButton = (ImageButton) findViewById(538251346);
        clearIdButton = (ImageButton) findViewById(538251347);
        clearPhoneButton = (ImageButton) findViewById(538251348);
        clearSmsButton = (ImageButton) findViewById(538251349);

        // All clear buttons, both action buttons and three further views share onClick, which
        // dispatches on the view id.
        clearCardButton.setOnClickListener(this);
        clearNameButton.setOnClickListener(this);
        clearIdButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        clearSmsButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        findViewById(538251297).setOnClickListener(this);
        findViewById(538251329).setOnClickListener(this);
        findViewById(538251351).setOnClickListener(this);

        // The card field gets its own watcher, which regroups digits in fours. The other fields
        // share this class's afterTextChanged, which copies whichever field has focus.
        cardNumberEdit.addTextChangedListener(new CardNumberWatcher(this, cardNumberEdit));
        cardNumberEdit.setOnFocusChangeListener(this);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnFocusChangeListener(this);
        idNumberEdit.addTextChangedListener(this);
        idNumberEdit.setOnFocusChangeListener(this);
        phoneEdit.addTextChangedListener(this);
        phoneEdit.setOnFocusChangeListener(this);
        smsCodeEdit.addTextChangedListener(this);
        smsCodeEdit.setOnFocusChangeListener(this);
        agreeCheckBox.setOnCheckedChangeListener(this);

        // Both buttons start disabled; each text change and checkbox change re-evaluates them.
        submitButton.setEnabled(false);
        getCodeButton.setEnabled(false);

        payApi = RequestClient.getInstance(activity);
        Intent intent = activity.getIntent();
        bankInfo = intent.getParcelableExtra("bank_info");
        orderInfo = intent.getParcelableExtra("order_info");
        tradeToken = intent.getStringExtra("trade_token");

        // Without an order_info extra nothing below runs, leaving cardInfo null and the form
        // empty.
        final OrderInfo orderInfo = this.orderInfo;
        if (orderInfo != null) {
            agreementView.bindOrderInfo(orderInfo);

            if (bankInfo != null) {
                // The logo is shown only when a logo name exists and decodes to a bitmap; the bank
                // name is set either way.
                final String bankLogo = BankConfig.getBankLogo(bankInfo.bankId);
                if (!TextUtils.isEmpty(bankLogo)) {
                    Bitmap bitmap = DrawableFactory.loadBitmap(activity, bankLogo);
                    if (bitmap != null) {
                        bankIcon.setImageBitmap(bitmap);
                    }
                }
                bankNameView.setText(bankInfo.bankName);
            }

            cardInfo = new InputNewCardBean();
            // In payMode 1, details already on the order are shown locked and copied into cardInfo
            // by hand, because the focus-based watchers ignore text set on an unfocused field.
            // Get-code is enabled at once if the copied details already pass validation.
            if (PaySdk.payMode == 1) {
                if (!TextUtils.isEmpty(orderInfo.cardNo)) {
                    fillLockedField(cardNumberEdit, orderInfo.cardNo);
                    cardInfo.cardNo = orderInfo.cardNo;
                }
                if (!TextUtils.isEmpty(orderInfo.customerName)) {
                    fillLockedField(nameEdit, orderInfo.customerName);
                    cardInfo.customerName = orderInfo.customerName;
                }
                if (!TextUtils.isEmpty(orderInfo.identNo)) {
                    fillLockedField(idNumberEdit, orderInfo.identNo);
                    cardInfo.identNo = orderInfo.identNo;
                }
                if (!TextUtils.isEmpty(orderInfo.phoneNo)) {
                    fillLockedField(phoneEdit, orderInfo.phoneNo);
                    cardInfo.phoneNo = orderInfo.phoneNo;
                }
                getCodeButton.setEnabled(isCardInfoValid());
            }
        }
    }

    @Override
    public final void onResume() {
        // A non-empty pay result from the external component means the user is back from it. The
        // order state is then queried with the exMerchId and outTxnId that CharactCodeCallback
        // stored.
        if (!TextUtils.isEmpty(com.hxcr.chinapay.util.Utils.getPayResult())) {
            showLoading();
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("channelId", orderInfo.channelId);
                jsonBody.put("merchId", orderInfo.merchId);
                jsonBody.put("bizId", orderInfo.bizId);
                jsonBody.put("tradeToken", tradeToken);
                jsonBody.put("exMerchId", exMerchId);
                jsonBody.put("outTxnId", outTxnId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestParams params = new RequestParams();
            params.put("data", payApi.buildRequest(jsonBody));
            RequestClient.post("queryOrderState.htm", params, new OrderStateCallback(this));
        }
        // Re-initialises the external component's global state on every resume, after the
        // pay-result check.
        com.hxcr.chinapay.util.CPGlobaInfo.init();
    }

    @Override
    public final void onDestroy() {
        // Cancelling the timer and dropping queued handler messages keeps countdown ticks from
        // reaching views after the page is destroyed.
        stopCountdown();
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        DebugLog.logError("AddBankCardProxy_onActivityResult" + resultCode);
        // Only these two result codes are handled, and both always finish the activity. In
        // payMode 1 the result goes to the SDK's result handler with what set to the result code;
        // otherwise it becomes the activity result. A null intent yields the code alone.
        switch (resultCode) {
        case 30001:
        case 30002:
            if (data != null) {
                if (PaySdk.payMode == 1) {
                    PayResult payResult = data.getParcelableExtra("pay_result");
                    Message msg = Message.obtain();
                    msg.what = resultCode;
                    msg.obj = payResult;
                    PaySdk.getHandler().sendMessage(msg);
                } else {
                    setResultWithIntent(resultCode, data);
                }
            } else {
                setResultCode(resultCode);
            }
            finishActivity();
            break;
        default:
            break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Text containing '*' is not copied into cardInfo. Only the focused field is read, so a
     * programmatic setText on an unfocused field leaves cardInfo unchanged.
     */
    @Override
    public final void afterTextChanged(Editable s) {
        if (!s.toString().contains("*")) {
            if (nameEdit.isFocused()) {
                cardInfo.customerName = nameEdit.getText().toString();
                setClearButtonVisible(cardInfo.customerName, clearNameButton);
            }
            if (idNumberEdit.isFocused()) {
                cardInfo.identNo = idNumberEdit.getText().toString();
                setClearButtonVisible(cardInfo.identNo, clearIdButton);
            }
            if (phoneEdit.isFocused()) {
                cardInfo.phoneNo = phoneEdit.getText().toString();
                setClearButtonVisible(cardInfo.phoneNo, clearPhoneButton);
            }
            if (smsCodeEdit.isFocused()) {
                // Typing in the SMS field clears the error colour that FirstPayCallback sets for a
                // rejected code.
                smsCodeEdit.setTextColor(ColorRes.TEXT_NORMAL);
                cardInfo.smsCode = smsCodeEdit.getText().toString();
                setClearButtonVisible(cardInfo.smsCode, clearSmsButton);
            }
        }

        // Submit readiness is recomputed on every change, but get-code readiness only when no
        // countdown is running.
        if (countdown == 0) {
            getCodeButton.setEnabled(isCardInfoValid());
        }
        submitButton.setEnabled(isSubmitReady());
    }

    // checkType: 0 card number, 1 name, 2 id number, 3 phone, 4 sms code
    private void updateField(boolean hasFocus, ImageButton clearButton, EditText editor, final String content,
            final String displayName, final int checkType) {
        // Losing focus hides the clear button and checks the stored value. An empty value shows
        // StringMasker's type-0 message for the field name. An invalid value turns the text to the
        // error colour and shows the type-1 message. Names pass whenever they are non-empty, and
        // SMS codes only at exactly six characters. Gaining focus restores the normal colour and
        // shows the clear button only if there is text to clear.
        if (!hasFocus) {
            clearButton.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(content)) {
                boolean isValid = false;
                switch (checkType) {
                case 0:
                    isValid = BankCardValidator.isValidBankCard(content);
                    break;
                case 1:
                    isValid = true;
                    break;
                case 2:
                    isValid = IdValidator.isValidIdNumber(content);
                    break;
                case 3:
                    isValid = BankCardValidator.findMatch(content);
                    break;
                case 4:
                    isValid = content.length() == 6;
                    break;
                default:
                    break;
                }

                if (!isValid) {
                    editor.setTextColor(ColorRes.TEXT_ERROR);
                    Toast.makeText(activity, StringMasker.formatByType(displayName, 1),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, StringMasker.formatByType(displayName, 0),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!TextUtils.isEmpty(content)) {
                // The field is rewritten with cardInfo's copy. For the card field that copy has no
                // spaces, so setting it makes CardNumberWatcher regroup it.
                editor.setText(content);
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }
            editor.setTextColor(ColorRes.TEXT_NORMAL);
        }
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // The ids matched here are those of the five edit texts found in onCreate. Each is paired
        // with its clear button, its cardInfo value and its check type.
        switch (v.getId()) {
        case 538251266:
            updateField(hasFocus, clearCardButton, cardNumberEdit, cardInfo.cardNo, "银行卡号", 0);
            break;
        case 538251267:
            updateField(hasFocus, clearNameButton, nameEdit, cardInfo.customerName, "姓名", 1);
            break;
        case 538251268:
            updateField(hasFocus, clearIdButton, idNumberEdit, cardInfo.identNo, "身份证号", 2);
            break;
        case 538251269:
            updateField(hasFocus, clearPhoneButton, phoneEdit, cardInfo.phoneNo, "手机号", 3);
            break;
        case 538251270:
            updateField(hasFocus, clearSmsButton, smsCodeEdit, cardInfo.smsCode, "验证码", 4);
            break;
        default:
            break;
        }
    }

    /**
     * Requires every identity field to be non-empty and to pass its validator. The SMS code and
     * the agreement are not checked, so this alone gates the get-code button.
     */
    final boolean isCardInfoValid() {
        return cardInfo != null && !TextUtils.isEmpty(cardInfo.cardNo)
                && BankCardValidator.isValidBankCard(cardInfo.cardNo)
                && !TextUtils.isEmpty(cardInfo.customerName)
                && !TextUtils.isEmpty(cardInfo.identNo)
                && IdValidator.isValidIdNumber(cardInfo.identNo)
                && !TextUtils.isEmpty(cardInfo.phoneNo)
                && BankCardValidator.findMatch(cardInfo.phoneNo);
    }

    /**
     * Submit also needs the agreement checked and an SMS code of exactly six characters; for
     * example, "12345" keeps submit disabled.
     */
    final boolean isSubmitReady() {
        return isCardInfoValid() && agreeCheckBox.isChecked()
                && !TextUtils.isEmpty(cardInfo.smsCode)
                && cardInfo.smsCode.length() == 6;
    }

    /**
     * Setting countdown to 0 lets text changes re-enable get-code. Timer and task are nulled
     * because a cancelled java.util.Timer cannot schedule again, so the next get-code press builds
     * fresh ones.
     */
    final void stopCountdown() {
        countdown = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        submitButton.setEnabled(isSubmitReady());
    }

    /**
     * Hidden for empty text, shown otherwise; visibility is only set to visible when it is not
     * visible already.
     */
    static void setClearButtonVisible(String content, ImageButton clearButton) {
        if (TextUtils.isEmpty(content)) {
            clearButton.setVisibility(View.INVISIBLE);
        } else if (clearButton.getVisibility() != View.VISIBLE) {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case 538251297:
            finishActivity();
            break;

        case 538251286:
            // The countdown starts before the request is sent. The button is disabled, the task
            // runs immediately and then every 1000 ms, and the handler is created once and kept.
            // The body carries the order ids, the holder's details and the bank id, and
            // secondPayEnabled picks which of the two SMS endpoints receives it.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                showLoading();
                getCodeButton.setEnabled(false);
                countdown = 0;
                if (timer == null) {
                    timer = new Timer();
                }
                if (countdownTask == null) {
                    countdownTask = new CountdownTask(this);
                }
                if (countdownHandler == null) {
                    countdownHandler = new CountdownHandler(this);
                }
                timer.schedule(countdownTask, 0, 1000);
                InputNewCardBean bean = cardInfo;
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("channelId", orderInfo.channelId);
                    jsonObj.put("merchId", orderInfo.merchId);
                    jsonObj.put("bizId", orderInfo.bizId);
                    jsonObj.put("customerName", bean.customerName);
                    jsonObj.put("identNo", bean.identNo);
                    jsonObj.put("cardNo", bean.cardNo);
                    jsonObj.put("phoneNo", bean.phoneNo);
                    jsonObj.put("bankId", bankInfo.bankId);
                    jsonObj.put("tradeToken", tradeToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RequestParams params = new RequestParams();
                params.put("data", payApi.buildRequest(jsonObj));
                if (!PaySdk.secondPayEnabled) {
                    RequestClient.post("firstGetSmsAuthCode.htm", params,
                            new SmsCodeCallback(this, cardInfo));
                } else {
                    RequestClient.post("getAuthentSmsCode.htm", params,
                            new SmsCodeCallback(this, cardInfo));
                }
            } else {
                SharedToastUtil.showToast(activity, "网络或服务器错误,请稍后重试!");
            }
            break;

        case 538251285:
            // Nothing is sent until an SMS-code reply exists; without one only a toast is shown.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                if (smsResult != null) {
                    showLoading();
                    submitButton.setEnabled(false);
                    if ("01".equals(smsResult.tradeStatus)) {
                        // The SMS reply's tradeTime travels as token and its tradeId as msgFlag,
                        // on both submit paths.
                        String token = smsResult.tradeTime;
                        String msgFlag = smsResult.tradeId;
                        InputNewCardBean bean = cardInfo;
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("channelId", orderInfo.channelId);
                            jsonObj.put("merchId", orderInfo.merchId);
                            jsonObj.put("bizId", orderInfo.bizId);
                            jsonObj.put("customerName", bean.customerName);
                            jsonObj.put("identNo", bean.identNo);
                            jsonObj.put("cardNo", bean.cardNo);
                            jsonObj.put("phoneNo", bean.phoneNo);
                            jsonObj.put("smsCode", bean.smsCode);
                            jsonObj.put("token", token);
                            jsonObj.put("msgFlag", msgFlag);
                            jsonObj.put("bankId", bankInfo.bankId);
                            jsonObj.put("tradeToken", tradeToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RequestParams params = new RequestParams();
                        params.put("data", payApi.buildRequest(jsonObj));
                        // This path sends the full card details plus the code and the bank id.
                        RequestClient.post("firstPay.htm", params, firstPayCallback);
                    } else if ("02".equals(smsResult.tradeStatus)) {
                        String token = smsResult.tradeTime;
                        String msgFlag = smsResult.tradeId;
                        String smsCode = cardInfo.smsCode;
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("channelId", orderInfo.channelId);
                            jsonObj.put("merchId", orderInfo.merchId);
                            jsonObj.put("bizId", orderInfo.bizId);
                            jsonObj.put("smsCode", smsCode);
                            jsonObj.put("msgFlag", msgFlag);
                            jsonObj.put("token", token);
                            jsonObj.put("tradeToken", tradeToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RequestParams params = new RequestParams();
                        params.put("data", payApi.buildRequest(jsonObj));
                        // This path sends only the order ids, the code, and the token and msgFlag
                        // pair, with no card details.
                        RequestClient.post("getCharactCode.htm", params, charactCodeCallback);
                    }
                } else {
                    SharedToastUtil.showToast(activity, "请先获取验证码");
                }
            } else {
                SharedToastUtil.showToast(activity, "网络或服务器错误,请稍后重试!");
            }
            break;

        case 538251345:
            // Clearing through setText fires the field's watcher. If that field has focus, the
            // watcher empties the matching cardInfo value and hides the clear button.
            cardNumberEdit.setText("");
            break;
        case 538251346:
            nameEdit.setText("");
            break;
        case 538251347:
            idNumberEdit.setText("");
            break;
        case 538251348:
            phoneEdit.setText("");
            break;
        case 538251349:
            smsCodeEdit.setText("");
            break;

        case 538251351:
            // Opens the proxy host activity in web_view mode.
            Intent intent = new Intent(activity, EasePayActivity.class);
            intent.putExtra("activity_proxy", "web_view");
            startIntent(intent);
            break;

        case 538251329:
            // Toggles the agreement view between expanded and collapsed.
            if (agreementView != null) {
                agreementView.setExpanded(!agreementView.isExpanded());
            }
            break;

        default:
            break;
        }
    }

    /**
     * Making the field non-focusable also keeps the focus-based watchers from copying its text,
     * which is why onCreate copies each value into cardInfo itself.
     */
    static void fillLockedField(final EditText editText, final String content) {
        editText.setFocusable(false);
        editText.setTextColor(ColorRes.TEXT_LOCKED);
        editText.setText(content);
    }

    // Type 0 hides all card digits except the first six and the last four; 1-3 mask name, id number and phone.
    static String maskByType(int type, String value) {
        switch (type) {
        case 0: {
            char[] chars = value.toCharArray();
            int length = chars.length;
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < length; index++) {
                // For a 16-digit number, indices 6 to 11 become '*', so 6222021234567890 gives
                // 622202******7890. Values of ten characters or fewer come back unchanged.
                if (index > 5 && index < length - 4) {
                    builder.append("*");
                } else {
                    builder.append(chars[index]);
                }
            }
            value = builder.toString();
            break;
        }
        case 1:
            value = StringMasker.maskFirstChar(value);
            break;
        case 2:
            value = StringMasker.maskMiddle(value);
            break;
        case 3:
            value = StringMasker.maskPhone(value);
            break;
        default:
            break;
        }
        return value;
    }
}
