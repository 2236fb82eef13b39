/*
 * Serializable plan settings: tips, sub-product info, a retry int and a plan id, plus nested
 * period info whose DateBean holds string arrays for week, fortnight and month along with a date
 * tip.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class FundAutoInvestPlanBean implements Serializable {
    public KeyValue[] tips;
    public PeriodInfoBean period_info;
    public SubProductInfo sub_products;
    public int auto_retry;
    /**
     * This plan_id is an int, while FundAutoInvestBean stores its plan_id as a long, so ids above
     * Integer.MAX_VALUE do not fit here.
     */
    public int plan_id;

    public static class PeriodInfoBean implements Serializable {
        public KeyValue[] period;
        public KeyValue   last_period;
        public DateBean date;
        public String last_date;
    }

    public static class DateBean implements Serializable {
        public String[] week;
        public String[] fortnight;
        public String[] month;
        public String   date_tip;
    }
}
