package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 用户资产中jiejiegao_stat字段对应的实例
 */
public class AssetSimpleInfo implements Serializable {
    //has_order；是否有历史订单：true-有历史定期项目，false-没有历史定期项目（指用户在账户系统内没有买过定期）；
    public boolean has_order;
    //total_ongoing_amount；账户系统内持有的定期项目份额（单位“分”，待回款金额）；
    public long total_ongoing_amount;
    //order_count:账户系统内定期订单总笔数；
    public int order_count;
    //name；账户系统内定期项目的简称（公开的客户端文字）；对应文档中的“机构”两个字
    public String name;
    //product_channel；账户系统内定期项目所属渠道
    public String product_channel;
    //show_tip；是否需要显示tip；
    public boolean show_tip;
    //detail_tip；tip的详细说明
    public String detail_tip;
    //tip_icon；tip的图标
    public String tip_icon;
}
