/*
 * Plain holder for the personal-centre asset summary. It holds interest and asset totals, ongoing
 * asset groups, paid-back records, several URLs and tips, and UrlTipIcon entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ManageRecord {
    // 个人中心的资产
    public Product product;

    public long total_ongoing_interest;
    public long last_day_interest;
    public long total_payback_interest;
    public long total_ongoing_asset;
    public AssetGroup[] ongoing_assets_groups;

    public UrlTipIcon privilege;

    public long total_payback_asset;
    public AssetRecord[] payback_assets;

    public String payment_history_url;
    public String asset_history_url;
    public String bonus_url;
    public String bonus_tip;// 累计奖励金额提示
    public AssetBonus bonus_info;
    public UrlTipIcon asset_news;

    public boolean is_cache;

    public boolean has_order;
    public AssetSimpleInfo jiejiegao_stat;

    /**
     * This is a non-static inner class, so Java code can only create one through an enclosing
     * ManageRecord. Its strings start as empty rather than null.
     */
    public class UrlTipIcon implements Serializable {

        public String url = "";
        public String tip = "";
        public long id;
        public String icon = "";

    }
}
