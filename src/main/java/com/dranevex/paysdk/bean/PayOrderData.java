/*
 * Holds a trade's id, status and time, all as strings.
 */
package com.dranevex.paysdk.bean;

public final class PayOrderData {
	public String tradeId;
	public String tradeStatus;
	public String tradeTime;
}
