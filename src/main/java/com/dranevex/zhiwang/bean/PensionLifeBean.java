/*
 * Serializable pension life section with a title, total need and monthly return entries, an amount
 * limit and a list of items.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class PensionLifeBean implements Serializable {

    public String   title;
    public KeyValue[] total_need;
    public KeyValue[] monthly_return;
    public KeyValue amount_limit;
    public List<KeyValue> items;
}
