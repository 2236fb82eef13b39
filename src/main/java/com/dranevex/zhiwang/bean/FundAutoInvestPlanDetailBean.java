/*
 * Serializable auto-invest plan detail: a card pair plus history, plan info, pay date and action
 * arrays.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class FundAutoInvestPlanDetailBean implements Serializable {
    public KeyValue card;
    public KeyValue[] history;
    public KeyValue[] plan_info;
    public KeyValue[] pay_date;
    public KeyValue[] action;
}
