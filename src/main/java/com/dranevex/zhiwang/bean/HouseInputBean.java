/*
 * Serializable house plan inputs, all kept as strings: first and monthly invest amounts, plan
 * time, total needed and current total.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class HouseInputBean implements Serializable {

    public String planned_first_invest_amount;
    public String monthly_invest_amount;
    public String plan_time;
    public String total_need;
    public String current_total;
}
