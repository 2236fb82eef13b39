/*
 * Serializable coupon record. It holds numeric type codes as static fields, the coupon's own type,
 * state, expiry and amounts, and a nested array of steps that pair an amount with extra rates.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Coupon implements Serializable {
    /**
     * These type codes are static but not final, so any code can change their values at runtime.
     * Compare coupon_type against these fields rather than repeating the numbers.
     */
    public static int COUPON_TYPE_ADD_INTEREST = 1;
    public static int COUPON_TYPE_CASH = 2;
    public static int COUPON_TYPE_MINUS = 3;
    public static int COUPON_TYPE_MULTIPLE = 4;
    public static int COUPON_TYPE_FANXIAN = 8;   //返现

    public static int COUPON_TYPE_FEE_FREE = 7;

    public long coupon_id;
    public String coupon_type_name;
    public int coupon_type;
    public String display_name;
    public String used_description;
    public String used_description_discount;
    /** 有效期*/
    public long expire_at;
    public int state;
    public String description;
    public String interest_desc;
    public String tip;
    public long amount;

    /** 加息劵或翻倍劵限额*/
    public long limit_amount;
    public AddUnitInterestStep[] add_unit_interest_steps;
    public double unit_interest;
    public double month_unit_interest;

    public String annual_rate_str;

    /**
     * Each step pairs an amount with the extra annual rate and unit interest that go with it, and
     * also holds a list form and a display string of the rate.
     */
    public static class AddUnitInterestStep implements Serializable {
        public double amount;
        public double add_annual_rate;
        public double add_unit_interest;
        public double[] add_unit_interest_list;
        public String add_annual_rate_str;
    }
}
