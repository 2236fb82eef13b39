/*
 * Turns JSON response strings into bean objects. Each parser copies respCode and respMsg into
 * responseCode and responseMessage, then copies known keys from the nested data object into the
 * bean's data part. Every parser creates the result and its data container before parsing and
 * catches all exceptions. Malformed input therefore yields a partly filled bean instead of a
 * throw, and fields whose keys are absent keep the bean's defaults.
 */
package com.dranevex.paysdk.protocol;

import android.text.TextUtils;

import com.dranevex.paysdk.bean.BankListBean;
import com.dranevex.paysdk.bean.MerchantData;
import com.dranevex.paysdk.bean.MerchantPayBean;
import com.dranevex.paysdk.bean.PayFlagBean;
import com.dranevex.paysdk.bean.PayFlagData;
import com.dranevex.paysdk.bean.PayOrderBean;
import com.dranevex.paysdk.bean.PayOrderData;
import com.dranevex.paysdk.bean.PayResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseParser {
	public static MerchantPayBean parseOrderResponse(String response) {
		MerchantPayBean merchantPayBean = new MerchantPayBean();
		merchantPayBean.data = new MerchantData();
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.has("respCode")) {
				merchantPayBean.responseCode = jo.optString("respCode");
			}
			if (jo.has("respMsg")) {
				merchantPayBean.responseMessage = jo.optString("respMsg");
			}
			if (jo.has("data")) {
				// optJSONObject returns null when data is not an object; the has call below then
				// throws, and only the top-level fields stay set.
				jo = jo.optJSONObject("data");
				if (jo.has("merchantId")) {
					merchantPayBean.data.merchantId = jo
							.optString("merchantId");
				}
				if (jo.has("merchantOrderId")) {
					merchantPayBean.data.merchantOrderId = jo
							.optString("merchantOrderId");
				}
				if (jo.has("merchantOrderTime")) {
					merchantPayBean.data.merchantOrderTime = jo
							.optString("merchantOrderTime");
				}
				if (jo.has("orderKey")) {
					merchantPayBean.data.orderKey = jo.optString("orderKey");
				}
				if (jo.has("sign")) {
					merchantPayBean.data.sign = jo.optString("sign");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return merchantPayBean;
	}

	/**
	 * Fills the pay result: amount, completion time, merchant, payment type, request id and state,
	 * each only when its key is present.
	 */
	public static PayResult parsePayResult(String response) {
		PayResult payResult = new PayResult();
		payResult.data = new PayResult.PayResultData();
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.has("respCode")) {
				payResult.responseCode = jo.optString("respCode");
			}
			if (jo.has("respMsg")) {
				payResult.responseMessage = jo.optString("respMsg");
			}
			if (jo.has("data")) {
				jo = jo.optJSONObject("data");
				if (jo.has("")) {
					payResult.data.tradeNo = jo
							.optString("");
				}
				if (jo.has("amount")) {
					payResult.data.amount = jo.optString("amount");
				}
				if (jo.has("completeTime")) {
					payResult.data.completeTime = jo.optString("completeTime");
				}
				if (jo.has("merchId")) {
					payResult.data.merchId = jo.optString("merchId");
				}
				if (jo.has("paymentTp")) {
					payResult.data.paymentTp = jo.optString("paymentTp");
				}
				if (jo.has("reqId")) {
					payResult.data.reqId = jo.optString("reqId");
				}
				if (jo.has("state")) {
					payResult.data.state = jo.optString("state");
				}
				if (jo.has("")) {
					payResult.data.extraInfo = jo
							.optString("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payResult;
	}

	/**
	 * Copies the message response's data fields into the order bean.
	 */
	public static PayOrderBean parseMessageResponse(String response) {
		PayOrderBean payOrderBean = new PayOrderBean();
		payOrderBean.data = new PayOrderData();
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.has("respCode")) {
				payOrderBean.responseCode = jo.optString("respCode");
			}
			if (jo.has("respMsg")) {
				payOrderBean.responseMessage = jo.optString("respMsg");
			}
			if (jo.has("data")) {
				jo = jo.optJSONObject("data");
				// Keys land in differently named fields: msgFlag goes to tradeId, msgType to
				// tradeStatus and token to tradeTime.
				if (jo.has("msgFlag")) {
					payOrderBean.data.tradeId = jo.optString("msgFlag");
				}
				if (jo.has("msgType")) {
					payOrderBean.data.tradeStatus = jo.optString("msgType");
				}
				if (jo.has("token")) {
					payOrderBean.data.tradeTime = jo.optString("token");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payOrderBean;
	}

	/**
	 * Builds the list of bound bank cards. The list starts empty, so a response without bankList
	 * still returns a non-null, empty list.
	 */
	public static BankListBean parseBankList(String response) {
		BankListBean bankList = new BankListBean();
		bankList.banks = new ArrayList<BankListBean.BankDataBean>();
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.has("respCode")) {
				bankList.responseCode = jo.optString("respCode");
			}
			if (jo.has("respMsg")) {
				bankList.responseMessage = jo.optString("respMsg");
			}
			if (jo.has("data")) {
				jo = jo.optJSONObject("data");
				if (jo.has("bankList")) {
					JSONArray ja = jo.optJSONArray("bankList");
					// If bankList is not an array, ja is null, length throws, and the list stays
					// empty.
					int size = ja.length();
					for (int i = 0; i < size; i++) {
						// Reuses jo for each array element, so the outer data object is no longer
						// reachable after this point.
						jo = ja.optJSONObject(i);
						BankListBean.BankDataBean bean = new BankListBean.BankDataBean();
						if (jo.has("bankId")) {
							bean.bankId = jo.optString("bankId");
						}
						if (jo.has("bankName")) {
							bean.bankName = jo.optString("bankName");
						}
						if (jo.has("authCode")) {
							bean.authCode = jo.optString("authCode");
						}
						if (jo.has("cardNoTail")) {
							bean.cardNoTail = jo.optString("cardNoTail");
						}
						if (jo.has("phoneNo")) {
							bean.phoneNo = jo.optString("phoneNo");
						}
						// Entries lacking either bankId or bankName are dropped; an element with
						// only bankName is skipped.
						if (!TextUtils.isEmpty(bean.bankId)
								&& !TextUtils.isEmpty(bean.bankName)) {
							bankList.banks.add(bean);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bankList;
	}

	/**
	 * Reads payFlag and tradeToken from the data object into the pay flag bean.
	 */
	public static PayFlagBean parseTradeResponse(String response) {
		PayFlagBean payFlagBean = new PayFlagBean();
		payFlagBean.data = new PayFlagData();
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.has("respCode")) {
				payFlagBean.responseCode = jo.optString("respCode");
			}
			if (jo.has("respMsg")) {
				payFlagBean.responseMessage = jo.optString("respMsg");
			}
			if (jo.has("data")) {
				jo = jo.optJSONObject("data");
				if (jo.has("payFlag")) {
					payFlagBean.data.payFlag = jo.optString("payFlag");
				}
				if (jo.has("tradeToken")) {
					payFlagBean.data.tradeToken = jo.optString("tradeToken");
				}
				if (jo.has("")) {
					payFlagBean.data.extraInfo = jo
							.optString("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payFlagBean;
	}

}
