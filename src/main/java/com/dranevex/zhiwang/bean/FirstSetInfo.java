/*
 * Serializable group of key-value entries for hold advice, composition, amount, fund and p2p
 * savings, and step info; both HousePlan and PensionPlan embed it.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class FirstSetInfo implements Serializable {

    public KeyValue[] hold_advice;
    public KeyValue[] composition;
    public KeyValue amount;
    public KeyValue[] fund_saving;
    public KeyValue[] p2p_saving;
    public KeyValue   step_info;

}
