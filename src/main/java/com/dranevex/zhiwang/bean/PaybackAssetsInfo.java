/*
 * Serializable group of simple asset items with a title and KeyValue detail rows. The two
 * constants name values for group_type: normal payback and liquidate.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PaybackAssetsInfo implements Serializable {
    public static final String PAYBACK_NORMAL_ASSET = "payback";
	public static final String PAYBACK_LIQUIDATE_ASSET = "liquidate";
	public String group_type;
    public String group_title;
	public KeyValue[] detail_info;
    public AssetItemSimpleInfo[] assets;
}
