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

 /**
  * Holds the proxy weakly, so a reply that arrives after its activity is gone is dropped.
  */
 final class OrderStateCallback extends ResponseCallback {
   private final WeakReference<AddBankCardProxy> activityRef;

   OrderStateCallback(AddBankCardProxy addbankcardproxy) {
      this.activityRef = new WeakReference<>(addbankcardproxy);
   }

   @Override
   public final void onFailure(Exception e) {
      e.printStackTrace();
      DebugLog.logError("QueryOrderState_网络错误");
      AddBankCardProxy proxy = this.activityRef.get();
      if(proxy != null && !proxy.isActivityFinishing()) {
         proxy.hideLoading();
         proxy.submitButton.setEnabled(true);
      }

   }

   @Override
   public final void onResponse(HttpResponse response) {
      AddBankCardProxy addbankcardproxy = this.activityRef.get();
      if(addbankcardproxy != null && !addbankcardproxy.isActivityFinishing()) {
         String s = Decryptor.decrypt(response.content.toString());
         PayResult payresult = ResponseParser.parsePayResult(s);
         DebugLog.logError("queryOrderState = " + s);
         // Loading is hidden before the null check. An unparsable reply therefore leaves the
         // submit button in its previous state and shows no message.
         addbankcardproxy.hideLoading();
         if(payresult != null) {
            addbankcardproxy.submitButton.setEnabled(true);
            // The result page runs in EasePayActivity, chosen by "activity_proxy" and given the
            // parsed result as "pay_result".
            Intent intent = new Intent(addbankcardproxy.activity, EasePayActivity.class);
            intent.putExtra("activity_proxy", "pay_result");
            intent.putExtra("pay_result", payresult);
            addbankcardproxy.startIntentForResult(intent);
         }
      }

   }
}
