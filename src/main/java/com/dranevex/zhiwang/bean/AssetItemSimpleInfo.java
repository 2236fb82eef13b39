/*
 * Summary of one asset as shown in lists, and the base class of AssetItemRecord.
 * cont_invest_status drives the four reinvest predicates, and payback_assets nests further
 * summaries of this same type.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AssetItemSimpleInfo implements Serializable {

    public static String TYPE_UPDATE = "update";

    public String channel = "";

    // 基础有的字段
    public String asset_title;
    public String interest_tip;

    public boolean is_asset_portfolio_pension_p2p_in_plan;

    public String asset_type;

    public String fund_type; // 基金类型

    public long asset_id;
    public String detail_url;

    public int asset_status_tip_type;
    public String asset_status_tip; // hoho/定期chip
    public String asset_status_tip_add;
    public KeyValue[] asset_tips;

    public KeyValue[] sort_info; // 赎回冷静期.

    /**
     * Integer.MIN_VALUE marks a status that was never set, and in that case all four predicates
     * below return false.
     */
    public int cont_invest_status = Integer.MIN_VALUE; // 0:可续投, 1:修改当次自动续投, 2:已续投,
                                                       // -1:不可续投，不显示
                                                       // 新字段，兼容老版本.

    public String cont_invest_icon;

    public String liquidate_icon;

    // refactor suixinbao
    public Reinvest cont_invest;

    // 收益详情页round list
    public AssetItemSimpleInfo[] payback_assets;

    // pension
    public  String action_icon; // 中老年组合 跳中老年组合详情页的logo

    /**
     * Each predicate tests exactly one code: 0 means reinvesting is possible, 1 means it can be
     * modified, 2 means already reinvested, and -1 means disabled.
     */
    public boolean isReinvestEnable() {
        return cont_invest_status == 0;
    }

    public boolean isReinvested() {
        return cont_invest_status == 2;
    }

    public boolean isModifyEnable() {
        return cont_invest_status == 1;
    }

    public boolean isReinvestDisable() {
        return cont_invest_status == -1;
    }

}
