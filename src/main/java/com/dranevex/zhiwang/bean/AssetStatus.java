/*
 * One flow's status on the home asset page: a recommended product and target, a cumulative return
 * tip and stats, and history URLs for the tabs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AssetStatus implements Serializable {
    public String id = "";//流程id 比如cn0001
    public Product recommend_product;
    public OuterTarget recommend_target;

    public String total_payback_tip = ""; // tab页--累计收益

    public String asset_history_url = ""; // tab页--历史区间
    public String payment_history_url = ""; // tab页--交易记录
    public KeyValue[] total_stat;//累计收益
}
