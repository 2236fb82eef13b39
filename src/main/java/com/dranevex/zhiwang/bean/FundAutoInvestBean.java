/*
 * Serializable auto-invest summary with a name that defaults to empty, plan and product ids, and a
 * list of key-value info lines.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class FundAutoInvestBean implements Serializable {
    public String   name = "";
    public long     plan_id;
    public long product_id;
    public List<KeyValue>   info;
}
