/*
 * Serializable data shown when the account holds none of these assets: several tip texts plus one
 * recommended Product.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 用户账户都没有接接高资产信息，需要显示的数据对象
 */
public class JiejiegaoNoneAsset implements Serializable{

	public String no_order_tip;

	public String no_product_tip;

	public String product_tip;

	public Product recommend_product;


}
