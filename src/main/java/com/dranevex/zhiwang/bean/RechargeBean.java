/*
 * Serializable pair of recharge KeyValue rows and a protocol entity.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class RechargeBean implements Serializable {

    public KeyValue[] recharge_info;

    public ProtocolEntity protocol_entity;

}
