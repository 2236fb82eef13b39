/*
 * Asset detail made of an info object, a name and stat entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ZQBAssetDetail implements Serializable{
    public ZQBAssetInfo zanqianbao_info;
    public String name;
    public KeyValue[] asset_stat_items;
}
