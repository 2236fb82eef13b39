/*
 * Serializable province name paired with an array of its city names.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Province implements Serializable{
	public String province_name;
	public String[] cities;
}
