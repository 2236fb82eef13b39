/*
 * Serializable list page with products, sort rules, a total count, tip and banner entries, and
 * nested statistics holding info, details and a rotation interval.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class LiquidateListBean implements Serializable {

    public List<Product> products;
    public KeyValue[] sort_rules;
    public int total_count;
    public KeyValue liquidate_tip;
    public KeyValue liquidate_banner;
    public LiquidateStatisticsBean statistics;

    public static class LiquidateStatisticsBean implements Serializable {
        public KeyValue[] info;
        public List<KeyValue> details;
        public int interval = 10;  //轮播时间，默认为10
    }
}
