/*
 * Serializable holder of an added annual rate as a number, plus display strings for the base,
 * added and image rates.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AnnualRateInfoBean implements Serializable {

    public double added_annual_rate; // 处理到分，处理方法和annual_rate相同.
    public String added_annual_rate_str;

    public String annual_rate_str;
    public String img_added_annual_rate_str;
}
