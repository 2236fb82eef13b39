package com.dranevex.zhiwang;

import com.dranevex.zhiwang.activity.LiquidateListActivity;
import com.dranevex.zhiwang.activity.SpecificProductsActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.asset.ZQBAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.StockAndBondAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundReassessActivity;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.activity.register.LoginRegisterActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings: the network state the trackers report, the screens outer targets (push,
 * deep link) open, and the province list of the branch-bank picker.
 */
public class Config {

    /** "Wifi", "2g", "3g", "4g" or "Unknown", written by ConnectionChangeReceiver. */
    public static String networkType;
    public static String wifiSsid;

    /**
     * Target key to the screen OuterTargetUtil opens for it. Keys whose branch opens no screen of
     * its own map to null; an unlisted key is dropped.
     */
    public static final Map<String, Class> OUTER_TARGET_CLASSES = new HashMap<>();

    /** Saved screen name to its class, for ProcessUnusualTerminal.launchTarget. */
    public static final Map<String, Class> activityMap = new HashMap<>();

    public static final String[] PROVINCES = {
            "北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江", "上海", "江苏", "浙江",
            "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "重庆",
            "四川", "贵州", "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "台湾", "香港", "澳门"
    };

    static {
        OUTER_TARGET_CLASSES.put("h5", WebActivity.class);
        OUTER_TARGET_CLASSES.put("login", LoginRegisterActivity.class);
        OUTER_TARGET_CLASSES.put("home", TabContainerActivity.class);
        OUTER_TARGET_CLASSES.put("productlist", TabContainerActivity.class);
        OUTER_TARGET_CLASSES.put("fund_productlist", TabContainerActivity.class);
        OUTER_TARGET_CLASSES.put("assets", TabContainerActivity.class);
        OUTER_TARGET_CLASSES.put("more", TabContainerActivity.class);
        OUTER_TARGET_CLASSES.put("cont_invest", TabContainerActivity.class);
        OUTER_TARGET_CLASSES.put("fundlist", SpecificProductsActivity.class);
        OUTER_TARGET_CLASSES.put("productdetail", ProductDetailActivity.class);
        OUTER_TARGET_CLASSES.put("buy_product", null);
        OUTER_TARGET_CLASSES.put("zanqianbao", ZQBAssetDetailActivity.class);
        OUTER_TARGET_CLASSES.put("service_call", null);
        OUTER_TARGET_CLASSES.put("liquidatelist", LiquidateListActivity.class);
        OUTER_TARGET_CLASSES.put("fund_reassess", FundReassessActivity.class);
        OUTER_TARGET_CLASSES.put("fund_combination_transfer", StockAndBondAssetDetailActivity.class);
        OUTER_TARGET_CLASSES.put("appointment", null);

        activityMap.put("register", LoginRegisterActivity.class);
    }
}
