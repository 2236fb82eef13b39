/*
 * Holds one revenue-share option for a portfolio product as plain public fields: caption strings,
 * pre-formatted amount texts, KeyValue detail entries and raw long amounts, with no behaviour.
 * Because it is Serializable, KeyValue and every other field type must also be serializable for
 * Java serialization to succeed.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 智投产品分成
 */
public class PortionBean implements Serializable {
    public long portion_id;
    public String portion_illustration;     // 说明、提示
    public String slide_bar_illustration;   // 滑动条右侧文案
    public String current_invest_amount;    // ****元
    public String need_invest_amount;        // ****元
    public String illustration_url;       // 分成说明URL
    public KeyValue[] amount_detail;        // 定期产品标的及购买份数信息
    public String illustration_url_text;    // 常见问题（文案）
    public KeyValue monthly_invest_amount;  // 平均每月要投入****元
    public long expected_monthly_return;    // 平均每月均可回款****元
    public long first_amount;
    public String first_amount_value;
    public String unit;
    public String per_month_value;
    public int enable;
}
