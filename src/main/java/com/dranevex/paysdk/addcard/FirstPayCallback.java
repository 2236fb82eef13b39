/*
 * Handles the firstPay.htm reply that submit sends when the SMS reply's status is "01". The
 * decrypted response is parsed into a PayResult, and submit is re-enabled. Codes 2035 and 2036
 * mark the SMS field, 6035 the card number, 6036 the name and 6031 the id number in the error
 * colour, each with the server's message, so the user can correct the field and resubmit. Every
 * other code opens the pay_result page for a result, carrying the PayResult.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.widget.Toast;

import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.bean.PayResult;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.util.DebugLog;

final class FirstPayCallback extends ResponseCallback {

    final AddBankCardProxy owner;

    FirstPayCallback(AddBankCardProxy ownerProxy) {
        owner = ownerProxy;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        // A reply that arrives after the activity starts finishing is ignored.
        if (owner.isActivityFinishing())
            return;

        owner.hideLoading();
        String respData = Decryptor.decrypt(response.content.toString());
        PayResult payResult = ResponseParser.parsePayResult(respData);
        DebugLog.logError("firstPay = " + respData);
        if (payResult != null) {
            owner.submitButton.setEnabled(true);
            if ("2035".equals(payResult.responseCode) || "2036".equals(payResult.responseCode)) {
                Toast.makeText(owner.activity, payResult.responseMessage, Toast.LENGTH_SHORT).show();
                // The error colour stays until the user types in that field again, since the
                // owner's watcher resets it.
                owner.smsCodeEdit.setTextColor(ColorRes.TEXT_ERROR);
            } else if ("6035".equals(payResult.responseCode)) {
                owner.cardNumberEdit.setTextColor(ColorRes.TEXT_ERROR);
                Toast.makeText(owner.activity, payResult.responseMessage, Toast.LENGTH_SHORT).show();
            } else if ("6036".equals(payResult.responseCode)) {
                owner.nameEdit.setTextColor(ColorRes.TEXT_ERROR);
                Toast.makeText(owner.activity, payResult.responseMessage, Toast.LENGTH_SHORT).show();
            } else if ("6031".equals(payResult.responseCode)) {
                owner.idNumberEdit.setTextColor(ColorRes.TEXT_ERROR);
                Toast.makeText(owner.activity, payResult.responseMessage, Toast.LENGTH_SHORT).show();
            } else {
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
        DebugLog.logError("FirstPay_网络错误");
        // Restores the loading and submit state so the user can retry after a network error.
        if (!owner.isActivityFinishing()) {
            owner.hideLoading();
            owner.submitButton.setEnabled(true);
        }
    }
}
