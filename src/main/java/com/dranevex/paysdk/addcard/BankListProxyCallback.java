/*
 * Fills BankListProxy's adapter from the getBankList.htm reply: the body is decrypted, parsed into
 * a BankListBean, and its banks are set only when the response code is "0000". Unlike the
 * MainPayProxy variant, other codes and network failures show no message. Loading is hidden in
 * both callbacks unless the activity is finishing.
 */
package com.dranevex.paysdk.addcard;

import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.util.DebugLog;

final class BankListProxyCallback extends ResponseCallback {
   final BankListProxy proxy;

   BankListProxyCallback(BankListProxy proxy) {
      this.proxy = proxy;
   }

   @Override
   public final void onFailure(Exception e) {
      e.printStackTrace();
      DebugLog.logError("网络错误");
      if(!this.proxy.isActivityFinishing()) {
         this.proxy.hideLoading();
      }

   }

   @Override
   public final void onResponse(HttpResponse response) {
      if(!this.proxy.isActivityFinishing()) {
         this.proxy.hideLoading();
         String json = Decryptor.decrypt(response.content.toString());
         BankListBean result = ResponseParser.parseBankList(json);
         DebugLog.logError("bankListJson = " + json);
         if(result != null && "0000".equals(result.responseCode)) {
            this.proxy.adapter.setBanks(result.banks);
         }
      }

   }
}
