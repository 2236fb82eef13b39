/*
 * Handles the reply to a PayFlagRequest. It dismisses that request's loading dialog, then decrypts
 * and parses the body and routes by response code. "0000" stores the serial number and opens
 * EasePayActivity on the add-card page or the main pay page. "2002" opens the result page. Any
 * other code, or a failed parse, shows a toast. All UI work is skipped once the owner activity is
 * finishing.
 */
package com.dranevex.paysdk;

import android.content.Intent;
import android.text.TextUtils;

import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.bean.PayFlagBean;
import com.dranevex.paysdk.crypto.Decryptor;
import com.dranevex.paysdk.http.HttpResponse;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.ResponseParser;
import com.dranevex.paysdk.util.DebugLog;
import com.dranevex.paysdk.ui.SharedToastUtil;

/**
 * The Class PayFlagCallback.
 */
final class PayFlagCallback extends ResponseCallback {
	/**
	 * Shares the request's activity, orderInfo and loadingDialog. The dialog only exists after
	 * start() has shown it.
	 */
	final PayFlagRequest owner;

	PayFlagCallback(PayFlagRequest payFlagRequest) {
		owner = payFlagRequest;
	}

	@Override
	public final void onResponse(HttpResponse httpResponse) {

		// While the activity is closing, no dialog is touched and no page is started from its
		// window.
		if (!owner.activity.isFinishing()) {
			if (owner.loadingDialog.isShowing()) {
				owner.loadingDialog.dismiss();
			}
			String responseData = httpResponse.content.toString();
			// The body is decrypted before parsing. A null bean from the parser is handled as a
			// connection failure further down.
			String payFlagJson = Decryptor.decrypt(responseData);
			PayFlagBean payFlagBean = ResponseParser
					.parseTradeResponse(payFlagJson);

			DebugLog.logError("payFlagJson = " + payFlagJson);

			if (payFlagBean != null) {
				if ("0000".equals(payFlagBean.responseCode)) {
					// The serial number is written into the shared OrderInfo before it goes into
					// the Intent, so the next page receives it.
					owner.orderInfo.serialNo = payFlagBean.data.serialNo;
					Intent intent;
					// payMode 1 with an empty authCode (a first card-first payment) goes to the
					// add-card page with the preset bank. payMode 0, or mode 1 with an authCode,
					// goes to main_pay with the payFlag.
					if (PaySdk.payMode == 1
							&& TextUtils.isEmpty(owner.orderInfo.authCode)) { // 卡前置 首次支付 
						intent = new Intent(owner.activity,
								EasePayActivity.class);
						intent.putExtra("activity_proxy",
								"add_bank_card"); // 跳到录卡页面
						BankListBean.BankDataBean bankInfo = new BankListBean.BankDataBean(owner.orderInfo.cardBankId,
								owner.orderInfo.cardBankName);
						intent.putExtra("bank_info", bankInfo);
					} else { //卡后置  或 卡前置二次支付 
						intent = new Intent(owner.activity,
								EasePayActivity.class);
						intent.putExtra("activity_proxy",
								"main_pay");
						intent.putExtra("pay_flag", payFlagBean.data.payFlag);
					}
					// Both branches carry the order and the trade token.
					intent.putExtra("order_info", owner.orderInfo);
					intent.putExtra("trade_token",
							payFlagBean.data.tradeToken);
					owner.activity.startActivity(intent);
				} else if ("2002".equals(payFlagBean.responseCode)) {
						Intent intent = new Intent(owner.activity, EasePayActivity.class);
						intent.putExtra("activity_proxy", "pay_result");
						intent.putExtra("pay_flag_2002", true);
						intent.putExtra("pay_flag_2002_msg", payFlagBean.responseMessage);
						owner.activity.startActivity(intent);
				} else {
					SharedToastUtil.showToast(owner.activity, payFlagBean.responseMessage);
				}
			} else {
				SharedToastUtil.showToast(owner.activity, "未与收银台建立安全连接");
			}
		}

	}

	/**
	 * A network failure is printed and logged, then handled under the same finishing guard as a
	 * normal reply.
	 */
	@Override
	public final void onFailure(Exception exception) {
		exception.printStackTrace();
		DebugLog.logError("payFlag_网络错误");
		if (!owner.activity.isFinishing()) {
			if (owner.loadingDialog.isShowing()) {
				owner.loadingDialog.dismiss();
			}
			SharedToastUtil.showToast(owner.activity, "网络或服务器错误,请稍后重试!");
		}
	}
}
