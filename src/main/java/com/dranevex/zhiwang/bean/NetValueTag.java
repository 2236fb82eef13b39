/*
 * Serializable chart series with a name, unit, day count, categories, mark descriptions, a
 * lowest/highest range with a step count, and date-value pairs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class NetValueTag implements Serializable {
    public String name;
    public String unit;
    public int days;
    public List<Category> categories;
    public KeyValue[] mark_desc;
    public double lowest;
    public double highest;
    public int steps;
    public List<DateValuePair> data;
}
