/*
 * Serializable net-value row for one date, with every value kept as a string.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class NetValueUnit implements Serializable {
	public String date;
	public String total_net_value;
	public String net_value;
	public String daily_change;
}
