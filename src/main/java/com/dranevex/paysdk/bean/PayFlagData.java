/*
 * Holds a pay flag, trade token, extra info and serial number; toString prints only the first two.
 */
package com.dranevex.paysdk.bean;

public final class PayFlagData {
	public String payFlag;
	public String tradeToken;
	public String extraInfo;
	public String serialNo;
	
	public String toString() {
		return "PayFlagData{"
				+ "payFlag='" + payFlag + '\''
				+ ", tradeToken='" + tradeToken + '\''
				+ '}';
	}
}
