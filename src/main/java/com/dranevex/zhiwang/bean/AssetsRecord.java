/*
 * Home page asset data: banners, a recommendation, a category grid, ongoing asset groups, news,
 * services and stats, plus constant names for quick-entrance types. The class itself is not
 * Serializable, but its inner CategoryItems is.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AssetsRecord {

    /** 首页资产信息 */
    public AssetStatus[] status;

    public static final String FAST_ENTRANCE_TYPE_STORE = "store"; // operation
    public static final String FAST_ENTRANCE_TYPE_WEAL = "weal"; // operation
    public static final String FAST_ENTRANCE_TYPE_ACTIVITY = "activity"; // operation
    public static final String FAST_ENTRANCE_TYPE_TRADE_RECORDS = "trade_records"; // operation
    public static final String FAST_ENTRANCE_TYPE_COUPON_CODE = "coupon_code";
    public static final String FAST_ENTRANCE_TYPE_APPOINTMENT = "appointment";

    public Banner banner_items[];

    public Product recommend_product;

    /**
     * Each element is a CategoryItems row of KeyValue items, which together form the
     * two-dimensional grid.
     */
    public CategoryItems asset_categories[]; // 固定二维

    public AssetGroup ongoing_assets_groups[];

    public KeyValue asset_icon; // 首页开花图片

    public UrlTipIcon asset_news; // 交易公告

    public KeyValue services[]; // 服务小喇叭banner

    // 红包天降等
    public KeyValue bonus_info_item;

    public User.VipInfo vip_level_info;

    public KeyValue[] total_stat;//累计收益

    public OuterTarget recommend_target;

    public String total_payback_tip;

    public String asset_history_url;

    public KeyValue[] pension_promotion; // 社会保障

    public KeyValue[] welfare; // 福利商城


    // 投资风格分类列表的实体类
    public class CategoryItems implements Serializable {
        public KeyValue[] category_items; // key ProductSeries
    }
}
