/*
 * Carries one list section: its id, name, description, sub-name, info entries and Product list.
 * The GROUP_ constants are group_id values; Product.isGroupXxx compares a product's group_id
 * against several of them, some through the constant and some through an equal string literal, so
 * changing a value here does not update those literal checks.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

// 产品分组信息，包含一组产品和这组产品的分组信息
public class ProductGroup implements Serializable {
    public int unique_id;
    public KeyValue[] info;
    public String group_id;
    public String group_name;
    public String group_desc;
    public String group_sub_name;
    /**
     * Each Product also has its own group_id field; nothing in this class keeps it in step with
     * this group's group_id.
     */
    public List<Product> products;

    public static final String GROUP_SUIXINBAO = "suixinbao";
    public static final String GROUP_CROWD_FUND = "crowd_fund"; // 众筹
    public static final String GROUP_LIQUIDATE = "liquidate";
    public static final String GROUP_HJS_LIQUIDATE = "hjs_liquidate";// 互金所通用钱包
    public static final String GROUP_FUND = "fund"; // 基金
    public static final String GROUP_FUND_SUBJECT = "fund_subject"; // 投资方案
    public static final String GROUP_AUTO_INVEST = "auto_invest"; // 定投风格基金
    public static final String GROUP_SPECIAL = "special";
    /**
     * Not the same string as Product.CHANNEL_PORTFOLIO; Product.isGroupFundPortfolio reads this
     * constant.
     */
    public static final String GROUP_FUND_PORTFOLIO = "fund_portfolio";
    public static final String GROUP_NORMAL = "normal";
    public static final String GROUP_PORTFOLIO_PENSION = "portfolio_pension"; // 智投养老计划
    public static final String GROUP_BANNER = "banner";
    public static final String GROUP_PRIVILEGE = "privilege"; // 我享计划
    public static final String GROUP_OPERATION_GROUP = "operation_group";
    public static final String GROUP_BEGINNER_GROUP = "beginner_group";

    //以下为前端需要
    public static final String GROUP_SOLD_OUT = "sold_out";
}
