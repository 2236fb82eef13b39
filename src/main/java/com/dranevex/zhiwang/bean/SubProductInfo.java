/*
 * Pairs a sub-product type entry with its info entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 子产品信息
 */
public class SubProductInfo implements Serializable {

    public KeyValue type; // 产品类型

    public KeyValue[] infos; // 产品信息

}
