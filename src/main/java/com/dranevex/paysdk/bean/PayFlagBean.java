/*
 * Wraps a response code and message around a PayFlagData payload; toString nests the payload's own
 * text.
 */
package com.dranevex.paysdk.bean;

public final class PayFlagBean {
	public String responseCode;
	public String responseMessage;
	public PayFlagData data;
	
	public String toString() {
		return "PayFlagBean{"
				+ "respMsg='" + responseMessage + '\''
				+ ", respCode='" + responseCode + '\''
				+ ", data=" + data
				+ '}';
	}
}
