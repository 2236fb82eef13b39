/*
 * Serializable snapshot of one asset product. It holds its totals and interest figures as KeyValue
 * pairs. Ongoing and paid-back asset lists each come with a tip, and flags say whether orders or
 * paybacks exist.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class JiejiegaoAsset implements Serializable {
	public String name;

	public String payback_name;
	
	public String product_channel;
	
	public KeyValue total_limit_amount;

	public KeyValue acc_interest;

	public KeyValue last_day_interest;

	public KeyValue total_ongoing_amount;

	public KeyValue total_payback_amount;

	public KeyValue total_payback_interest;
	
	public String ongoing_assets_tip;

	public JiejiegaoAssetInfo[] ongoing_assets;
	
	public String payback_assets_tip;

	public JiejiegaoAssetInfo[] payback_assets;
	
	/**
	 * Set independently of the arrays: nothing in this class ties has_order to ongoing_assets
	 * being non-empty, or has_payback to payback_assets.
	 */
	public boolean has_order;
	
	public boolean has_payback;
	
	public String forward_payback_tip;
}
