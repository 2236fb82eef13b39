/*
 * Serializable net value data holding trend curves, chart type names and intro items;
 * RecentNetValue nests a column header unit with data rows and a more-data entry.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class NetValueBean implements Serializable {
    public List<TrendNetValue> curves;
    public List<String> show_types;//动态折线图类型
    public List<KeyValue> product_intro_items;

    public static class RecentNetValue implements Serializable {
        public KeyValue more_data;
        public NetValueUnit netvalue_cols;
        public List<NetValueUnit> netvalue_datas;
    }
}
