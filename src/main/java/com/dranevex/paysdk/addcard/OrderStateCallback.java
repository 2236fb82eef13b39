/*
 * Handles the order-state reply for AddBankCardProxy. It holds the proxy weakly and does nothing
 * once the proxy is gone or its activity is finishing. A parsed PayResult hides loading,
 * re-enables the submit button and opens the pay_result page with that result. A network failure
 * hides loading and re-enables submit, so the query can be sent again. A reply that fails to parse
 * only hides loading and leaves the submit button as it was.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;

import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.bean.PayResult;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.util.DebugLog;

import java.lang.ref.WeakReference;

 final class OrderStateCallback extends ResponseCallback {
   private final WeakReference<AddBankCardProxy> proxyRef;

   OrderStateCallback(AddBankCardProxy proxy) {
      this.proxyRef = new WeakReference<>(proxy);
   }

   @Override
   public final void onFailure(Exception e) {
      e.printStackTrace();
      DebugLog.logError("QueryOrderState_网络错误");
      AddBankCardProxy proxy = this.proxyRef.get();
      if(proxy != null && !proxy.isActivityFinishing()) {
         proxy.hideLoading();
         proxy.submitButton.setEnabled(true);
      }

   }

   @Override
   public final void onResponse(HttpResponse response) {
      AddBankCardProxy proxy = this.proxyRef.get();
      if(proxy != null && !proxy.isActivityFinishing()) {
         String s = Decryptor.decrypt(response.content.toString());
         PayResult payresult = ResponseParser.parsePayResult(s);
         DebugLog.logError("queryOrderState = " + s);
         proxy.hideLoading();
         if(payresult != null) {
            proxy.submitButton.setEnabled(true);
            Intent intent = new Intent(proxy.activity, EasePayActivity.class);
            intent.putExtra("activity_proxy", "pay_result");
            intent.putExtra("pay_result", payresult);
            proxy.startIntentForResult(intent);
         }
      }

   }
}
