/*
 * Response code and message plus a PayOrderData payload for an order.
 */
package com.dranevex.paysdk.bean;

public final class PayOrderBean {
	public String responseCode;
	public String responseMessage;
	public PayOrderData data;
}
