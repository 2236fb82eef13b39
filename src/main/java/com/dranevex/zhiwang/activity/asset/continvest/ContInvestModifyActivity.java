/*
 * Shows the continued-investment (reinvest) setting attached to one asset and lets the user modify
 * or cancel it. onCreate reads the asset from the "asserts_record" extra, and refreshView fills
 * the labels and wires both buttons, or closes the screen when there is nothing to show.
 * Cancelling goes confirmCancel, then an optional server-supplied alert, then cancelReinvest,
 * which asks the check URL whether a password is needed. A successful reply with need_trusteeship
 * set calls submitCancel without a password; otherwise the trade password dialog collects one
 * first. The tradePasswordDialog field is shared so that submitCancel's error handler can clear
 * the entered password.
 */
package com.dranevex.zhiwang.activity.asset.continvest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_reinvest_modify)
public class ContInvestModifyActivity extends BaseActivity {
    @InjectView(R.id.tv_reinvest_tip)
    TextView reinvestTipView;

    @InjectView(R.id.tv_title)
    TextView titleView;

    @InjectView(R.id.tv_value_1)
    TextView value1View;

    @InjectView(R.id.tv_value_2)
    TextView value2View;

    @InjectView(R.id.tv_value_3)
    TextView value3View;
    @InjectView(R.id.tv_value_4)
    private TextView value4View;

    @InjectView(R.id.bt_reinvest_modify)
    Button modifyButton;

    @InjectView(R.id.bt_reinvest_cancel)
    Button cancelButton;

    @InjectView(R.id.tv_reinvest_modify_hint)
    TextView modifyHintView;

    @InjectView(R.id.tv_reinvest_modify_sub_hint)
    TextView modifySubHintView;

    @InjectView(R.id.tv_key_2)
    TextView key2View;

    @InjectView(R.id.tv_key_1)
    TextView key1View;

    /**
     * Asset passed in by the caller; when it is null or has no cont_invest, refreshView finishes
     * the activity instead of drawing anything.
     */
    private AssetItemSimpleInfo assetInfo;
    /**
     * Stays null unless the user has a trade password and the dialog was shown, which is why
     * submitCancel checks it before clearing.
     */
    private InputTradePasswordDialog tradePasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // A missing key gives null here, which refreshView treats as no data; a value of another
        // type would fail this cast.
        assetInfo = (AssetItemSimpleInfo) bundle.get("asserts_record");
        refreshView();
    }

    private void refreshView() {
        if (assetInfo != null && assetInfo.cont_invest != null) {
            // Once reinvested, both buttons are disabled and no click listeners are attached, so
            // neither modify nor cancel can start.
            if (assetInfo.isReinvested()) {
                setButtonEnabled(false, cancelButton);
                setButtonEnabled(false, modifyButton);
            } else {
                modifyButton.setOnClickListener(v -> {
                    TrackingUtil.trackClick(ContInvestModifyActivity.this, modifyButton.getText().toString());
                    ContextUtil.openContInvest(ContInvestModifyActivity.this, assetInfo.asset_id, assetInfo);
                });
                cancelButton.setOnClickListener(v -> {
                    TrackingUtil.trackClick(ContInvestModifyActivity.this, cancelButton.getText().toString());
                    confirmCancel();
                });
            }

            // The type name fills the placeholder of the format string, so cont_invest_type must
            // be non-null whenever cont_invest is.
            reinvestTipView.setText(getString(R.string.has_select_invest_prod, assetInfo.cont_invest.cont_invest_type.type_name));
            titleView.setText(assetInfo.cont_invest.name);
            key1View.setText("参考年回报率");
            value1View.setText(assetInfo.cont_invest.annual_rate_str);
            key2View.setText(getString(R.string.total_reinvest_asset, assetInfo.cont_invest.cont_invest_type.type_name));
            value2View.setText(DecimalUtil.formatAmount(assetInfo.cont_invest.amount));
            value3View.setText(assetInfo.cont_invest.due_date);
            value4View.setText(assetInfo.cont_invest.payback_day);
            modifyHintView.setText(assetInfo.cont_invest.lock_date);

            modifySubHintView.setText(assetInfo.cont_invest.cont_rule_tip);

        } else {
            // Without an asset or its cont_invest data there is nothing to display, so the screen
            // closes right away.
            finish();
        }
    }

    /**
     * First cancel step: asks the server (target "cancel") how the cancellation must be authorised
     * before anything is cancelled.
     */
    private void cancelReinvest() {
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("target", "cancel");
        reqParams.put("cont_invest_id", String.valueOf(assetInfo.cont_invest.cont_invest_id));

        ProductHttper.requestWithParams(URLConfig.contInvestCheckUrl, reqParams, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject respData) {
                // A missing return_code defaults to -1, so only an explicit 0 moves on; any other
                // code ends the flow silently here.
                if (respData.optInt("return_code", -1) == 0) {
                    // need_trusteeship true means no trade password is sent; false means the user
                    // must enter one first.
                    if (respData.optBoolean("need_trusteeship")) {
                        submitCancel(null);
                    } else {
                        showTradePasswordDialog();
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void showTradePasswordDialog() {
        // A user without a trade password is sent to set one; the cancellation is not carried on
        // from this dialog.
        if (!QxfApplication.getCurrentUser().has_trade_password) {
            showManagedDialog(DialogUtil.createAlertBuilder(this)
                    .setTitle(R.string.important_hint)
                    .setMessage(R.string.set_password_hint)
                    .setPositiveButton(R.string.set_password, (dialog, which) -> {
                        startActivity(new Intent(ContInvestModifyActivity.this, SetTradePasswordAuthActivity.class));
                        dialog.dismiss();
                    })
                    .create());
        } else {
            // A new dialog is built on each call, replacing any earlier one held in the field.
            tradePasswordDialog = new InputTradePasswordDialog(this);
            tradePasswordDialog.setTitle(R.string.input_trade_password_title);
            tradePasswordDialog.setMessage((CharSequence) "");
            tradePasswordDialog.setBankHintText(null);
            tradePasswordDialog.setBuyButton(R.string.cancel_reinvest, (dialog, which) -> {
                // The encrypted password is read before clearPassword runs, so the order of these
                // three calls matters.
                submitCancel(tradePasswordDialog.getEncryptedPassword());
                tradePasswordDialog.dismiss();
                tradePasswordDialog.clearPassword();
            });
            showManagedDialog(tradePasswordDialog);
        }
    }

    private void confirmCancel() {
        // Server-provided alert; when it is absent, the cancel proceeds with no confirmation step.
        MsgAlert cancel_alert = assetInfo.cont_invest.cancel_alert;
        if (cancel_alert == null) {
            cancelReinvest();
        } else {
            TrackingUtil.onEvent(this, "popup", cancel_alert.message);
            // The negative button only records the click and closes; the positive button continues
            // into cancelReinvest.
            DialogUtil.createAlertBuilder(this).setMessage(cancel_alert.message)
                    .setNegativeButton(cancel_alert.close_tip, (dialogInterface, i) -> TrackingUtil.trackClick(ContInvestModifyActivity.this, cancel_alert.close_tip))
                    .setPositiveButton(cancel_alert.more_action_tip, (dialogInterface, i) -> {
                        cancelReinvest();
                        TrackingUtil.onEvent(ContInvestModifyActivity.this, "Click", cancel_alert.more_action_tip);
                    })
                    .create().show();
        }
    }

    private void submitCancel(String cashPwd) {
        HashMap<String, String> reqParams = new HashMap<>();
        // A null or empty password leaves trade_password out of the request, which is the
        // need_trusteeship path.
        if (!TextUtils.isEmpty(cashPwd)) {
            reqParams.put("trade_password", cashPwd);
        }
        reqParams.put("cont_invest_id", String.valueOf(assetInfo.cont_invest.cont_invest_id));
        ProductHttper.requestWithParams(URLConfig.contInvestCancelUrl, reqParams, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject respData) {
                // On success the user sees a toast and the screen closes; otherwise the server's
                // return_message is shown, or an empty toast if it is missing.
                if (respData.optInt("return_code", -1) == 0) {
                    showToastResource(R.string.cancel_reinvest_success, Toast.LENGTH_SHORT);
                    finish();
                } else {
                    showToast(respData.optString("return_message", ""), Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // the dialog only exists when a trade password was asked for
                if (tradePasswordDialog != null) {
                    tradePasswordDialog.clearPassword();
                }
                return false;
            }
        });
    }

}
