/*
 * Holds the home screen payload: recommended products, fund lists, entrance tiles, banners, news,
 * course and portfolio sections, VIP and asset status, and product groups. Static nested classes
 * model the sub-sections and hold no reference to a Recommend. isVerticalCard is the only logic
 * and reads product_cards_style alone.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 推荐页数据，还有快捷入口信息
 */
public class Recommend implements Serializable {
	public KeyValue[] infos;

	public Product[] products; // 推荐产品列表

	public UrlTipIcon[] fast_entrance; // 快捷入口

	public FundList fund_list; // 基金列表
	public KeyValue sign_in; // 签到

	public AboutZhiwang about_zhiwang;
	public YxNews yixin_news;
	public KeyValue[] entrance; // 入口

	public static class AboutZhiwang implements Serializable {
		public KeyValue about_item;
		public KeyValue[] about_items;
		public KeyValue[] business_data;
		public KeyValue[] cards;
	}

	public static class FundList implements Serializable {
		public Product[] products; // 推荐或者新手基金列表
		public Product[] fund_subjects;
        public KeyValue[] intro_items;
	}

	public static class PortfolioPlan implements Serializable{
		public KeyValue[] intro_items;
		public String[] planning_types;
		public Product[] products;
	}

	public static class YxNews implements Serializable{
		public KeyValue yixin_item;
		public KeyValue[] news;
	}

	public static class WangCourseEntrance implements Serializable{
		public KeyValue[] courses;
		public KeyValue[] course_items;
	}

    public Banner[] banner_items;
	public KeyValue[] home_items;
	public WangCourseEntrance wang_course;
	public PortfolioPlan portfolio_plan;
	public KeyValue notification;
	public String banner_style_version = ""; // banner栏样式预留字段
	public KeyValue fund_reassess; //基金重新测评

	public boolean isVerticalCard(){
		// Returns true for null, empty or any value other than exactly new; the match is
		// case-sensitive, so New still gives the vertical layout.
		return TextUtils.isEmpty(product_cards_style) || !TextUtils.equals(product_cards_style,"new");
	}
	public String product_cards_style = "";// 定期产品卡片样式 "new" = 横版 ， 其他 = 竖版
	public User.VipInfo vip_level_info;  // vip信息
	public AssetStatus asset_status;
	/**
	 * Same ProductGroup type that ProductCategory.product_groups holds, each with its own Product
	 * list.
	 */
	public List<ProductGroup> product_groups; // 产品列表数据
}
