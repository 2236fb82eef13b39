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

 /**
  * Keeps the proxy weakly but the card bean strongly, because the bean's values are written back
  * into the form once the code is sent.
  */
 final class SmsCodeCallback extends ResponseCallback {
   private final WeakReference<AddBankCardProxy> payRef;
   private InputNewCardBean cardBean;

   SmsCodeCallback(AddBankCardProxy addbankcardproxy, InputNewCardBean inputnewcardbean) {
      this.payRef = new WeakReference<>(addbankcardproxy);
      this.cardBean = inputnewcardbean;
   }

   @Override
   public final void onFailure(Exception e) {
      e.printStackTrace();
      DebugLog.logError("FirstSmsCode_网络错误");
      AddBankCardProxy proxy = this.payRef.get();
      // Once the proxy is collected or its activity is finishing, the failure is only logged.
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
      AddBankCardProxy addbankcardproxy = this.payRef.get();
      if(addbankcardproxy != null && !addbankcardproxy.isActivityFinishing()) {
         addbankcardproxy.hideLoading();
         // The body is decrypted before it can be parsed.
         String s = Decryptor.decrypt(response.content.toString());
         PayOrderBean payorderbean = ResponseParser.parseMessageResponse(s);
         DebugLog.logError("FirstSmsCode = " + s);
         // A null parse result only hides loading. The countdown and the button are left as they
         // are.
         if(payorderbean != null) {
            if("0000".equals(payorderbean.responseCode)) {
               // The toast shows the masked phone number, never the raw one.
               Toast.makeText(addbankcardproxy.activity, StringMasker.maskPhone(this.cardBean.phoneNo), Toast.LENGTH_SHORT).show();
               addbankcardproxy.smsResult = payorderbean.data;
               // Each field gets its own maskByType index: 0 card number, 1 name, 2 id number, 3
               // phone.
               AddBankCardProxy.fillLockedField(addbankcardproxy.cardNumberEdit, AddBankCardProxy.maskByType(0, this.cardBean.cardNo));
               AddBankCardProxy.fillLockedField(addbankcardproxy.nameEdit, AddBankCardProxy.maskByType(1, this.cardBean.customerName));
               AddBankCardProxy.fillLockedField(addbankcardproxy.idNumberEdit, AddBankCardProxy.maskByType(2, this.cardBean.identNo));
               AddBankCardProxy.fillLockedField(addbankcardproxy.phoneEdit, AddBankCardProxy.maskByType(3, this.cardBean.phoneNo));
            } else {
               // Any other code stops the countdown and re-enables the button so the user can
               // request a new code.
               addbankcardproxy.stopCountdown();
               addbankcardproxy.getCodeButton.setText("重新获取");
               addbankcardproxy.getCodeButton.setEnabled(true);
               // Highlight the input field the error code refers to.
               if("2033".equals(payorderbean.responseCode) || "3106".equals(payorderbean.responseCode)) {
                  addbankcardproxy.phoneEdit.setTextColor(ColorRes.TEXT_ERROR);
               } else if("6035".equals(payorderbean.responseCode) || "6033".equals(payorderbean.responseCode)) {
                  addbankcardproxy.cardNumberEdit.setTextColor(ColorRes.TEXT_ERROR);
               } else if("6036".equals(payorderbean.responseCode) || "2037".equals(payorderbean.responseCode) || "6054".equals(payorderbean.responseCode)) {
                  addbankcardproxy.nameEdit.setTextColor(ColorRes.TEXT_ERROR);
               } else if("6031".equals(payorderbean.responseCode)) {
                  addbankcardproxy.idNumberEdit.setTextColor(ColorRes.TEXT_ERROR);
               }

               Toast.makeText(addbankcardproxy.activity, payorderbean.responseMessage, Toast.LENGTH_SHORT).show();
            }
         }
      }

   }
}
