/*
 * Serializable description of a popup alert. The type and action constants name alert kinds and
 * the actions its button can trigger. priority sets urgency through hasPriority, which checks 1,
 * and isTypeFiveMinutesInterval, which checks 2. reward holds a follow-up alert of this same
 * class, so alerts can be chained.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class AlertOnCreate implements Serializable {
    /**
     * Instance constants compared against priority. The default of 0 means neither applies, and
     * isPriority3 tests a value that has no named constant.
     */
    final private int HIGH_PRIORITY = 1; //服务器定义的重要消息,立即弹出来.
    final private int FIVE_MINUTES_INTERVAL = 2; //手工弹出来的,5分钟弹出来.
    public static final String ALERT_TYPE_HOME = "home";
    public static final String ALERT_TYPE_ASSET = "asset";
    public static final String ALERT_TYPE_REWARD = "reward";
    public static final String ALERT_TYPE_NEW_PRODUCT = "new_product";
    public static final String ALERT_TYPE_EVENT = "event";

    public static final String ALERT_TYPE_REWARD_OK = "reward_ok";
    public static final String ACTION_NEW_USER_GUIDE = "new_user_guide";
    public static final String ACTION_TYPE_LOGIN = "login";
    public static final String ACTION_TYPE_H5 = "h5";
    public static final String ACTION_TYPE_REVIEW = "review";
    public static final String ACTION_CONT_INVEST = "cont_invest";
    public static final String ACTION_TYPE_PRODUCT_LIST = "product_list";
    public static final String ACTION_TYPE_PRODUCT_DETAIL = "product_detail";
    public static final String ACTION_BUY_PRODUCT = "buy_product";
    public static final String ACTION_ASSETS = "assets";

    public String token;
    public String alert_type;
    public String message;
    public String image_url;
    /**
     * Private with a default of 0; it is read only through the predicate methods below.
     */
    private int priority = 0; //服务器可以设置1的优先级
    public long alert_id;// 数据库的id值
    public String cancel_button_title;
    public String action_button_title;
    public String action_type;
    public String action_context;
    public String content;
    public String title;

    public ShareContent share_context;

    // 推荐流程:
    // 消息1-> 顶层 ->消息2
    public AlertOnCreate reward;

    public boolean hasPriority() {
        return HIGH_PRIORITY == priority;
    }

    public boolean isTypeFiveMinutesInterval () { // 支持app手动定高优弹窗
        return FIVE_MINUTES_INTERVAL == priority;
    }

    /**
     * Raw checks for each value from 0 to 3. For 1 and 2 they give the same answer as hasPriority
     * and isTypeFiveMinutesInterval.
     */
    public boolean isPriority0() { return priority == 0; }
    public boolean isPriority1() { return priority == 1; }
    public boolean isPriority2() { return priority == 2; }
    public boolean isPriority3() { return priority == 3; }

    // 类型匹配；如果要增加新类型需提供相应匹配方法
    public boolean isHomeAlert () {
        // TextUtils.equals is null-safe, so a null alert_type gives false.
        return TextUtils.equals(ALERT_TYPE_HOME, this.alert_type);
    }

    public boolean isAssetAlert () {
        return TextUtils.equals(ALERT_TYPE_ASSET, this.alert_type);
    }
}
