/*
 * Serializable holder pairing one province name with its array of city names.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 用于定义保险购买页的收货地址选择模块
 */
public class InsuranceAddressBean implements Serializable{
    public String province;
    public String[] cities;
}
