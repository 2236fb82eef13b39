/*
 * Serializable data for one asset record, with its reinvest status and tip lists. The four
 * is-methods each compare cont_invest_status with exactly one CI_ code, so at most one of them is
 * true.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AssetRecord implements Serializable {
    /**
     * Marks a status that has not been set. None of the is-methods returns true for it.
     */
    public final static int CI_DEFAULT = Integer.MIN_VALUE;
    public final static int CI_DISABLE = -1;
    public final static int CI_ENABLE = 0;
    public final static int CI_REINVESTED = 2;
    public final static int CI_MODIFY_ENABLE = 1;

    public long asset_id;
    public long product_id;
    public boolean is_payback;//回款状态，是否是往期
    public String due_proc_method_str = ""; //赎回周期
    public int due_proc_method;
    public boolean is_virtual;//赎回期限是否为随时赎回
    public String asset_type = "normal";
    public Product.FundRateDataSet prod_intro_fund_pic;

    public KeyValue[] asset_detail_tips;
    public KeyValue[] asset_tips;
    public KeyValue[] related_url_tips;

    /**
     * Starts at CI_DEFAULT, so until a value is assigned, every status check returns false.
     */
    public int cont_invest_status = CI_DEFAULT;
    public String cont_invest_icon = "";
    public Reinvest cont_invest;

    public String detail_url = "";
    public String asset_title = "";

    /**
     * cont_invest_status等于{@link #CI_MODIFY_ENABLE}时，用户可以对续投方式进行修改
     *
     * @return true,如果用户可以对续投方式进行修改；false，如果用户不能对续投方式进行修改。
     */
    public boolean isModifyEnable() {
        return cont_invest_status == CI_MODIFY_ENABLE;
    }

    public boolean isReinvestDisable() {
        return cont_invest_status == CI_DISABLE;
    }

    public boolean isReinvestEnable() {
        return cont_invest_status == CI_ENABLE;
    }

    /**
     * 是否续投过
     * 根据cont_invest_status status=2,是本期续投过项目
     * @return true,如果续投过; false，如果没有续投过。
     */
    public boolean isReinvested() {
        return cont_invest_status == CI_REINVESTED;
    }
}
