/*
 * Describes one product's asset details: a nested info object carrying status entries and chart
 * data with tags, plus the product's id, name, channel and stat items.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class SuiXBAssetDetailsBean implements Serializable {
    public SuiXBInfo suixinbao_info;
    public long product_id;
    /**
     * Name and channel start as empty strings rather than null, so string calls on them work
     * before assignment.
     */
    public String name = "";
    public String product_channel = "";
    public KeyValue[] asset_stat_items;

    /**
     * The nested classes are non-static inner classes, so creating one directly needs an enclosing
     * SuiXBAssetDetailsBean instance.
     */
    public class SuiXBInfo implements Serializable {
        public KeyValue[] status; // 资产信息

        public PictureInfo picture; // 图表信息
    }

    public class PictureInfo implements Serializable {
        public List<DateValuePair> data;
        public NetValueTag[] tags;
    }
}
