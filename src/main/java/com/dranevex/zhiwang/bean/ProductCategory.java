/*
 * Holds one product-list category with its title, info entries, ProductGroup list, bonus and
 * search data, and tells whether two categories are the same one by title id.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class ProductCategory implements Serializable {
	public KeyValue[] infos;
	public KeyValue title;
	public List<ProductGroup> product_groups;
	public BonusInfo bonus_info; //流量包状态
	public SearchInfoBean search_info;  //搜索数据

	/**
	 * @param other
	 * 产品列表有一块可变区域，用来放基金数据，普通数据，流量包数据，切换时刷新
     */
	public boolean isSameCategory(ProductCategory other){
		// Identity rests only on title.id: a null other or a missing title on either side gives
		// false, while two titles with null ids count as equal because TextUtils.equals treats two
		// nulls as equal.
		if(title != null && other != null && other.title != null){
			return TextUtils.equals(this.title.id, other.title.id);
		}
		return false;
	}

	public static final String PRODUCT_CATEGORY_FUND = "fund";
	public static final String PRODUCT_CATEGORY_NORMAL = "normal";

	public static class SearchInfoBean implements Serializable{
		public List<KeyValue> tips;
		public List<KeyValue> populars;
	}
}
