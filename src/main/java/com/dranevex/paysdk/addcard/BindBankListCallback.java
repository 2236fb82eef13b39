/*
 * Handles the getBindBankList.htm reply that MainPayProxy posts when pay_flag is "02". On response
 * code "0000" it first adds the SMS-code footer, so the code input and its buttons exist, and then
 * sets the bound cards on the BankListAdapter. Any other code shows the server message instead.
 * Loading is hidden on success and failure unless the activity is finishing.
 */
package com.dranevex.paysdk.addcard;

import android.widget.Toast;

import com.dranevex.paysdk.adapter.BankListAdapter;
import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.util.DebugLog;

final class BindBankListCallback extends ResponseCallback {
   final MainPayProxy proxy;

   BindBankListCallback(MainPayProxy proxy) {
      this.proxy = proxy;
   }

   @Override
   public final void onFailure(Exception e) {
      e.printStackTrace();
      DebugLog.logError("BindBank_网络错误");
      if(!this.proxy.isActivityFinishing()) {
         this.proxy.hideLoading();
      }

   }

   @Override
   public final void onResponse(HttpResponse response) {
      if(!proxy.isActivityFinishing()) {
         proxy.hideLoading();
         final String json = Decryptor.decrypt(response.content.toString());
         final BankListBean result = ResponseParser.parseBankList(json);
         DebugLog.logError("bindBankListJson = " + json);
         if(result != null) {
            if("0000".equals(result.responseCode)) {
               // Added only on success, so after a failed load the proxy's code input and pay
               // button fields stay unset.
               proxy.addBankCardFooter();
               ((BankListAdapter)proxy.adapter).setBanks(result.banks);
            }
            else {
               Toast.makeText(proxy.activity, result.responseMessage, Toast.LENGTH_SHORT).show();
            }
         }
      }
   }
}
