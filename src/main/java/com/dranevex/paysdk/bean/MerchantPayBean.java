/*
 * Wraps a response code and message around a MerchantData payload; toString nests that payload's
 * own text.
 */
package com.dranevex.paysdk.bean;

public final class MerchantPayBean {
	public String responseCode;
	public String responseMessage;
	public MerchantData data;
	
	public String toString() {
		return "MerchantPayBean{"
				+ "respMsg='" + responseMessage + '\''
				+ ", respCode='" + responseCode + '\''
				+ ", data=" + data
				+ '}';
	}
}
