/*
 * Serializable chart point: a date with a single value, a list of values for multi-line curves,
 * and mark pairs.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 图表支持的点
 */
public class DateValuePair implements Serializable {
    public String date;
    public String value;
    public List<String> values;//多值曲线
    public KeyValue[] marks;//mark点
}
