/*
 * Serializable intro holding key-value info lines and an array of SubProductInfo entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class HousePlanIntro implements Serializable {

    public KeyValue[] infos;
    public SubProductInfo[] sub_products;
}
