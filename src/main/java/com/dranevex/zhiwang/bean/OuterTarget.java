/*
 * Serializable target payload with an image, amounts, ids and strings. Most string fields default
 * to empty, but img_url, context and target stay null until set.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class OuterTarget implements Serializable {
    public String img_url;
    public long prefer_amount;
    public String crowdFundPlanId = "";
    public String sourceURL = "";
    public String recommend_tip = "";

    public long free_goods_id;

    public String icon = "";
    public long deliver_address_id;

    public String context;   // 上下文信息
    public String target;
}
