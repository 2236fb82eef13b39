/*
 * Serializable settings for an insurance purchase page: lower and upper unit counts, the amount
 * per unit, help and user-info tips, declaration text and disclaimer text.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 用于定义保险购买页的部分模块
 */
public class InsuranceInfoBean implements Serializable {
    public String help_tip;
    public int min_unit_count;
    public int max_unit_count;
    /** 每份保额 */
    public int unit_amount;
    public KeyValue[] user_info_tips;
    public String declaration;
    /** 免责声明 */
    public String disclaimer;
}
