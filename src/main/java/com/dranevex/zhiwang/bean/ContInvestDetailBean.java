/*
 * Continuous-investment choice. The current plan and a recommended one share the ContInvestProduct
 * type, and its button carries the ids, coupon and amount that the action needs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ContInvestDetailBean implements Serializable {

    public ContInvestProduct current_cont_invest;
    public ContInvestProduct recommend_product;

    public static class ContInvestProduct implements Serializable {
        public String title;
        public KeyValue[] tips;
        public ContInvestButton button;
    }

    public static class ContInvestButton implements Serializable {
        public long cont_invest_id;
        public long asset_id;
        public long product_id;
        public String title;
        public int coupon_type;
        public long coupon_id;
        public long amount;
    }

}
