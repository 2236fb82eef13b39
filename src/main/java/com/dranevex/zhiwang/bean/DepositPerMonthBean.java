/*
 * Serializable monthly deposit product data holding a list of plans, a chosen plan id, a first-buy
 * flag and a choice tip.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 存管每月添金产品
 */

public class DepositPerMonthBean implements Serializable {

    /**
     * One plan option: month count, unit interest, tags, titles, intro picture and tips, and its
     * plan_id.
     */
    public static class DepositPlan implements Serializable {
        public int month_count;
        public double unit_interest;
        public String prod_intro_choose_tag = ""; //推荐标签
        public String sell_tag = "";

        public String buy_prod_name;
        public String buy_sub_title = "";

        public String prod_intro_pic = ""; //介绍图片
        public KeyValue[] intro_tips; //介绍文案
        public KeyValue choose_period; //选择期限

        public int plan_id;
    }

    /**
     * The flag defaults to false, and choose_tip starts empty.
     */
    public boolean is_first_buy = false;
    public String choose_tip = "";
    public DepositPlan[] plans;
    public int selected_plan_id;


}
