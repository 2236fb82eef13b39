/*
 * Serializable group of KeyValue detail rows under one title.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class KeyValuesWithTitle implements Serializable{
	public String title;
	public KeyValue[] detail_info;
}
