/*
 * Shows a list of all banks and lets the user pick one to add a card for. onCreate reads
 * order_info and trade_token from the launching intent and posts getBankList.htm.
 * BankListProxyCallback fills the adapter when the reply arrives. Tapping a row opens the
 * add_bank_card page for that bank with the same order and token. When that page returns 30001 or
 * 30002, the result is passed on and this page closes.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.adapter.BankSimpleAdapter;
import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.http.RequestParams;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.RequestClient;
import com.dranevex.paysdk.ui.BankListPageView;
import com.dranevex.paysdk.util.DebugLog;

import org.json.JSONObject;

public final class BankListProxy extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener {
   /**
    * Package-visible so BankListProxyCallback can set the loaded banks on it.
    */
   BankSimpleAdapter adapter;
   private final ResponseCallback bankListCallback = new BankListProxyCallback(this);
   private ListView bankListView;
   private OrderInfo orderInfo;
   private RequestClient payService;
   private String tradeToken;

   @Override
   public final void onActivityResult(int resultCode, Intent intent) {
      DebugLog.logError("BankListProxy_onActivityResult" + resultCode);
      // Any other code is ignored and the page stays open; 30001 and 30002 pass on the returned
      // intent, or just the code when none came back, and then close this page.
      switch(resultCode) {
      default:
         return;
      case 30001:
      case 30002:
         if(intent != null) {
            this.setResultWithIntent(resultCode, intent);
         } else {
            this.setResultCode(resultCode);
         }

         this.finishActivity();
      }
   }

   @Override
   public final void onClick(View view) {
      switch(view.getId()) {
      case 538251297:
         this.finishActivity();
      default:
      }
   }

   @Override
   public final void onCreate() {
      this.setContentView(new BankListPageView(this.activity));
      this.bankListView = (ListView)this.findViewById(538251330);
      ((TextView)this.findViewById(538251298)).setText("银行列表");
      this.findViewById(538251297).setOnClickListener(this);
      this.bankListView.setOnItemClickListener(this);
      this.payService = RequestClient.getInstance(this.activity);
      this.adapter = new BankSimpleAdapter(this.activity.getApplicationContext(), false);
      this.bankListView.setAdapter(this.adapter);
      Intent intent = this.activity.getIntent();
      this.orderInfo = intent.getParcelableExtra("order_info");
      this.tradeToken = intent.getStringExtra("trade_token");
      // Without an order or a non-empty token, no request is made and the list stays empty with no
      // loading indicator.
      if(this.orderInfo != null && !TextUtils.isEmpty(this.tradeToken)) {
         this.showLoading();
         String token = this.tradeToken;
         JSONObject request = new JSONObject();

         // A failed put is only logged, so the request is still sent with whatever fields were set
         // before it.
         try {
            request.put("channelId", this.orderInfo.channelId);
            request.put("merchId", this.orderInfo.merchId);
            request.put("bizId", this.orderInfo.bizId);
            request.put("tradeToken", token);
         } catch (Exception e) {
            e.printStackTrace();
         }

         RequestParams params = new RequestParams();
         // The JSON goes through payService.buildRequest and travels as the single "data" form
         // field. The reply reaches BankListProxyCallback, which hides the loading shown above.
         params.put("data", this.payService.buildRequest(request));
         RequestClient.post("getBankList.htm", params, this.bankListCallback);
      }
   }

   @Override
   public final void onDestroy() {
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      // No header row is added to this list, so position is used directly as the adapter index.
      Intent intent = new Intent(this.activity, EasePayActivity.class);
      intent.putExtra("activity_proxy", "add_bank_card");
      intent.putExtra("bank_info", this.adapter.getBank(position));
      intent.putExtra("order_info", this.orderInfo);
      intent.putExtra("trade_token", this.tradeToken);
      // The add-card page's result comes back through onActivityResult above.
      this.startIntentForResult(intent);
   }

   @Override
   public final void onResume() {
   }
}
