/*
 * Serializable set of inputs for a purchase: the product or its id, related asset, portfolio,
 * address and topic ids, a preferred amount and the purchase type.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class BuyParams implements Serializable {
    public Product product;
    public long productId;
    public long crowdFundPlanId; // 用于众投，选择不众投原样传回
    public long assetId;
    public long deliverAddressId;
    public long portfolioHouseId;
    public long portfolioPensionId;
    public long freeGoodsId;     // 专题标识，该字段有值，就是专题购买
    public long preferAmount;
    public String purchaseType;
    public DeliveryAddressInfoBean addressInfoBean;
    /**
     * An int, unlike the other ids, which are long.
     */
    public int zqbPlanId; // 赞钱包的产品id
}
