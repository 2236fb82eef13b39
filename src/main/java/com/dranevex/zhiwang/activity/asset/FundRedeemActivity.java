/*
 * Lets the user redeem an amount from one asset. The launching intent supplies the asset id, the
 * title and a JSON array of KeyValue tips; these fill the labels and set the redeemable maximum. A
 * text watcher trims the typed amount to two decimals, and the confirm button is tied to
 * GroupClickableWatcher. Confirming checks the amount against zero and the maximum before a
 * trade-password dialog opens. Submitting that dialog calls redeem, which sends the request
 * through AssetHttper and, on success, hands the server's fund_steps and ana JSON to
 * FundRedeemSuccessActivity.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.annotation.ContentView;
import com.dranevex.annotation.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SpanStringUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

@ContentView(R.layout.activity_fund_redeem)
public class FundRedeemActivity extends BaseActivity implements Clickable{

    private String assetTitle;

    @ViewInject(R.id.tv_balance)
    TextView balanceLabel;

    @ViewInject(R.id.et_amount)
    EditText amountInput;

    @ViewInject(R.id.tv_redeem_info_label)
    TextView redeemInfoLabel;

    @ViewInject(R.id.tv_redeem_info_value)
    TextView redeemInfoValue;

    @ViewInject(R.id.tv_due_date)
    TextView dueDateText;

    @ViewInject(R.id.tv_tip)
    TextView tipText;

    @ViewInject(R.id.tv_notice)
    TextView noticeText;

    @ViewInject(R.id.btn_confirm)
    Button confirmButton;

    /**
     * Parsed from the redeem_tips extra; every label lookup on this screen goes through
     * KeyValueUtil.find against this array.
     */
    private KeyValue[] redeemTips;
    private long assetId;
    /**
     * The redeemable ceiling, read from the EXTRA of the BALANCE entry in initViews; confirm
     * rejects anything larger, and the take-all button fills it in.
     */
    private long maxAmount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetTitle = getIntent().getStringExtra("asset_title");
        // Falls back to 0 when the extra is absent.
        assetId = getIntent().getLongExtra("asset_id", 0l);
        String redeemTipsString = getIntent().getStringExtra("redeem_tips");
        // Without the tips there is nothing to show, so the screen closes before initViews touches
        // any view.
        if(redeemTipsString != null) {
            redeemTips = new Gson().fromJson(redeemTipsString, KeyValue[].class);
            initViews();
        } else {
            finish();
        }
    }

    private void initViews() {
        balanceLabel.setText(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.BALANCE, KeyValueUtil.TypeEnum.KEY));
        amountInput.setHint(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.BALANCE, KeyValueUtil.TypeEnum.VALUE));
        amountInput.addTextChangedListener(amountWatcher);
        redeemInfoLabel.setText(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.REDEEM_INFO, KeyValueUtil.TypeEnum.KEY));
        redeemInfoValue.setText(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.REDEEM_INFO, KeyValueUtil.TypeEnum.VALUE));
        dueDateText.setText(StringFormatUtil.highlight(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.DUE_DATE, KeyValueUtil.TypeEnum.KEY), getResources().getColor(R.color.theme_green)));

        String tip = KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.REDEEM_TIP, KeyValueUtil.TypeEnum.KEY);
        if(!TextUtils.isEmpty(tip)) {
            tipText.setText(tip);
            tipText.setVisibility(View.VISIBLE);
        }

        // The BALANCE entry's EXTRA must hold an integer string, since Long.parseLong throws
        // otherwise.
        maxAmount = Long.parseLong(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.BALANCE, KeyValueUtil.TypeEnum.EXTRA));

        Util.setTextFromRes(this, R.string.redeem_notice, noticeText);
        // This activity is handed to GroupClickableWatcher as the Clickable alongside the amount
        // input, and the confirm button starts disabled just below.
        GroupClickableWatcher.watch(this, amountInput, "string");

        setClickable(false);
    }

    public void onDueDateExplainClick(View view) {
        showTipDialog(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.DUE_DATE, KeyValueUtil.TypeEnum.VALUE));
    }

    /**
     * Fills the input with maxAmount formatted by DecimalUtil and moves the cursor to the end of
     * that text.
     */
    public void onGetAllOutClick(View view) {
        String max = DecimalUtil.formatAmount(maxAmount);
        amountInput.setText(max);
        amountInput.setSelection(max.length());
    }

    public void onConfirmClick(View view) {
        // The trimmed text goes through DecimalUtil.parseAmount and is compared directly with
        // maxAmount; the too-large check runs before the zero-or-negative check, and only an
        // amount passing both opens the password dialog.
        long amount = Long.parseLong(DecimalUtil.parseAmount(amountInput.getText().toString().trim()));
        if(amount > maxAmount) {
            showToastRes(R.string.redeem_error_exceed_invest, 0);
        } else if(amount <= 0) {
            showToastRes(R.string.redeem_error_require_min, 0);
        } else {
            final InputTradePasswordDialog dialog = new InputTradePasswordDialog(this);
            dialog.setTitle("请输入示例理财交易密码");

            SpanStringUtil span = new SpanStringUtil();
            int color = getResources().getColor(R.color.font_high_dark);
            // The content shows the asset title on one line, then the trimmed typed amount in the
            // theme green between the currency sign and the unit.
            span.append("取出" + assetTitle + "\n", color)
                    .append("￥" + amountInput.getText().toString().trim(), getResources().getColor(R.color.theme_green))
                    .append("元", color);
            dialog.setContent(span.build());
            dialog.setDescription(KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.REDEEM_INFO, KeyValueUtil.TypeEnum.KEY) + ":"
                    + KeyValueUtil.find(redeemTips, KeyValueUtil.Keys.REDEEM_INFO, KeyValueUtil.TypeEnum.VALUE));

            // The password is read when submit is pressed, not when the dialog is built.
            dialog.setConfirmButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    redeem(dialog.passwordInput.getText().toString().trim());
                }
            });

            dialog.show();
        }
    }

    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String input = editable.toString();
            int index = input.indexOf('.');
            // Example: for "1.234", index is 1 and length is 5, so 3 < 4 holds and the text
            // becomes "1.23"; for "1.23", 3 < 3 fails and nothing changes. A dot at position 0 is
            // never trimmed.
            if(index > 0
                    //  有输入小数
                    && (index + 2) < (input.length() - 1)    //  且小数位超过2位
                    ) {
                // Deleting the tail fires afterTextChanged again, which then finds at most two
                // decimals and stops.
                editable.delete(index + 3, input.length());
            }
        }
    };

    final void redeem(String password) {
        String redeemAmount = DecimalUtil.parseAmount(amountInput.getText().toString().trim());
        // The password passes through encryptPassword before sending, and the loading dialog goes
        // to the base listener along with this activity.
        AssetHttper.redeemFund(assetId, redeemAmount, encryptPassword(password), new BaseQxfResponseListener(this, DialogUtil.createLoadingDialog(this)) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                super.onResponse(jsonObject);
                // A missing return_code reads as -1, so the response takes the failure branch.
                int respCode = jsonObject.optInt("return_code", -1);
                if(respCode == 0) {
                    // On success, both JSON strings are forwarded as-is, defaulting to empty, and
                    // this screen closes so back navigation skips it.
                    Intent intent = new Intent(FundRedeemActivity.this, FundRedeemSuccessActivity.class);
                    intent.putExtra("fund_steps", jsonObject.optString("fund_steps", ""));
                    intent.putExtra("ana", jsonObject.optString("ana", ""));
                    startActivity(intent);
                    finish();
                } else {
                    String respMessage = jsonObject.optString("return_message");
                    // The toast appears only when the server sent a non-empty message; otherwise
                    // the failure is silent here.
                    if (!TextUtils.isEmpty(respMessage)) {
                        showToast(respMessage, 0);
                    }
                }
            }
        });
    }

    /**
     * Clickable callback; toggles only the confirm button.
     */
    @Override
    public void setClickable(boolean clickable) {
        setButtonClickable(clickable, confirmButton);
    }
}
