/*
 * Drives the redeem form from the JSON item list handed over by the asset screen. start routes the
 * account, amount and rule items to the view and records the redeemable amount. Each edit re-runs
 * submitRedeem, which enables the button only for a non-empty amount within that limit. Pressing
 * the button shows a trade password dialog, and its confirm posts the amount in cents with the
 * encrypted password. On success the result screen opens and this screen finishes.
 */
package com.dranevex.zhiwang.activity.asset.suixinbao;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.ZanqianbaoBuyResultActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.contracts.SuiXBRedeemContract;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SuiXBRedeemPresenter implements SuiXBRedeemContract.Presenter {
    private SuiXBRedeemContract.View view;
    private BaseActivity activity;

    /**
     * Kept after start so that the password dialog can look up the account item.
     */
    private KeyValue [] keyValues;   // 页面数据
    /**
     * Treated as cents: it is formatted with formatCents and compared against parseCents of the
     * input. It stays 0 when there is no amount item.
     */
    private long availableAmount;   // 可赎回金额

    public SuiXBRedeemPresenter(BaseActivity activity,SuiXBRedeemContract.View view,String redeemTips) {
        this.view = view;
        this.activity = activity;
        keyValues = new Gson().fromJson(redeemTips, KeyValue[].class);
        view.setPresenter(this);
    }


    @Override
    public void start() {
        // Null when no usable redeem_tips were passed; then nothing is drawn and the button keeps
        // its layout state.
        if (keyValues == null){
            return;
        }
        for (KeyValue item : keyValues){
            if ("account".equalsIgnoreCase(item.id)) {
                view.showRedeemAmount(item);
            }
            if ("amount".equalsIgnoreCase(item.id)) {
                view.showRedeemInfo(item);
                try {
                    // A non-numeric or null extra throws NumberFormatException and falls back to
                    // 0.
                    availableAmount = Long.valueOf(item.extra);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    availableAmount = 0;
                }
            }
            if ("rule".equalsIgnoreCase(item.id)) {
                view.showDialogMessage(item.value);
            }
        }
        // 设置赎回按钮`暂态`
        view.setRedeemButtonEnabled(false);
    }

    @Override
    public void loadRedeemInfo(){
        // 点击可赎回金额后自动填充
        view.showErrorMessage(DecimalUtil.formatCents(availableAmount));
    }

    @Override
    public void checkRedeemAmount() {
        // No further check is made here, because the button is enabled only after submitRedeem has
        // validated the amount.
        showPasswordDialog();
    }

    /**
     * Only validates the input. An amount equal to the limit passes because the check is >=. The
     * request itself is sent by the private overload that takes a password.
     */
    @Override
    public void submitRedeem() {
        // 进行输入合法性校验
        view.setRedeemButtonEnabled(!TextUtils.isEmpty(view.getInputAmount()) && availableAmount >= DecimalUtil.parseCents(view.getInputAmount()));
    }




    // 显示密码对话框
    private void showPasswordDialog() {
        final InputTradePasswordDialog dialog = new InputTradePasswordDialog(activity);
        dialog.setTitle(R.string.input_trade_password_with_safe_alert);
        SpanStringBuilder sb = new SpanStringBuilder();
        final int redColor = Util.getColorSafe(activity, R.color.g_red);
        // The message shows the payback and product labels, then the typed amount in red between ￥
        // and 元. This is the raw trimmed input, not the cents value.
        sb.append(activity.getString(R.string.payback) + activity.getString(R.string.suixinbao_label) + "\n");
        sb.appendColor("￥" + view.getInputAmount(), redColor).append("元");
        dialog.setMessage(sb.getBuilder());

        KeyValue account = KeyValueUtil.findById(keyValues,"account");
        if(account!=null){
            sb.append("\n" + account.value);
            // The message is set again because the account line was appended after the first
            // setMessage.
            dialog.setMessage(sb.getBuilder());
        }
        // Confirm passes the dialog's encrypted password to the request overload.
        dialog.setBuyButton(R.string.bt_confirm, (DialogInterface d, int which) -> submitRedeem(dialog.getEncryptedPassword()));
        dialog.show();
    }
    // 提交赎回请求
    private void submitRedeem(String password) {
        Map<String, String> params = new HashMap<>();
        // The server receives the amount in cents as text, converted from the decimal input.
        params.put("amount", DecimalUtil.toCentsString(view.getInputAmount()));
        params.put("trade_password", password);
        ProductHttper.requestWithParams(URLConfig.suixinbaoRedeemUrl, params, new CommonQxfResponseListener(activity, DialogUtil.showPayProgressDialog(activity)) {
            @Override
            public void onDataReceived(JSONObject data) {
                // The whole response is mapped to PayResult, which the result screen receives as
                // an extra.
                PayResult payResult = GsonUtil.getGson().fromJson(data.toString(), PayResult.class);
                Intent intent = new Intent(activity, ZanqianbaoBuyResultActivity.class);
                intent.putExtra("pay_result", payResult);
                intent.putExtra("activity_title", activity.getString(R.string.redeem_success));
                activity.startActivity(intent);
                // Finishing removes the submitted form, so going back does not return to it.
                activity.finish();
            }
        });
    }
}
