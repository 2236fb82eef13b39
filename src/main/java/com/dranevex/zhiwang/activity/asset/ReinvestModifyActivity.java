/*
 * Displays an asset record's reinvest settings and lets the user modify or cancel them. onCreate
 * reads the record from the intent and binds it, closing at once if the record or its cont_invest
 * is missing. Modifying hands the record to ReinvestHttpWrap. Cancelling opens a trade-password
 * dialog whose confirm button sends the encrypted password with the reinvest id, and a zero
 * return_code dismisses the dialog and goes back. The dialog field is shared between the click
 * handler and the response callbacks.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.AutoResizeTextView;
import com.dranevex.annotation.ContentView;
import com.dranevex.annotation.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetRecord;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ReinvestHttpWrap;
import com.dranevex.zhiwang.http.ReinvestHttper;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;

import org.json.JSONObject;

/**
 * 修改转存设置
 */
@ContentView(R.layout.reinvest_modify)
public class ReinvestModifyActivity extends BaseActivity {
    private AssetRecord assetRecord;
    /**
     * Replaced on every cancel click; the response callbacks clear or dismiss whichever dialog is
     * stored here when they run.
     */
    InputTradePasswordDialog passwordDialog;

    @ViewInject(R.id.cancel_button)
    Button cancelButton;
    @ViewInject(R.id.modify_button)
    Button modifyButton;

    @ViewInject(R.id.type_name)
    TextView typeNameView;

    @ViewInject(R.id.icon)
    ImageView iconView;
    @ViewInject(R.id.name)
    TextView nameView;

    @ViewInject(R.id.amount)
    AutoResizeTextView amountView;
    @ViewInject(R.id.rate_title)
    TextView rateTitleView;
    @ViewInject(R.id.annual_rate)
    TextView annualRateView;
    @ViewInject(R.id.invest_type_label)
    TextView investTypeLabel;
    @ViewInject(R.id.due_date)
    TextView dueDateView;

    @ViewInject(R.id.lock_date)
    TextView lockDateView;
    @ViewInject(R.id.rule_tip)
    TextView ruleTipView;

    /**
     * 取消转存
     */
    final void cancelReinvest(String tradePassword) {
        // The typed password goes through encryptPassword before it is sent. The listener gets a
        // loading dialog, and each override below calls super before its own handling.
        ReinvestHttper.requestContInvestVerify(encryptPassword(tradePassword), assetRecord.cont_invest.cont_invest_id, new BaseQxfResponseListener(this, DialogUtil.createLoadingDialog(this)) {
            @Override
            public void onErrorResponse(VolleyError e) {
                super.onErrorResponse(e);
                passwordDialog.passwordInput.clearText();
                showToast(R.string.error_request, 0);
            }

            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

                // A missing return_code reads as -1, so only an explicit 0 counts as success.
                if (response.optInt("return_code", -1) == 0) {
                    if (passwordDialog != null) {
                        passwordDialog.dismiss();
                    }
                    showToast(R.string.success_invest_verify, 0);
                    onCancelSucceeded();
                } else {
                    // On failure the server's return_message is shown, or an empty toast if it is
                    // absent, and the password field is cleared so the user can type it again.
                    showToast(response.optString("return_message", ""), 0);
                    passwordDialog.passwordInput.clearText();
                }
            }
        });
    }

    /**
     * 绑定到界面
     */
    private void bindRecord() {
        // Every field bound below is read through cont_invest, so without it the screen closes
        // instead of showing partial data.
        if (assetRecord == null || assetRecord.cont_invest == null) {
            finish();
            return;
        }
        // An already reinvested record still shows its details, but both action buttons are
        // disabled.
        if (assetRecord.isReinvested()) {
            setButtonEnabled(false, cancelButton);
            setButtonEnabled(false, modifyButton);
        }

        typeNameView.setText(getString(R.string.format_reinvest_type,
                assetRecord.cont_invest.cont_invest_type.type_name));

        nameView.setText(assetRecord.cont_invest.name);

        // 金额
        amountView.setText(DecimalUtil.format(assetRecord.cont_invest.amount));
        amountView.setTextColor(getResources().getColor(R.color.amount_red));

        // 利率
        annualRateView.setText(assetRecord.cont_invest.annual_rate_str);
        annualRateView.setTextColor(getResources().getColor(R.color.earning_yellow));

        dueDateView.setText(assetRecord.cont_invest.due_date);
        iconView.setVisibility(View.GONE);
        rateTitleView.setText("预期年化");

        investTypeLabel.setText(getString(R.string.format_reinvest_rule,
                assetRecord.cont_invest.cont_invest_type.type_name));
        lockDateView.setText(assetRecord.cont_invest.lock_date);
        ruleTipView.setText(assetRecord.cont_invest.cont_rule_tip);
    }

    /**
     * 提交转存修改
     */
    private void submitModify() {
        new ReinvestHttpWrap(this, assetRecord).execute();
    }

    final void onCancelSucceeded() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra key is spelled "asserts_record"; callers must put the record under exactly
        // this key.
        assetRecord = (AssetRecord) getIntent().getExtras().get("asserts_record");
        bindRecord();
    }

    public void onModifyReinvestClick(View view) {
        this.submitModify();
    }

    public void onCancelReinvestClick(View view) {
        passwordDialog = new InputTradePasswordDialog(this);
        passwordDialog.setTitle(R.string.title_cancel_reinvest);
        passwordDialog.setMessage((CharSequence) "");
        passwordDialog.setTip(null);
        passwordDialog.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed password is trimmed, so leading or trailing spaces are not part of
                // what gets encrypted and sent.
                cancelReinvest(passwordDialog.passwordInput.getText().toString().trim());
            }
        });
        passwordDialog.show();
    }
}
