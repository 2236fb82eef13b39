/*
 * Serializable account view that groups item pairs, a protocol entity and a list of products.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

//理财金账户
public class BalanceAccount implements Serializable {

    public KeyValue[] account_items;

    public ProtocolEntity protocol_entity;

    public Product[] products;
}
