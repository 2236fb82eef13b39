/*
 * Serializable investment plan with a unit amount, minimum and maximum counts, a selection flag
 * and detail pairs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 美易客投金额计划
 * 每个计划
 */
public class CrowdFundPlanBean implements Serializable {

    public String name = "";
    public long crowd_fund_plan_id;
    /**
     * The amount is in fen, so a value of 100 means one yuan.
     */
    public long unit_amount; //单位金额，以分为单位
    public int max_count;
    public int min_count;
    public boolean is_selected;
    public KeyValue[] crowd_fund_detail;
}
