/*
 * Full detail of one asset. It extends the summary AssetItemSimpleInfo with rules, a yield curve,
 * pending trades, liquidation tips and alerts, continuous-investment data, dividend info and trade
 * records. SOURCE_TYPE and NORMAL_TYPE name two record kinds.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AssetItemRecord extends AssetItemSimpleInfo implements Serializable {

    public static final String SOURCE_TYPE = "source";
    public static final String NORMAL_TYPE = "normal";

    /** url跳转页面 */
    public KeyValue[] related_url_tips;

    public String description; // 赎回规则

    public KeyValue disclaimer;

    public KeyValue auto_invest;

    public TrendNetValue yield_curve;

    /**
     * C-style array declaration, the same type as TradeRecord[].
     */
    public TradeRecord tobe_confirmed[];

    public KeyValue[] fund_status;

    /**
     * product_id and the portfolio ids below match the fields of the same meaning in AssetParams.
     */
    public long product_id;

    public PlanAssetInfo[] plan_asset_info;

    public long portfolio_house_id;
    public long portfolio_education_id;

    public long portfolio_pension_id; // 养老组合的资产可以跳详情页

    public KeyValue[] share_list; // 基金份额播放器.
    public KeyValue liquidating_tip;
    public KeyValue liquidate_cancel_tip;
    public KeyValue liquidate_entrance;
    public KeyValue liquidate_trade_password_tip; // 清仓交易密码

    public KeyValue[] liquidate_related_tips;

    public MsgAlert liquidate_alert;

    public KeyValue cont_invest_entrance;

    public ContInvestInfo cont_invest_info;

    /** 去投资按钮 */
    public BottomButton bottom_button;

    public KeyValue[] share_dividends_list;

    public KeyValue share_dividends;
    public KeyValue source_asset;

    public String add_interest_tip;
    public KeyValue asset_detail_tips[];

    public TradeRecords trade_records;
}
