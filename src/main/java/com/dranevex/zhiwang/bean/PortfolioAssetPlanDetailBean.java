/*
 * Serializable plan detail with plans, targets, pay dates (description, tip and date entries), a
 * warning string, actions, and an end alert that reuses MsgAlert.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PortfolioAssetPlanDetailBean implements Serializable {

    public KeyValue[] plans;
    public KeyValue[] targets;
    public PayDates pay_dates;
    public String warn;
    public KeyValue[] actions;
    public MsgAlert end_alert;

    public static class PayDates implements Serializable {
        public String desc;
        public String tip;
        public KeyValue[] dates;
    }
}
