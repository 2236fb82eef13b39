/*
 * Serializable fund entry; items holds rows, and each row is a list of key-value pairs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 具体的基金数据
 */
public class GroupedFundProfitBean implements Serializable {
    public String number;//基金代码
    public String product_id;

    public String name;//名称
    public List<List<KeyValue>> items;
}
