/*
 * Serializable detail record with a detail URL, KeyValue item rows, related-link pairs and an
 * is_virtual flag.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class JiejiegaoAssetDetail implements Serializable {

	public String detail_url;
	
	public KeyValue[] asset_detail_items;

	public KeyValue[] related_urls;
	
	public boolean is_virtual;
}
