/*
 * Asks the server for a pay flag to start a payment. start() shows a loading dialog, copies the
 * order fields into a JSON object, has RequestClient turn it into the "data" parameter, and posts
 * it to getPayFlag.htm. The reply goes to a PayFlagCallback that reads this object's
 * package-visible activity, orderInfo and loadingDialog fields.
 */
package com.dranevex.paysdk;

import android.app.Activity;

import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.http.RequestParams;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.protocol.RequestClient;
import com.dranevex.paysdk.ui.LoadingDialog;

import org.json.JSONObject;

/**
 * The Class PayFlagRequest.
 */
public final class PayFlagRequest {
	/**
	 * activity 跳转支付页面
	 */
	Activity activity;
	/**
	 * 传入参数
	 */
	OrderInfo orderInfo;

	/**
	 * Null until start() runs. PayFlagCallback dismisses it.
	 */
	LoadingDialog loadingDialog;
	/**
	 * Built with this at field initialisation, so the callback always refers to this request's
	 * fields.
	 */
	private final ResponseCallback callback = new PayFlagCallback(this);
	private RequestClient apiClient;

	public PayFlagRequest(Activity activity, OrderInfo orderInfo) {
		this.activity = activity;
		this.orderInfo = orderInfo;
		apiClient = RequestClient.getInstance(this.activity);
	}

	public final void start() {
		// When the activity is finishing, no dialog is created and no request is sent, so the
		// callback never sees a null dialog.
		if (!activity.isFinishing()) {
			loadingDialog = new LoadingDialog(activity);
			loadingDialog.show();
		} else {
			return;
		}
		JSONObject jsonObject = new JSONObject();
		// With org.json, put with a null value drops the key, so an unset order field is left out
		// of the request. A put failure is only printed, and whatever was added is still sent.
		try {
			jsonObject.put("channelId", orderInfo.channelId);
			jsonObject.put("merchId", orderInfo.merchId);
			jsonObject.put("userID", orderInfo.userId);
			jsonObject.put("txnTp", orderInfo.txnTp);
			jsonObject.put("paymentTp", orderInfo.paymentTp);
			jsonObject.put("bizId", orderInfo.bizId);
			jsonObject.put("bizTp", orderInfo.bizTp);
			jsonObject.put("identType", orderInfo.identType);
			jsonObject.put("ccy", orderInfo.ccy);
			jsonObject.put("bankId", orderInfo.bankId);
			jsonObject.put("notifyUrl", orderInfo.notifyUrl);
			jsonObject.put("cardTp", orderInfo.cardTp);
			jsonObject.put("acqId", orderInfo.acqId);
			
			jsonObject.put("loanProtocol", orderInfo.loanProtocol);
			jsonObject.put("investProtocol", orderInfo.investProtocol);
			jsonObject.put("productInfo", orderInfo.productInfo);
			jsonObject.put("productNum", orderInfo.productNum);
			jsonObject.put("description", orderInfo.description);
			jsonObject.put("remark", orderInfo.remark);
			jsonObject.put("amount", orderInfo.amount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RequestParams requestParams = new RequestParams();
		// buildRequest turns the JSON into the string sent as "data". Its format is set by
		// RequestClient.
		String json = apiClient.buildRequest(jsonObject);
		requestParams.put("data", json);

		// The reply or the network failure is handled by callback.
		RequestClient.post("getPayFlag.htm", requestParams, callback);
	}
}
