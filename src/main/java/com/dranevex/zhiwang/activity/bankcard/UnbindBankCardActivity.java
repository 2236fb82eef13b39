/*
 * Shows a bank card passed in the launching intent and lets the user unbind it after entering a
 * name, an identity number and a phone number. The three text watchers call updateUnbindButton on
 * every edit, so the button is enabled only while the inputs pass its checks. A click runs a
 * two-step exchange: checkUnbind sends the form to the check URL, and only a zero return code,
 * after an optional confirm dialog, leads to requestUnbind. requestUnbind sends the same
 * parameters to the confirm URL and, on success, opens the success page and finishes with
 * RESULT_OK.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_unbind_bank_card)
public class UnbindBankCardActivity extends BaseActivity {

    @InjectView(R.id.name)
    EditText nameEdit;

    @InjectView(R.id.bank_card)
    TextView bankCardText;

    @InjectView(R.id.identity)
    EditText identityEdit;

    @InjectView(R.id.phone)
    EditText phoneEdit;

    @InjectView(R.id.tips)
    TextView tipsText;

    @InjectView(R.id.unbind_btn)
    Button unbindButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        // The card comes from the "bank_card" extra; without it the method returns before any
        // listener is attached, so the button can never be clicked and the later methods that
        // re-read this extra never run.
        BankCard bankCard = (BankCard) getIntent().getSerializableExtra("bank_card");
        if (bankCard == null) {
            return;
        }

        bankCardText.setText(bankCard.bank_name + bankCard.formatMaskNumber());
        // The button stays disabled until updateUnbindButton finds all three fields acceptable.
        unbindButton.setEnabled(false);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUnbind();
            }
        });
        bindInputWatchers();
        showBoldTips();
    }


    /**
     * Each watcher reacts in onTextChanged, which fires on every edit, so the button state follows
     * each keystroke in any of the three fields.
     */
    private void bindInputWatchers() {

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUnbindButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        identityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUnbindButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUnbindButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Bolds the heading and the numbered markers inside the tip text so they stand out from the
     * body of each tip.
     */
    private void showBoldTips() {
        String title = getString(R.string.tip_unbind_bank_card);
        String keyWords[] = {"小提示:", "1.", "2.", "3.", "4."};
        SpannableString spannableStringBuilder = new SpannableString(title);

        // indexOf finds only the first occurrence, so each keyword is bolded once; a keyword
        // absent from the string is skipped instead of producing a span at -1. For example, "1."
        // found at index 10 gets a bold span over 10 to 12.
        for (int i = 0; i < keyWords.length; i++) {
            if (title.indexOf(keyWords[i])!=-1) {
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(keyWords[i]),
                        title.indexOf(keyWords[i]) + keyWords[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        tipsText.setText(spannableStringBuilder);
    }

    /**
     * Name and identity only need to be non-empty, while the phone must also pass
     * RuleUtil.isValidPhone; a non-empty but invalid phone keeps the button disabled.
     */
    private void updateUnbindButton() {
        if (TextUtils.isEmpty(nameEdit.getText().toString()) ||
                TextUtils.isEmpty(identityEdit.getText().toString()) ||
                !RuleUtil.isValidPhone(phoneEdit.getText().toString())) {
            unbindButton.setEnabled(false);
        } else {
            unbindButton.setEnabled(true);
        }
    }

    /**
     * First step of unbinding: the server validates the form before anything is changed. The
     * intent extra is re-read here and is non-null, because this is reached only through the
     * listener that setupViews attaches after its null check.
     */
    private void checkUnbind() {
        BankCard bankCard = (BankCard) getIntent().getSerializableExtra("bank_card");
        Map<String, String> paras = RequestManager.getCommonParams();
        paras.put("user_bank_account_id", StringUtil.objectToString(bankCard.user_bank_account_id));
        paras.put("name", nameEdit.getText().toString());
        paras.put("id_card_number", identityEdit.getText().toString());
        paras.put("phone", phoneEdit.getText().toString());

        String url = URLConfig.unbindingUbaCheckUrl;
        RequestManager.request(Request.Method.GET, url, paras, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(final JSONObject response) {

                // A missing return_code defaults to -1, so a response without one is handled as a
                // failure.
                int return_code = response.optInt("return_code", -1);
                String return_message = response.optString("return_message");
                // The optional "alert" field decides whether the user sees a dialog; when it is
                // absent, alert is null and the plain path is taken.
                final MsgAlert alert = GsonUtil.fromJson(response.optString("alert"), MsgAlert.class);

                if (return_code == 0) {  // go and request unbind request
                    if (alert == null) {
                        requestUnbind();
                    } else {
                        // The unbind request is sent only if the user presses the dialog's action
                        // button; the close button has no listener and just dismisses the dialog.
                        DialogUtil.buildConfirmDialog(UnbindBankCardActivity.this,
                                alert.message, alert.more_action_tip, alert.close_tip,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestUnbind();
                                    }
                                }, null);
                    }
                } else {
                    if (alert == null) {
                        // A failure without an alert shows only the server's return_message.
                        Toast.makeText(UnbindBankCardActivity.this, return_message, 0).show();
                    } else {
                        DialogUtil.buildConfirmDialog(UnbindBankCardActivity.this,
                                alert.message, alert.more_action_tip, alert.close_tip,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The action button only acts when the target is
                                        // "phone_call", compared without case; ACTION_DIAL opens
                                        // the dialer with the number filled in rather than placing
                                        // the call.
                                        if ("phone_call".equalsIgnoreCase(alert.more_action_target)) {
                                            Intent tell = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + alert.more_action_context));
                                            startActivity(tell);
                                        }
                                    }
                                }, null);
                    }
                }
            }
        });
    }

    /**
     * Second step: sends the same four parameters to the confirm URL. Only a zero return_code
     * moves on to the success page.
     */
    private void requestUnbind() {
        BankCard bankCard = (BankCard) getIntent().getSerializableExtra("bank_card");
        Map<String, String> paras = RequestManager.getCommonParams();
        paras.put("user_bank_account_id", StringUtil.objectToString(bankCard.user_bank_account_id));
        paras.put("name", nameEdit.getText().toString());
        paras.put("id_card_number", identityEdit.getText().toString());
        paras.put("phone", phoneEdit.getText().toString());

        String url = URLConfig.unbindingUbaConfirmUrl;
        RequestManager.request(Request.Method.GET, url, paras, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                int return_code = response.optInt("return_code", -1);
                if (return_code == 0) {
                    openSuccessPage(response);
                }
            }

        });
    }

    /**
     * The response's "tip" text is shown on the success page. RESULT_OK tells the caller the card
     * was removed, and finish() drops this form so Back does not return to it.
     */
    private void openSuccessPage(JSONObject response) {
        startActivity(UnbindBankCardSuccessActivity.newIntent(this, response.optString("tip")));
        setResult(Activity.RESULT_OK);
        finish();
    }
}
