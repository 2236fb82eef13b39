/*
 * Handles the getBankList.htm reply that MainPayProxy posts when pay_flag is "01". The body is
 * decrypted and parsed into a BankListBean. On response code "0000" its banks go into the proxy's
 * adapter; any other code shows the server message in a toast. Loading is hidden on success and on
 * network failure, but only while the activity is not finishing.
 */
package com.dranevex.paysdk.addcard;

import android.widget.Toast;

import com.dranevex.paysdk.adapter.BankSimpleAdapter;
import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.util.DebugLog;

 final class BankListCallback extends ResponseCallback {
   final MainPayProxy proxy;

   BankListCallback(MainPayProxy proxy) {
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
         if(result != null) {
            // The cast holds because MainPayProxy creates a BankSimpleAdapter in the same branch
            // that posts with this callback; a null parse result shows nothing.
            if("0000".equals(result.responseCode)) {
               ((BankSimpleAdapter)this.proxy.adapter).setBanks(result.banks);
            } else {
               Toast.makeText(this.proxy.activity, result.responseMessage, Toast.LENGTH_SHORT).show();
            }
         }
      }

   }
}
