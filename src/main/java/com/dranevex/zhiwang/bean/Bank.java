/*
 * One bank with its identity, logo, protocol, card tip, and per-payment and per-day limits in
 * cents.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Bank implements Serializable {
    public long bank_id;
    public String bank_name;
    public String bank_code;
    public String logo_img_url;
    public ProtocolEntity protocol_entity;
    public long max_amount_per_pay; // 分
    public long max_amount_per_day; // 分
    public KeyValue card_tip;
}
