/*
 * Handles the getCharactCode.htm reply that submit sends when the SMS reply's status is "02". The
 * decrypted response is parsed into a MerchantPayBean. On "0000" the merchant id and order id are
 * stored on the owner for the order-state query in onResume, and an XML launch request built from
 * the response is passed to the external component's Initialize activity. Any other non-empty code
 * shows the server's message, and a network failure re-enables submit.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.text.TextUtils;

import com.dranevex.paysdk.bean.MerchantPayBean;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.util.DebugLog;
import com.dranevex.paysdk.ui.SharedToastUtil;
import com.hxcr.chinapay.activity.Initialize;

final class CharactCodeCallback extends ResponseCallback {

    final AddBankCardProxy owner;

    CharactCodeCallback(AddBankCardProxy ownerProxy) {
        owner = ownerProxy;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        // A reply that arrives after the activity starts finishing is dropped before it touches
        // any view.
        if (owner.isActivityFinishing())
            return;

        owner.hideLoading();
        String respData = Decryptor.decrypt(response.content.toString());
        MerchantPayBean orderResp = ResponseParser.parseOrderResponse(respData);
        DebugLog.logError("charactCode = " + respData);
        if (orderResp != null && !TextUtils.isEmpty(orderResp.responseCode)) {
            if (!orderResp.responseCode.equals("0000")) {
                SharedToastUtil.showToast(owner.activity, orderResp.responseMessage);
            } else {
                owner.exMerchId = orderResp.data.merchantId;
                owner.outTxnId = orderResp.data.merchantOrderId;
                // The host package name is handed to the external component before its activity
                // starts.
                com.hxcr.chinapay.util.Utils.setPackageName(owner.activity.getPackageName());
                Intent intent = new Intent(owner.activity, Initialize.class);
                // The env element is always "PRODUCT". The ids come from the fields just set, and
                // the order time, key and sign come straight from the response data.
                final String content =
                        String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                                + "<CpPay application=\"LunchPay.Req\">"
                                + "<env>%s</env>"
                                + "<merchantId>%s</merchantId>"
                                + "<merchantOrderId>%s</merchantOrderId>"
                                + "<merchantOrderTime>%s</merchantOrderTime>"
                                + "<orderKey>%s</orderKey>"
                                + "<sign>%s</sign>"
                                + "</CpPay>",
                                "PRODUCT", owner.exMerchId, owner.outTxnId,
                                orderResp.data.merchantOrderTime, orderResp.data.orderKey, orderResp.data.sign);
                intent.putExtra("xml", content);
                owner.startIntent(intent);
            }
        }
    }

    @Override
    public final void onFailure(Exception e) {
        e.printStackTrace();
        DebugLog.logError("网络错误");
        // Submit was disabled when the request went out, so it is re-enabled here to allow a
        // retry.
        if (!owner.isActivityFinishing()) {
            owner.hideLoading();
            owner.submitButton.setEnabled(true);
        }
    }
}
