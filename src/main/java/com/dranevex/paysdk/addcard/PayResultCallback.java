/*
 * Handles the server reply to a payment submission from MainPayProxy. On a parsed reply it
 * re-enables the confirm button. Codes 2035 and 2036 are then shown in place, with codeEdit turned
 * to the error color, and any other code opens the result page with the PayResult. A network
 * failure only hides the loading dialog and re-enables the button.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.widget.Toast;

import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.bean.PayResult;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DebugLog;

/**
 * 支付回调函数
 */
final class PayResultCallback extends ResponseCallback {
    /**
     * Held strongly, unlike the weak reference in the SMS callback, so only the finishing check
     * guards against a closed page.
     */
    final MainPayProxy owner;

    PayResultCallback(MainPayProxy mainPayProxy) {
        owner = mainPayProxy;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        if (owner.isActivityFinishing()) return;
        owner.hideLoading(); // 隐藏交易中的弹出框
        String deRespStr = Decryptor.decrypt(response.content.toString());
        PayResult payResult = ResponseParser.parsePayResult(deRespStr);
        DebugLog.logError("payResult = " + deRespStr);

        // A reply that fails to parse leaves confirmButton in whatever state it had.
        if (payResult != null) {
            owner.confirmButton.setEnabled(true);

            if ("2035".equals(payResult.responseCode) || "2036".equals(payResult.responseCode)) {
                Toast.makeText(owner.activity, payResult.responseMessage, Toast.LENGTH_SHORT).show();
                owner.codeEdit.setTextColor(ColorRes.TEXT_ERROR);

            } else {
                // Every other code, success or not, including "0000", is shown by a new activity
                // hosting PayResultProxy.
                Intent intent = new Intent(owner.activity, EasePayActivity.class);
                intent.putExtra("activity_proxy", "pay_result");
                intent.putExtra("pay_result", payResult);
                owner.startIntentForResult(intent);
            }
        }
    }

    @Override
    public final void onFailure(Exception e) {
        e.printStackTrace();
        DebugLog.logError("网络错误");
        if (owner.isActivityFinishing()) return;
        owner.hideLoading(); // 交易中的弹出框
        owner.confirmButton.setEnabled(true);
    }
}
