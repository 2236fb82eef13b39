/*
 * Serializable plan asset view with info lines and an array of assets. Each asset has buy and sell
 * tips and types, a purchase type, a p2p product id kept as a string, a can_sell int and its own
 * tips.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PlanAssetInfo implements Serializable {

    public KeyValue[] infos;
    public Asset[] assets;

    public static class Asset implements Serializable {
        public String name;
        public String buy_tip;
        public String buy_type;
        public String sell_tip;
        public String purchase_type;
        public String p2p_product_id;
        public int can_sell;  // 是否可赎回
        public KeyValue[] tips;
    }
}
