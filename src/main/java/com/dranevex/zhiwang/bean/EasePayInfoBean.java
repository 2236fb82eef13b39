/*
 * Serializable payment parameters: merchant, channel and auth codes, a notify URL, an amount
 * limit, bank and card details, and the business type and id.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class EasePayInfoBean implements Serializable {
    public String auth_code;
    public String notify_url;
    public String merch_id;
    public String channel_id;
    public double cepay_max_amount;
    public String cepay_bank_id;
    public String payment_type;
    public String app_private_key;
    public String biz_type;
    public String biz_id;
    public String identity_number;
    public String bankcard_number;
    public String bank_name;
}
