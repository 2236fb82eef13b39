/*
 * Serializable redeem result holding step entries and action entries as key-value arrays.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PensionRedeemResult implements Serializable {

    public KeyValue[] steps;
    public KeyValue[] actions;
}
