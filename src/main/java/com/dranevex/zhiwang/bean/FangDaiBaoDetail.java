/*
 * Serializable term details: due dates, duration, annual rate and the expected payback date and
 * its text.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class FangDaiBaoDetail implements Serializable {
    public String selected_due_date;
    /**
     * Whole days, held apart from the date strings; nothing here keeps the two in step.
     */
    public int duration_days;
    public int real_annual_rate;
    public String expect_payback_date_desc; //还款日
    public double unit_interest;//每份收益 用于计算补加息份额利息

    public String expect_payback_date;
    public String first_due_date;
    public String last_due_date;
}
