/*
 * Report data categories, each mapped to the integer code that getType returns.
 */
package com.dranevex.harvest;

/**
 * 上报数据类型
 * 
 */
public enum DataType {
	DEFAULT(0),				//默认为0
	APP(1),					//app列表
	WEIBO(4),//			4：微博；  
	WEIXIN(5);//			5：微信
	
	private int type;

	private DataType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
