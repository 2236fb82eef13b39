/*
 * Generic serializable key/value row with extra display fields. Every String field starts as an
 * empty string rather than null, and status starts at zero.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class KeyValue implements Serializable {
	public String key = "";
	public String value = "";
	public String id = "";
	public String extra = "";
	public String icon = "";
	public String target = "";
	public String desc = "";
	public int status;
	public String unit = "";
}
