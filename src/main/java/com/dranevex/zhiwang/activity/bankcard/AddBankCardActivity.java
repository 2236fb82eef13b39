/*
 * Binds a new bank card for the current user and returns it as the activity result. Typing a card
 * number triggers a bank lookup through BuyUtil's watcher; a recognized bank is shown and its id
 * is stored under "bank_id" in params. The params map is shared with BankcardValidError, filled by
 * onActivityResult and read by submit, which prefers its values over the form. The add button is
 * enabled only when the Clickable callback from GroupClickableWatcher is true, the phone is valid,
 * a bank id is known and the bank is supported. On success the new card is put first in the user's
 * card list; on failure the response goes to the valid-error handler, then an alert, a toast or a
 * dialog.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.buy.BankcardValidError;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BankCardHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.BankUtil;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.MsgAlertHandle;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 添加银行卡界面。添加银行卡成功后返回已添加的在列表的第一个位置。
 */
@Layout(R.layout.activity_add_bank_card)
public class AddBankCardActivity extends BaseActivity implements View.OnClickListener, Clickable {
    @InjectView(R.id.cet_card)
    ClearableEditText cardEdit;
    @InjectView(R.id.ll_step)
    LinearLayout stepLayout;
    @InjectView(R.id.protocol_view)
    ProtocolView protocolView;//协议
    @InjectView(R.id.bt_add)
    @Column(name = "立即添加")
    Button addButton;

    @InjectView(R.id.rl_bank_info)
    View bankInfoView;//银行信息布局
    @InjectView(R.id.tv_service_phone)
    TextView servicePhoneView;//客服电话
    @InjectView(R.id.tv_bank_name)//银行信息布局-银行名
    TextView bankNameView;
    @InjectView(R.id.tv_card_master_name)//银行信息布局-名字
    TextView cardMasterNameView;

    /**
     * Set only from the 3004 and 3005 results, together with the bank name shown.
     */
    Bank selectedBank;
    /**
     * Parsed from "add_card" in a successful bind response; finishWithCard reads it and returns it
     * to the caller.
     */
    BankCard newCard;

    @InjectView(R.id.iv_phone_more_info)
    private ImageView phoneMoreInfo;
    @InjectView(R.id.et_phone)
    private EditText phoneEdit;
    private BankcardValidError validError;
    @InjectView(R.id.tv_bank_limit)
    private TextView bankLimitView;
    @InjectView(R.id.iv_master_more)
    ImageView masterMoreInfo;
    /**
     * Read from the "has_step_header" extra, default false; it controls the title and whether the
     * step strip is visible.
     */
    boolean hasStepHeader;
    /**
     * Last value passed to setClickable; it is one of the four conditions in updateSubmitState.
     */
    private boolean clickable = false;
    /**
     * Result of BankUtil.isCardTipShown for the last bank shown; it starts as true, before any
     * bank is known.
     */
    private boolean bankSupported = true;
    /**
     * Keys used here are bank_id, phone, bank_card_number, province and city; the same map is
     * given to BankcardValidError.
     */
    protected HashMap<String, String> params = new HashMap<String, String>();
    private long productId = 0;//产品id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validError = new BankcardValidError(this, params);
        hasStepHeader = getIntent().getBooleanExtra("has_step_header", false);
        if (hasStepHeader) {
            setTitle("完善账户信息");
        }
        if (hasStepHeader) {
            stepLayout.setVisibility(View.VISIBLE);
        } else {
            stepLayout.setVisibility(View.GONE);
        }
        // product is inherited; when it is null, the "product_id" extra is used, defaulting to 0.
        if (product == null) {
            productId = getIntent().getLongExtra("product_id", 0);
        } else {
            productId = product.product_id;
        }

        // 手机号初始值取登录用户的手机号
        phoneEdit.setText(QxfApplication.getCurrentUser().mobile_phone);

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Phone validity is one of the button conditions, so each edit re-evaluates it.
                updateSubmitState();
            }
        });
        // This view is not added to any layout here; its text follows the protocol checkbox,
        // non-empty when checked and empty when unchecked, so the group watcher sees an unchecked
        // agreement as an empty field.
        TextView verifyNumView = new TextView(this);
        verifyNumView.setText("123456");
        protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                verifyNumView.setText(isChecked ? "123456" : "");
            }
        });

        addButton.setOnClickListener(this);
        // Starts disabled before the watcher is attached.
        setClickable(false);
        // Watches the card number and the hidden verify view, paired in order with the names
        // "string" and "verify_num".
        GroupClickableWatcher.attach(this, new TextView[]{cardEdit, verifyNumView}, new String[]{"string", "verify_num"});
        Util.setServicePhone(this, servicePhoneView);

        final String protocolSuffix = getResources().getString(R.string.agree_buy);
        // The protocol link text is set only when the config arrives non-null.
        loadAboutUsConfig(aboutUsUrls -> {
            if (aboutUsUrls != null) {
                Util.setClickableText("《服务协议》", aboutUsUrls.order_protocol_url, protocolSuffix,
                        protocolView.getTextView(), AddBankCardActivity.this);
            }
        });

        Util.setupBankCardInput(cardEdit);
        // productId is captured here, so it has to be resolved above before this watcher is
        // created.
        cardEdit.addTextChangedListener(BuyUtil.createBankCardWatcher(productId, new ResponseListener(this, null) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                if (response == null) {
                    return;
                }
                // Only a non-null "bank" in the lookup response stores bank_id, updates the bank
                // display and re-checks the button.
                Bank bank = GsonUtil.fromJson(response.optString("bank"), Bank.class);
                if (bank != null) {
                    params.put("bank_id", String.valueOf(bank.bank_id));
                    showBank(bank);
                    updateSubmitState();
                }
            }
        }));

        bankInfoView.setOnClickListener(this);
        masterMoreInfo.setOnClickListener(this);
        phoneMoreInfo.setOnClickListener(this);
        cardMasterNameView.setText(QxfApplication.getCurrentUser().name);
    }

    @Override
    public void setClickable(boolean clickable) {
        // Storing the flag and re-evaluating at once keeps the button in step with the watcher's
        // callbacks.
        this.clickable = clickable;
        updateSubmitState();
    }

    /**
     * 初始化按钮状态
     */
    private void updateSubmitState() {
        // All four must hold; for example, a valid phone and a known bank still leave the button
        // disabled if showBank marked the bank unsupported.
        if (clickable
                && RuleUtil.isValidPhone(phoneEdit.getText().toString())
                && params.containsKey("bank_id")
                && bankSupported) {
            setButtonEnabled(true, addButton);
        } else {
            setButtonEnabled(false, addButton);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_bank_info:
                pickBank();//选择银行
                break;
            case R.id.bt_add:
                submit();
                break;
            case R.id.iv_master_more:
                DialogUtil.buildResDialog(this, R.string.card_master_explain_title, R.string.card_master_explain_description, R.string.bt_confirm, null);
                break;
            case R.id.iv_phone_more_info:
                //预留手机号说明提示框
                DialogUtil.createAlertBuilder(this).setTitle(R.string.reserved_phone_explain_title)
                        .setMessage(R.string.reserved_phone_explain_description)
                        .setPositiveButton(R.string.bt_confirm, null)
                        .create().show();
                break;
        }
    }

    /**
     * 选择银行
     */
    private void pickBank() {
        // The result comes back as request code 3001 in onActivityResult.
        startActivityForResult(createIntentFor(SupportBankListActivity.class), 3001);
    }

    private void submit() {
        long bankId = 0;
        // The bank id stays 0 when no bank has been stored.
        if (params.containsKey("bank_id")) {
            bankId = Long.parseLong(params.get("bank_id"));
        }
        // Values delivered through onActivityResult win over the form: phone falls back to the
        // edit text, and province and city fall back to empty strings.
        String phone = params.containsKey("phone") ? params.get("phone") : phoneEdit.getText().toString();
        String province = params.containsKey("province") ? params.get("province") : "";
        String city = params.containsKey("city") ? params.get("city") : "";
        addBankCard(bankId, phone, province, city);
    }

    /**
     * Create the bank card
     */
    private void addBankCard(long bankId, String phone, String province, String city) {
        ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        // Spaces from the formatted input are removed, for example "1234 5678" becomes "12345678".
        final String cardNumber = cardEdit.getText().toString().replaceAll(" ", "");
        BankCardHttper.bindBankCard(productId + "", cardNumber, bankId,
                phone, province, city, new BaseQxfResponseListener(this, dialog) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        int retCode = response.optInt("return_code", -1);
                        if (retCode == 0) {
                            // update user bank card value
                            String msg = response.optString("return_message");
                            // A missing or unparsable card list is treated as empty, so the array
                            // copy below still works.
                            BankCard[] cards = GsonUtil.fromJson(response.optString("success_pay_bank_cards", ""), BankCard[].class);
                            if (cards == null) {
                                cards = new BankCard[0];
                            }
                            newCard = GsonUtil.fromJson(response.optString("add_card", ""), BankCard.class);
                            // The new card goes first: with 2 existing cards the array has length
                            // 3, with the new card at index 0 and the old ones at 1 and 2.
                            BankCard[] newCards = new BankCard[cards.length + 1];
                            newCards[0] = newCard;
                            System.arraycopy(cards, 0, newCards, 1, cards.length);
                            User user = QxfApplication.getCurrentUser();
                            user.success_pay_bank_cards = newCards;
                            QxfApplication.setCurrentUser(user);
                            finishWithCard(msg);
                        } else {
                            // When the valid-error handler reports it has handled the response,
                            // nothing else is shown.
                            boolean hasConsume = validError.handleValidError(response, cardNumber);//是否有消耗
                            if (hasConsume) {
                                return;
                            }
                            String errorMsg = response.optString("return_message");
                            // An alert object takes precedence over the plain message; its "h5"
                            // action opens the given url only when it is non-empty.
                            if (!response.isNull("alert")) {
                                MsgAlert msgAlert = GsonUtil.fromJson(response.optString("alert"), MsgAlert.class);
                                MsgAlertHandle handle = new MsgAlertHandle(AddBankCardActivity.this, msgAlert, errorMsg);
                                handle.addCallback("h5", url -> {
                                    if (TextUtils.isEmpty(url)) {
                                        return;
                                    }
                                    ContextUtil.openUrl(AddBankCardActivity.this, url);
                                }).show();
                            } else {
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    // Code 31415 shows the message as a toast; other codes show it
                                    // in a dialog, and an empty message shows nothing.
                                    if (31415 == retCode) {
                                        showToast(errorMsg, Toast.LENGTH_SHORT);
                                    } else {
                                        showManagedDialog(DialogUtil.createAlertBuilder(AddBankCardActivity.this).setMessage(errorMsg)
                                                .setPositiveButton(R.string.bt_confirm, null)
                                                .create());
                                    }
                                }
                            }
                        }
                    }
                });
    }

    private void finishWithCard(String message) {
        showToast(message, Toast.LENGTH_SHORT);
        Intent intent = new Intent();
        // The returned card carries the full number without spaces in bank_card_mask_number,
        // overwriting the value parsed from the response.
        newCard.bank_card_mask_number = cardEdit.getText().toString().replaceAll(" ", "");
        intent.putExtra("bank_card", newCard);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results 3004 and 3005 both carry a bank, phone and card number, and 3005 adds province
        // and city; both store them in params and submit at once.
        if (requestCode == 3004) {
            if (resultCode == RESULT_OK) {
                selectedBank = (Bank) data.getSerializableExtra("bank");
                String phone = data.getStringExtra("phone");
                String cardNumber = data.getStringExtra("bank_card_number");
                params.put("bank_id", String.valueOf(selectedBank.bank_id));
                params.put("phone", phone);
                params.put("bank_card_number", cardNumber);
                cardEdit.setText(cardNumber);
                bankNameView.setText(selectedBank.bank_name);
                submit();
            }
        } else if (requestCode == 3005) {
            if (resultCode == RESULT_OK) {
                selectedBank = (Bank) data.getSerializableExtra("bank");
                String phone = data.getStringExtra("phone");
                String cardNumber = data.getStringExtra("bank_card_number");
                params.put("bank_id", String.valueOf(selectedBank.bank_id));
                params.put("phone", phone);
                params.put("bank_card_number", cardNumber);
                String province = data.getStringExtra("province");
                String city = data.getStringExtra("city");
                params.put("province", province);
                params.put("city", city);
                cardEdit.setText(cardNumber);
                bankNameView.setText(selectedBank.bank_name);
                submit();
            }
        } else if (requestCode == 3001 && resultCode == RESULT_OK) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            if (bank != null) {
                params.put("bank_id", String.valueOf(bank.bank_id));
                showBank(bank);
                updateSubmitState();
            }
        }
    }

    /**
     * 初始化银行信息布局
     */
    private void showBank(Bank bank) {
        bankNameView.setText(bank.bank_name);
        // The limit view is hidden first, so a bank without a tip does not keep the previous
        // bank's text visible.
        bankLimitView.setVisibility(View.GONE);
        // Computed for each bank shown; a false value keeps the add button disabled in
        // updateSubmitState.
        bankSupported = BankUtil.isCardTipShown(bank);
        if (bank.card_tip != null && !TextUtils.isEmpty(bank.card_tip.key)) {

            bankLimitView.setVisibility(View.VISIBLE);
            // The tip key is rendered with its color tags using the red color resource.
            bankLimitView.setText(StringFormatUtil.applyColorTags(bank.card_tip.key, Util.getColorSafe(this, R.color.g_red)));
        }
    }
}
