/*
 * One tier of annual rate by holding period, with helpers that format the day range and the
 * percentage.
 */
package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.util.DecimalUtil;

import java.io.Serializable;

public class AnnualRateLayers implements Serializable {
    public int annual_rate; //分
    public int min_days;
    public int max_days;
    public String first_due_date = "";
    public String last_due_date = "";

    public String formatDuration() {
        // e.g. min_days 30 and max_days 90 give "30~90天".
        return min_days + "~" + max_days + "天";
    }

    public String formatInterest() {
        // annual_rate is in hundredths, so 650 becomes 6.5 before formatting, and then "%" is
        // appended.
        return DecimalUtil.formatAmount(annual_rate / 100.0) + "%";
    }

}
