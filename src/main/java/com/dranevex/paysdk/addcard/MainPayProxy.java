/*
 * Drives the quick-pay page: it shows the order header above a list of cards and, once a card is
 * chosen, collects an SMS code and submits the payment. onCreate picks one of three setups. With
 * payMode 1 and an order authCode, it shows a single card built from the order, plus the SMS
 * footer. Otherwise pay_flag "01" loads all banks into a BankSimpleAdapter, and "02" loads bound
 * cards into a BankListAdapter, each through its own callback. Requesting a code starts a
 * one-second Timer task and posts fastGetSmsAuthCode.htm; paying needs a six-character code and
 * smsInfo, then posts fastPay.htm. Results leave through PaySdk's handler before the page
 * finishes.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dranevex.paysdk.PaySdk;
import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.adapter.BankListAdapter;
import com.dranevex.paysdk.adapter.BankSimpleAdapter;
import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.bean.PayOrderData;
import com.dranevex.paysdk.bean.PayResult;
import com.dranevex.paysdk.http.RequestParams;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.NetworkUtils;
import com.dranevex.paysdk.protocol.RequestClient;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.ui.BankListView;
import com.dranevex.paysdk.ui.QuickPayHeaderView;
import com.dranevex.paysdk.ui.SmsCodeView;
import com.dranevex.paysdk.ui.SharedToastUtil;
import com.dranevex.paysdk.util.DebugLog;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONObject;

public final class MainPayProxy extends BasePage implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener {
   /**
    * Holds a BankSimpleAdapter or a BankListAdapter depending on the onCreate branch; callbacks
    * and click handlers cast it to match. It stays null without order_info, or when pay_flag is
    * neither "01" nor "02".
    */
   BaseAdapter adapter;
   private final ResponseCallback bankListCallback = new BankListCallback(this);
   private final ResponseCallback bindListCallback = new BindBankListCallback(this);
   private ListView bankListView;
   private ImageButton clearButton;
   /**
    * confirmButton, codeEdit, resendButton and clearButton are all null until addBankCardFooter
    * runs.
    */
   Button confirmButton;
   int countdown;
   EditText codeEdit;
   MainPayCountdownHandler handler;
   private QuickPayHeaderView headerView;
   private final ResponseCallback fastPayCallback = new PayResultCallback(this);
   /**
    * The last result returned by a child page; both the 30001 report and the close click send it
    * to PaySdk's handler.
    */
   private PayResult payResult;
   private OrderInfo orderInfo;
   private RequestClient payService;
   /**
    * Never assigned in this class; the pay click refuses to submit while it is null.
    */
   PayOrderData smsInfo;
   Button resendButton;
   private Timer timer;
   private MainPayCountdownTask countdownTask;
   private String tradeToken;

   /**
    * Builds the SMS footer and wires its controls to this page. The pay button starts disabled
    * until afterTextChanged sees six characters. Passing false to addFooterView makes the footer
    * unselectable, so it never reaches onItemClick. Called from onCreate for payMode 1 and from
    * BindBankListCallback after a successful load.
    */
   final void addBankCardFooter() {
      SmsCodeView footer = new SmsCodeView(this.activity);
      this.confirmButton = footer.getPayButton();
      this.confirmButton.setOnClickListener(this);
      this.confirmButton.setEnabled(false);
      this.resendButton = footer.getSendCodeButton();
      this.resendButton.setOnClickListener(this);
      this.codeEdit = footer.getCodeInput();
      this.codeEdit.addTextChangedListener(this);
      this.codeEdit.setOnFocusChangeListener(this);
      this.clearButton = footer.getClearButton();
      this.clearButton.setOnClickListener(this);
      this.bankListView.addFooterView(footer, null, false);
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      // The clear button is only toggled while the input has focus; onFocusChange handles focus
      // changes.
      if(this.codeEdit.isFocused()) {
         if(TextUtils.isEmpty(editable.toString())) {
            this.clearButton.setVisibility(View.INVISIBLE);
         } else if(this.clearButton.getVisibility() != 0) {
            this.clearButton.setVisibility(View.VISIBLE);
         }
      }

      // Enabled only at exactly six characters: "12345" and "1234567" both leave the pay button
      // disabled.
      if(editable.toString().length() == 6) {
         this.confirmButton.setEnabled(true);
      } else {
         this.confirmButton.setEnabled(false);
      }

      this.codeEdit.setTextColor(ColorRes.TEXT_NORMAL);
   }

   @Override
   public final void beforeTextChanged(CharSequence s, int start, int before, int after) {
   }

   /**
    * Timer.cancel discards its scheduled runs, and nulling both fields makes the next code request
    * create a fresh Timer and task.
    */
   final void cancelTimers() {
      this.countdown = 0;
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

      if(this.countdownTask != null) {
         this.countdownTask.cancel();
         this.countdownTask = null;
      }

   }

   /**
    * Stops the countdown and re-enables the code button under the retry label; it is static and
    * takes the proxy as its argument.
    */
   static void resetResendButton(MainPayProxy proxy) {
      proxy.cancelTimers();
      proxy.resendButton.setText("重新获取");
      proxy.resendButton.setEnabled(true);
   }

   @Override
   public final void onActivityResult(int resultCode, Intent intent) {
      // The returned pay_result is stored whatever the code, so a later close click still reports
      // it.
      if(intent != null) {
         this.payResult = intent.getParcelableExtra("pay_result");
         DebugLog.logError("执行MainPayProxy_onActivityResult = " + this.payResult.toString());
      }

      // Only 30001 is reported to the SDK handler, with what set to the result code, before this
      // page finishes.
      switch(resultCode) {
      default:
         break;
      case 30001:
         Message message = Message.obtain();
         message.what = resultCode;
         message.obj = this.payResult;
         PaySdk.getHandler().sendMessage(message);
         this.finishActivity();
      }

   }

   @Override
   public final void onClick(View v) {
      // expand is flipped for the header toggle, and valid decides whether the payment request is
      // sent.
      boolean expand = true;
      boolean valid = true;
      switch(v.getId()) {
      case 538251320:
         // Both request clicks check connectivity first and return after a toast, leaving the
         // buttons untouched.
         if(!NetworkUtils.isNetworkAvailable(this.activity)) {
            SharedToastUtil.showToast(this.activity, "网络或服务器错误,请稍后重试!");
            return;
         }

         // Only a BankListAdapter has a selected card; with a BankSimpleAdapter this click does
         // nothing.
         if(this.adapter instanceof BankListAdapter) {
            this.showLoading();
            this.resendButton.setEnabled(false);
            this.countdown = 0;
            // An existing Timer and task are reused; only cancelTimers clears them.
            if(this.timer == null) {
               this.timer = new Timer();
            }

            if(this.countdownTask == null) {
               this.countdownTask = new MainPayCountdownTask(this);
            }

            // The countdown restarts at 0, and the task runs at once and then every 1000 ms.
            this.timer.schedule(this.countdownTask, 0L, 1000L);
            // The selected card's authCode goes into the request, and its phoneNo goes to the
            // callback that handles the reply.
            int position = ((BankListAdapter)this.adapter).getSelectedPosition();
            BankListBean.BankDataBean bank = ((BankListAdapter)this.adapter).getBank(position);
            String token = this.tradeToken;
            JSONObject request = new JSONObject();

            try {
               request.put("channelId", this.orderInfo.channelId);
               request.put("merchId", this.orderInfo.merchId);
               request.put("bizId", this.orderInfo.bizId);
               request.put("tradeToken", token);
               request.put("authCode", bank.authCode);
            } catch (Exception e) {
               e.printStackTrace();
            }

            RequestParams params = new RequestParams();
            params.put("data", this.payService.buildRequest(request));
            RequestClient.post("fastGetSmsAuthCode.htm", params, new MainPaySmsCodeCallback(this, bank.phoneNo));
         }
         break;
      case 538251328:
         String smsCode = this.codeEdit.getText().toString().trim();
         if(!NetworkUtils.isNetworkAvailable(this.activity)) {
            SharedToastUtil.showToast(this.activity, "网络或服务器错误,请稍后重试!");
            return;
         }

         // Checks run in order: a blank or short trimmed code toasts first, then a missing
         // smsInfo; either one clears valid.
         if(!TextUtils.isEmpty(smsCode) && smsCode.length() >= 6) {
            if(this.smsInfo == null) {
               Toast.makeText(this.activity, "请先获取验证码", Toast.LENGTH_SHORT).show();
               valid = false;
            }
         } else {
            Toast.makeText(this.activity, "请正确输入验证码", Toast.LENGTH_SHORT).show();
            valid = false;
         }

         if(valid) {
            this.showLoading();
            this.confirmButton.setEnabled(false);
            int payPosition = ((BankListAdapter)this.adapter).getSelectedPosition();
            BankListBean.BankDataBean payBank = ((BankListAdapter)this.adapter).getBank(payPosition);
            String payToken = this.tradeToken;
            String authCode = payBank.authCode;
            // The SMS data's tradeTime is sent as token and its tradeId as msgFlag.
            String smsToken = this.smsInfo.tradeTime;
            String msgFlag = this.smsInfo.tradeId;
            JSONObject payRequest = new JSONObject();

            try {
               payRequest.put("channelId", this.orderInfo.channelId);
               payRequest.put("merchId", this.orderInfo.merchId);
               payRequest.put("bizId", this.orderInfo.bizId);
               payRequest.put("tradeToken", payToken);
               payRequest.put("authCode", authCode);
               payRequest.put("smsCode", smsCode);
               payRequest.put("token", smsToken);
               payRequest.put("msgFlag", msgFlag);
            } catch (Exception e) {
               e.printStackTrace();
            }

            RequestParams payParams = new RequestParams();
            payParams.put("data", this.payService.buildRequest(payRequest));
            // fastPayCallback is built once with this page, so every pay attempt shares it.
            RequestClient.post("fastPay.htm", payParams, this.fastPayCallback);
         }
         break;
      case 538251329:
         // Toggles the header between expanded and collapsed.
         if(this.headerView != null) {
            QuickPayHeaderView header = this.headerView;
            if(this.headerView.isExpanded()) {
               expand = false;
            }

            header.setExpanded(expand);
         }
         break;
      case 538251352:
         // Clearing the text triggers afterTextChanged, which disables the pay button.
         this.codeEdit.setText("");
         return;
      case 538251297:
         // Unlike the 30001 path in onActivityResult, what stays 0 here, and obj carries whatever
         // payResult holds, which may be null.
         Message message = Message.obtain();
         message.obj = this.payResult;
         PaySdk.getHandler().sendMessage(message);
         this.finishActivity();
      default:
         return;
      }

   }

   @Override
   public final void onCreate() {
      this.payService = RequestClient.getInstance(this.activity);
      this.setContentView(new BankListView(this.activity));
      this.headerView = new QuickPayHeaderView(this.activity);
      this.bankListView = (ListView)this.findViewById(538251300);
      this.headerView.getArrowButton().setOnClickListener(this);
      this.bankListView.setOnItemClickListener(this);
      this.findViewById(538251297).setOnClickListener(this);
      this.handler = new MainPayCountdownHandler(this);
      Intent intent = this.activity.getIntent();
      this.orderInfo = intent.getParcelableExtra("order_info");
      this.tradeToken = intent.getStringExtra("trade_token");
      // Without order_info nothing is loaded: no header, no adapter and no request.
      if(this.orderInfo != null) {
         this.headerView.bindOrderInfo(this.orderInfo);
         // The header takes list position 0, so every adapter row sits one position later in
         // onItemClick.
         this.bankListView.addHeaderView(this.headerView, null, false);
         // In this case no server list is fetched; the single card from the order is shown with
         // the SMS footer straight away.
         if(PaySdk.payMode == 1 && !TextUtils.isEmpty(this.orderInfo.authCode)) {
            this.adapter = new BankListAdapter(this.activity.getApplicationContext(), false);
            this.addBankCardFooter();
            this.bankListView.setAdapter(this.adapter);
            ArrayList banks = new ArrayList();
            String cardNo = this.orderInfo.cardNo;
            // Only the last four digits of the card number are shown.
            banks.add(new BankListBean.BankDataBean(this.orderInfo.cardBankId, this.orderInfo.cardBankName, this.orderInfo.authCode, cardNo.substring(cardNo.length() - 4, cardNo.length()), this.orderInfo.phoneNo));
            ((BankListAdapter)this.adapter).setBanks(banks);
         } else {
            // Any pay_flag other than "01" or "02" sends no request and leaves adapter null when
            // it is attached below.
            String payFlag = intent.getStringExtra("pay_flag");
            if("01".equals(payFlag)) {
               // Each adapter type is paired with the callback that casts to it: BankSimpleAdapter
               // with bankListCallback, BankListAdapter with bindListCallback.
               this.adapter = new BankSimpleAdapter(this.activity.getApplicationContext(), true);
               String token = this.tradeToken;
               JSONObject request = new JSONObject();

               try {
                  request.put("channelId", this.orderInfo.channelId);
                  request.put("merchId", this.orderInfo.merchId);
                  request.put("bizId", this.orderInfo.bizId);
                  request.put("tradeToken", token);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               RequestParams params = new RequestParams();
               params.put("data", this.payService.buildRequest(request));
               RequestClient.post("getBankList.htm", params, this.bankListCallback);
            } else if("02".equals(payFlag)) {
               this.adapter = new BankListAdapter(this.activity.getApplicationContext(), true);
               String token = this.tradeToken;
               JSONObject request = new JSONObject();

               try {
                  request.put("channelId", this.orderInfo.channelId);
                  request.put("merchId", this.orderInfo.merchId);
                  request.put("bizId", this.orderInfo.bizId);
                  request.put("tradeToken", token);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               RequestParams params = new RequestParams();
               params.put("data", this.payService.buildRequest(request));
               RequestClient.post("getBindBankList.htm", params, this.bindListCallback);
            }

            // Attached before any reply arrives; the callbacks fill the adapter already in place.
            this.bankListView.setAdapter(this.adapter);
         }
      }

   }

   @Override
   public final void onDestroy() {
      // Stopping the Timer and removing every queued message (a null token matches all) keeps
      // countdown ticks from reaching a destroyed page.
      this.cancelTimers();
      if(this.handler != null) {
         this.handler.removeCallbacksAndMessages(null);
      }

   }

   @Override
   public final void onFocusChange(View v, boolean hasFocus) {
      // Only the code input registers this listener. The clear button shows only while that input
      // is focused and non-empty.
      switch(v.getId()) {
      case 538251321:
         if(!hasFocus) {
            this.clearButton.setVisibility(View.INVISIBLE);
         } else {
            if(TextUtils.isEmpty(this.codeEdit.getText().toString())) {
               this.clearButton.setVisibility(View.INVISIBLE);
            } else {
               this.clearButton.setVisibility(View.VISIBLE);
            }

            this.codeEdit.setTextColor(ColorRes.TEXT_NORMAL);
         }
      default:
      }
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      // Item clicks are ignored in payMode 1, where the list holds only the card from the order.
      if(parent.getId() == 538251300 && PaySdk.payMode != 1) {
         Intent addCardIntent;
         // Positions include the header row, so position - 1 is the adapter index: tapping the
         // first card gives position 1 and selects index 0.
         if(this.adapter instanceof BankListAdapter) {
            // The row after the last bank opens the full bank list.
            if(position == this.adapter.getCount()) {
               Intent bankListIntent = new Intent(this.activity, EasePayActivity.class);
               bankListIntent.putExtra("activity_proxy", "bank_list");
               bankListIntent.putExtra("order_info", this.orderInfo);
               bankListIntent.putExtra("trade_token", this.tradeToken);
               this.startIntentForResult(bankListIntent);
            } else {
               ((BankListAdapter)this.adapter).setSelectedPosition(position - 1);
            }
         } else if(this.adapter instanceof BankSimpleAdapter) {
            // With the all-banks list, a tap opens the add_bank_card page for that bank, again
            // offset by the header row.
            addCardIntent = new Intent(this.activity, EasePayActivity.class);
            addCardIntent.putExtra("activity_proxy", "add_bank_card");
            addCardIntent.putExtra("bank_info", ((BankSimpleAdapter)this.adapter).getBank(position - 1));
            addCardIntent.putExtra("order_info", this.orderInfo);
            addCardIntent.putExtra("trade_token", this.tradeToken);
            this.startIntentForResult(addCardIntent);
         }
      }

   }

   @Override
   public final void onResume() {
   }

   @Override
   public final void onTextChanged(CharSequence s, int start, int before, int count) {
   }
}
