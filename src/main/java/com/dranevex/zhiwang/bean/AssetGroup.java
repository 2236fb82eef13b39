/*
 * One group of a user's assets, tagged by group_type with one of the TYPE_ constants. It holds its
 * asset items, auto-invest plans and header info. Unlike most beans here, it is not Serializable.
 */
package com.dranevex.zhiwang.bean;

import java.util.List;

public class AssetGroup {
    public static final String TYPE_TOTAL = "total";
    public static final String TYPE_NORMAL_ASSET = "normal";
    public static final String TYPE_FUND_ASSET = "fund";
    public static final String TYPE_ZQB_ASSET = "zanqianbao";
    public static final String TYPE_YUE_ZENG_LI = "yuezengli";
    public static final String TYPE_BALANCE_ACCOUNT = "balance_account";
    public static final String TYPE_SUI_XIN_BAO = "suixinbao";
    public static final String TYPE_JIEJIEGAO_ASSET = "jiejiegao";
    public static final String TYPE_FUND_COMBINATION = "fund_combination";
    public static final String TYPE_PENSION_P2P = "pension_p2p";
    public static final String TYPE_PORTFOLIO_HOUSE = "portfolio_house";
    public static final String TYPE_PORTFOLIO_EDUCATION = "portfolio_education";
    public static final String TYPE_PORTFOLIO_PENSION = "portfolio_pension";
    public static final String TYPE_INSURANCE = "insurance";

    public String group_name = "";
    /**
     * Initialized to empty rather than null.
     */
    public String group_type = ""; // 服务器保证必返回

    public AssetItemSimpleInfo[] assets;
    /**
     * A List, whereas the other collections in this class are arrays.
     */
    public List<FundAutoInvestBean> autoinvest_plans;

    public KeyValue[] infos; // 只有基金有

    public KeyValue[] sort_info; // 分组头部用sort_info，与AssetItemSimpleInfo中的sort_info区分
    public String group_desc_url; // fund / insurance / suixinbao
}
