/*
 * Describes one red-dot notification: an id, a type to be matched against the TYPE_ constants, an
 * expiry time and description text.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class RedPointInfo implements Serializable{

    public static final String TYPE_BALANCE_ACCOUNT = "balance_account";    // 账户召回红点
    public static final String TYPE_CONT_INVEST = "cont_invest";    // 连投红点
    public static final String TYPE_FUND_COMBINATION = "fund_combination_transfer";    // 基金调仓申请被确认红点
    public long notify_id;
    public String notify_type;    // 通知类型，见 TYPE_* 常量
    public long expired_at;    // 到期时间(超过后应当忽略该提醒)
    public String desc;
}
