/*
 * Serializable record that holds an asset id, a product id, a continuous-invest id, a payback day,
 * an amount, and from and target strings; it has no behaviour of its own.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ContInvestInfo implements Serializable {
    public long asset_id;
    public long product_id;
    public long cont_invest_id;
    public int payback_day;
    public long amount;
    public String from;
    public String target;
}
