package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * Sections of a periodic plan detail page, mostly key-value rows.
 */
public class AssetPlanDetailBean implements Serializable {
    public KeyValue[] infos;
    public MsgAlert alert;  // 黑字弹出框, 修改成功后会有
    public KeyValue[] plan_info;   // 周期计划配置
    public KeyValue[] pay_date;  // 扣款日
    public KeyValue[] details;   // 尚未购买
    public KeyValue card;   // 银行卡
    public KeyValue[] action;  // 操作
    public KeyValue[] records;  // 计划记录
    public KeyValue[] history;  // 历史区间
}
