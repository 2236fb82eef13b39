/*
 * Describes one product's asset details: its info object, name, channel and stat entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class YZLAssetDetailBean implements Serializable{
    public YZLAssetInfo yuezengli_info;
    public String name;
    public String product_channel;
    public KeyValue[] asset_stat_items;

}
