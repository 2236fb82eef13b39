/*
 * Serializable holder for net-value trend data: history, tags, an FAQ pair and tip strings, with
 * no behavior.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class TrendNetValue implements Serializable {

    public String type;

    public String pic_name;

    public History history;

    public List<NetValueTag> tags;

    public String time_tip;

    public KeyValue faq;

    public String data_source_tip;
}
