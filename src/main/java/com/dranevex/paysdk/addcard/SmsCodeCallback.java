/*
 * Handles the first SMS-code request for a new card on AddBankCardProxy, holding the proxy weakly
 * and doing nothing once it is gone or finishing. On response code "0000" it toasts the masked
 * phone number, keeps the reply data in smsResult and refills the four inputs with masked values
 * from cardBean. Any other code stops the countdown, restores the retry button, colours the field
 * the code points to and shows the server message. A network failure resets the countdown and
 * button the same way and toasts an error.
 */
package com.dranevex.paysdk.addcard;

import android.widget.Toast;

import com.dranevex.paysdk.bean.InputNewCardBean;
import com.dranevex.paysdk.bean.PayOrderBean;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.ui.SharedToastUtil;
import com.dranevex.paysdk.util.DebugLog;
import com.dranevex.paysdk.util.StringMasker;

import java.lang.ref.WeakReference;

 final class SmsCodeCallback extends ResponseCallback {
   private final WeakReference<AddBankCardProxy> proxyRef;
   /**
    * The details that were submitted; masking uses these rather than whatever the fields show when
    * the reply arrives.
    */
   private InputNewCardBean cardBean;

   SmsCodeCallback(AddBankCardProxy proxy, InputNewCardBean cardBean) {
      this.proxyRef = new WeakReference<>(proxy);
      this.cardBean = cardBean;
   }

   @Override
   public final void onFailure(Exception e) {
      e.printStackTrace();
      DebugLog.logError("FirstSmsCode_网络错误");
      AddBankCardProxy proxy = this.proxyRef.get();
      if(proxy != null && !proxy.isActivityFinishing()) {
         proxy.hideLoading();
         proxy.stopCountdown();
         proxy.getCodeButton.setText("重新获取");
         proxy.getCodeButton.setEnabled(true);
         SharedToastUtil.showToast(proxy.activity, "网络错误");
      }

   }

   @Override
   public final void onResponse(HttpResponse response) {
      AddBankCardProxy proxy = this.proxyRef.get();
      if(proxy != null && !proxy.isActivityFinishing()) {
         proxy.hideLoading();
         String s = Decryptor.decrypt(response.content.toString());
         PayOrderBean orderBean = ResponseParser.parseMessageResponse(s);
         DebugLog.logError("FirstSmsCode = " + s);
         // A reply that does not parse only hides loading; the countdown keeps running and the
         // button stays as it was.
         if(orderBean != null) {
            if("0000".equals(orderBean.responseCode)) {
               Toast.makeText(proxy.activity, StringMasker.maskPhone(this.cardBean.phoneNo), Toast.LENGTH_SHORT).show();
               // Set only on this success path, so a failed request keeps any earlier value.
               proxy.smsResult = orderBean.data;
               // Each field gets its own maskByType index: 0 card number, 1 name, 2 id number, 3
               // phone.
               AddBankCardProxy.fillLockedField(proxy.cardNumberEdit, AddBankCardProxy.maskByType(0, this.cardBean.cardNo));
               AddBankCardProxy.fillLockedField(proxy.nameEdit, AddBankCardProxy.maskByType(1, this.cardBean.customerName));
               AddBankCardProxy.fillLockedField(proxy.idNumberEdit, AddBankCardProxy.maskByType(2, this.cardBean.identNo));
               AddBankCardProxy.fillLockedField(proxy.phoneEdit, AddBankCardProxy.maskByType(3, this.cardBean.phoneNo));
            } else {
               proxy.stopCountdown();
               proxy.getCodeButton.setText("重新获取");
               proxy.getCodeButton.setEnabled(true);
               // Highlight the input field the error code refers to.
               if("2033".equals(orderBean.responseCode) || "3106".equals(orderBean.responseCode)) {
                  proxy.phoneEdit.setTextColor(ColorRes.TEXT_ERROR);
               } else if("6035".equals(orderBean.responseCode) || "6033".equals(orderBean.responseCode)) {
                  proxy.cardNumberEdit.setTextColor(ColorRes.TEXT_ERROR);
               } else if("6036".equals(orderBean.responseCode) || "2037".equals(orderBean.responseCode) || "6054".equals(orderBean.responseCode)) {
                  proxy.nameEdit.setTextColor(ColorRes.TEXT_ERROR);
               } else if("6031".equals(orderBean.responseCode)) {
                  proxy.idNumberEdit.setTextColor(ColorRes.TEXT_ERROR);
               }

               // Shown for every code other than "0000", including codes that matched no field
               // above.
               Toast.makeText(proxy.activity, orderBean.responseMessage, Toast.LENGTH_SHORT).show();
            }
         }
      }

   }
}
