/*
 * Holds the merchant id, merchant order id and time, order key and signature; toString prints all
 * five, with sign last rather than in field order.
 */
package com.dranevex.paysdk.bean;

public final class MerchantData {
	public String merchantId;
	public String merchantOrderId;
	public String merchantOrderTime;
	public String sign;
	public String orderKey;
	
	public String toString() {
		return "MerchantData{"
				+ "merchantId='" + merchantId + '\''
				+ ", merchantOrderId='" + merchantOrderId + '\''
				+ ", merchantOrderTime='" + merchantOrderTime + '\''
				+ ", orderKey='" + orderKey + '\''
				+ ", sign='" + sign + '\''
				+ '}';
	}
}
