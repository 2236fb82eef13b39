/*
 * Describes one product list entry as a flat set of public fields covering many product families
 * (fixed-term, wallet, fund, crowd-fund, insurance, portfolio), plus predicates that classify it.
 * Two separate keys drive classification: channel, tested by the isXxx methods mostly ignoring
 * case, and group_id, tested by the isGroupXxx methods mostly with exact case against Product or
 * ProductGroup constants. Each predicate puts the constant on the left of equals, so a null
 * channel, group_id or fund_type yields false rather than throwing. formatAnnualRate and
 * getChannel turn raw fields into display values, and Product nests itself through fund_subjects
 * and privilege_products.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {

	// 资产云固定收益合并产品列表
	public static final String CHANNEL_FIXED = "channel_normal";
	/**
	 * Same value as NORMAL, so isNormal also matches a channel equal to this constant.
	 */
	public static final String CHANNEL_NORMAL = "normal";// 普通产品
	public static final String CHANNEL_YUE_XI_TONG = "yuexitong";// 月息通
	public static final String CHANNEL_JIE_JIE_GAO = "jiejiegao";// 节节高
	public static final String CHANNEL_YUE_ZENG_LI = "yuezengli";// 月增利
	public static final String CHANNEL_FANG_DAI_BAO = "fangdaibao";
	public static final String CHANNEL_SUI_XIN_BAO = "suixinbao";
	public static final String CHANNEL_ZAN_QIAN_BAO = "zanqianbao";
	public static final String CHANNEL_YUE_YING_BAO = "yueyingbao";
	/**
	 * Used for both the channel test in isLiquidate and the group_id test in isGroupLiquidate;
	 * only the channel test ignores case.
	 */
	public static final String CHANNEL_LIQUIDATE = "liquidate";// 活期宝
	/**
	 * Also compared with group_id in isGroupHJSLiquidate, the one group check that ignores case.
	 */
	public static final String CHANNEL_HJS_LIQUIDATE = "hjs_liquidate";// 互金所通用钱包
	/**
	 * Serves both isCrowdFund on channel and isGroupCrowdFund on group_id; only the channel test
	 * ignores case.
	 */
	public static final String CHANNEL_CROWD_FUND = "crowd_fund";// 众筹
	public static final String CHANNEL_INSURANCE = "insurance";
	/**
	 * Shared by isFund (channel, any case) and isGroupFund (group_id, exact case).
	 */
	public static final String CHANNEL_FUND = "fund";
	/**
	 * Its value equals the literal that isGroupFundSubject compares group_id with, while
	 * isFundSubject uses this constant on channel.
	 */
	public static final String CHANNEL_FUND_SUBJECT = "fund_subject";
	public static final String CHANNEL_PORTFOLIO = "portfolio";// 智投组合
	public static final String CHANNEL_PORTFOLIO_PENSION = "portfolio_pension";// 养老计划，智投组合的一种
	public static final String CHANNEL_PORTFOLIO_EDUCATION = "portfolio_education"; // 儿童成长计划
	public static final String CHANNEL_PORTFOLIO_HOUSE = "portfolio_house"; // 房产计划
	public static final String CHANNEL_FUND_COMBINATION = "fund_combination";
	public static final String CHANNEL_YIRENDAI = "yirendai";
	public static final String NEW = "NEW";
	public static final String HOT = "HOT";
	public static final String PRIV = "PRIV"; // 我享计划
	public static final String RECO = "RECO";
	public static final String HOTTER = "HOTTER";
	public static final String VIP = "VIP";
	/**
	 * Fallback that getChannel returns when channel is null or empty.
	 */
	public static final String CHANNEL = "channel";// 通用值
	public static final String NORMAL = "normal";
	public static final String FLOAT = "float_rate";
	public static final String CHANNEL_FLOAT = "channel_float";
	public static final int MASK_HIDE_INTEREST_RATE = 0;
	public static final int MASK_HIDE_PRODUCT_NAME = 1;
	public static final int MASK_HIDE_NAME_AND_RATE = 2;
	public boolean isPrivilege; // 群筛选产生的虚拟group的标志位
	public boolean is_free_goods; // 是否有0元购概念
	public long free_goods_id; // 0元购id
	/**
	 * isNewUser treats only the value 1 as new-user-only; any other number counts as open to all
	 * users.
	 */
	public int only_new_user; // 仅限新用户 0：所有用户，1：新用户
	public long deliver_address_id; // 发货地址
	public KeyValue vip_purchase_award; // vip专享产品购买奖励
	public DepositPerMonthBean zanqianbao;

	// ////////////////////////////////////////////////////////////////////////////////
	// 资产云主要接口字段
	// /////////////////////////////////////////////////////////////////////////////////
	public long product_id;
	public int unique_id;
	/**
	 * isVipCard passes this array to KeyValueUtil.findById with privilege_coupon and checks the
	 * key of what comes back.
	 */
	public KeyValue[] product_list_items; // 资产云接口额外的字段
	public KeyValue[] product_intro_items;
	public KeyValue[] product_h5_intro_items;
	public boolean should_display; // 服务器要求是否显示该产品,由产品列表接口返回
	public boolean need_trusteeship; // 服务器要求是否显示托管
	public boolean is_sell_out; // 产品是否售罄
	public AnnualRateInfoBean annual_rate_info;
	public KeyValue[] pay_account;// 产品支持的支付方式
	public KeyValue input_amount;
	public KeyValue recommend_amount;
	public KeyValue[] account_insurance;// 资金安全保障
	public ProtocolEntity protocol_entity; // 协议资料列表信息，有哪些协议，以及对应的协议地址
	public MonthInterest[] month_interests;
	public ProductActivity activity;
	public KeyValue banner;
	public DetailConfig detail_config;
	public InsuranceInfoBean insurance_info;
	public LiquidateInfoBean liquidate_info;
	public KeyValue[] suixinbao_info;
	public YuexitongPaybackInfo yuexitong_payback_info;

	/**
	 * 分时收益steps
	 */
	public InterestStep[] unit_interest_steps;
	/**
	 * Drives every isGroupXxx predicate; a null value makes all of them return false.
	 */
	public String group_id;
	public String[] prod_coupon_lists;  // 产品下可以使用的代金券id列表
	public ProductDiscount[] prod_discounts;  //产品下的加息券列表

	// ////////////////////////////////////////////////////////////////////////////////
	// ↓ 资产云专享相关
	// ////////////////////////////////////////////////////////////////////////////////
	public LayerFareInfoBean layer_fare_info;
	public LayerFareInfoBean[] layer_fare_infos;// 根据期限匹配收费方案
	// ////////////////////////////////////////////////////////////////////////////////
	// 资产云公用字段
	// /////////////////////////////////////////////////////////////////////////////////
	public double min_unit_interest;
	public double max_unit_interest;
	public boolean can_sell;
	public String prod_sell_url; // 产品介绍页
	public String order_count_str; //最近加入
	public String instruction = "";//卖点图文（app端）
	public String month_rate_str = "";
	public KeyValue[] info;// 产品参数列表，产品信息次要列表
	public KeyValue[] prod_intro_tips;// 说明区域字段
	public HJSInfo hjs_info;

	// ////////////////////////////////////////////////////////////////////////////////
	// ↓ 基金相关
	// ////////////////////////////////////////////////////////////////////////////////
	public boolean isFundSubjectList; // 是否为基金子类列表页数据
	public FundInfo fund_info;
	/**
	 * isMoneyFund and isBondFund compare it, ignoring case, with FUND_TYPE_MONEY and
	 * FUND_TYPE_BOND; the empty default matches neither.
	 */
	public String fund_type = "";// 基金产品的类型，用来区分是否是货币基金[moneyFund] or 债券基金[bondFund]
	public KeyValue auto_invest;
	public String auto_invest_url;
	public FundAutoInvestPlanBean fund_auto_invest_plan;
	/**
	 * A nested Product list, so an entry can carry sub-entries of the same type recursively;
	 * privilege_products works the same way.
	 */
	public List<Product> fund_subjects;// 子类数组
	public FundCombinationInfo fund_combination_info; // 当前产品的方案说明信息
	public CrowdFundPlanBean[] crowd_fund_plans;//众筹分档
	public String fund_interest_start_tip = ""; // 起息--提示更新时间
	public String fund_interest_start_help_tip = ""; // 起息--帮助文案
	public double month_unit_interest; // 月收益
	public String disclaimer_icon_url; //基金的免责声明
	public String disclaimer = ""; // 基金或者宣传资讯的免责声明
	public String card_tip = "";
	public String card_help_tip = "";
	public String sell_tag_after = ""; // 投资按钮右上角的tip

	// ////////////////////////////////////////////////////////////////////////////////
	// ↓ 活期宝 个人专享相关
	// ////////////////////////////////////////////////////////////////////////////////
	public String description = ""; // 描述
	public String annual_rate_tip = ""; // 年化利率-提示
	/**
	 * Defaults to an empty string; formatAnnualRate calls replace on it directly for any template
	 * other than normal, so an unset value yields an empty rate text.
	 */
	public String annual_rate_str = ""; // 年化利率：7%
	public String due_date_str = ""; // 预计到期日
	public int duration; // 期限
	public String duration_str = "";// 期限说明
	public long max_amount; // 限额
	public long min_amount; // 限额
	public long remain_amount; // 剩余金额
	public String highlight_info = ""; // 说明
	@Deprecated
	public String amount_limit_info = ""; // 限额说明
	/**
	 * Read by formatAnnualRate, which divides it by 100 only when template is normal.
	 */
	public int annual_rate; // 年化利率：700
	public String name = ""; // 产品名称
	public String recommend_flag = ""; // 推荐标志“NEW”
	// 产品的安全保障信息说明
	public String safety_description = "";
	public String slogan = "";
	public String start_date = "";
	public String start_sell_date = "";
	public String buy_warn = ""; // 温馨提醒-无法购买原因提示语
	public String safety_url = ""; // 安全保障跳转页面
	public String sell_tag = ""; // 可投状态
	public String sell_tag_short = ""; // 可投状态标签
	public String sell_tag_detail = ""; // 可投状态详情
	public String interest_tip = ""; // 计息规则说明
	public String intro_url = ""; // 产品详情页url地址(h5嵌入)
	/**
	 * Drives the isXxx channel predicates and getChannel; a null or empty value makes isNormal
	 * return true and getChannel fall back to CHANNEL.
	 */
	public String channel = ""; // 产品所属渠道，用来区分不同模板
	/**
	 * formatAnnualRate picks its source by this value: normal in any letter case uses annual_rate,
	 * anything else uses annual_rate_str.
	 */
	public String template = ""; // 模板
	public String home_title = "";
	public String home_title_unit = ""; //%
	public String highlight_img_url = ""; //高亮栏小图标
	public String pay_date = "";
	public String warn_tip = "";
	public String sample_amount_str = "";
	public String payback_interest_plan_url = "";
	public String buy_warn_tag = ""; // 投资警告
	public String prod_image_url = ""; // 产品图片地址
	public String prod_intro_pic = ""; // 产品介绍配图
	public ShareConfig share_config;

	public String takeback_desc[];

	// ////////////////////////////////////////////////////////////////////////////////
	// ↓ 我享计划 相关
	// ////////////////////////////////////////////////////////////////////////////////
	public List<Product> privilege_products;
	public String interest_banner_tip_qa; // 惠加息多标产品列表问号说明
	public String interest_tip_qa; // 惠加息多标产品问号说明

	public double unit_interest; // 分时收益

	public boolean isBanner = false;
	public boolean isGroupPlaceHolder = false;
	public String groupName = "";
	public String groupDesc = "";
	public String groupSubName = "";
	public boolean isGroupFirst = false;
	public boolean isGroupLast = false;

	public List<String> prod_list_icons;  // 产品配图，可变数组
	public String[] product_list_icons;// 产品配图

	public boolean isFreeGoods() {
		return is_free_goods;
	}

	/**
	 * The isGroupXxx checks from here on compare group_id with exact case; isGroupHJSLiquidate
	 * alone ignores case.
	 */
	public boolean isGroupCrowdFund() {
		return CHANNEL_CROWD_FUND.equals(group_id);
	}

	public boolean isGroupLiquidate() {
		return CHANNEL_LIQUIDATE.equals(group_id);
	}

	public boolean isGroupHJSLiquidate() {
		return CHANNEL_HJS_LIQUIDATE.equalsIgnoreCase(group_id);
	}

	public boolean isGroupFund() {
		return CHANNEL_FUND.equals(group_id);
	}

	public boolean isGroupAutoInvest() {
		// Like isGroupFundSubject, isGroupSuixinbao, isGroupSpecial and isGroupPrivilege, this
		// compares with a literal equal to the matching ProductGroup constant, so changing that
		// constant's value does not change these checks.
		return "auto_invest".equals(group_id);
	}

	public boolean isGroupFundSubject() {
		return "fund_subject".equals(group_id);
	}

	public boolean isGroupSuixinbao() {
		return "suixinbao".equals(group_id);
	}

	public boolean isGroupSpecial() {
		return "special".equals(group_id);
	}

	public boolean isGroupFundPortfolio() {
		// The group id here is fund_portfolio, whereas isPortfolio tests channel against
		// portfolio; the two keys use different strings for related products.
		return ProductGroup.GROUP_FUND_PORTFOLIO.equals(group_id);
	}

	public boolean isGroupPortfolioPension() {
		return ProductGroup.GROUP_PORTFOLIO_PENSION.equals(group_id);
	}

	public boolean isGroupOperationGroup() {
		return ProductGroup.GROUP_OPERATION_GROUP.equals(group_id);
	}

	public boolean isGroupBeginnerGroup() {
		return ProductGroup.GROUP_BEGINNER_GROUP.equals(group_id);
	}

	public boolean isVipCard() {
		// A missing privilege_coupon entry gives false; a found entry counts only when its key
		// equals vip in any letter case, so VIP or Vip both pass.
		KeyValue vipItem = KeyValueUtil.findById(product_list_items,"privilege_coupon");
		return vipItem != null && "vip".equalsIgnoreCase(vipItem.key);
	}

	public boolean isGroupPrivilege() {
		return "privilege".equals(group_id);
	}

	/**
	 * Like FundInfo and FundCombinationInfo, this is a non-static inner class, so each instance
	 * keeps a reference to the Product that created it, and Java serialization of an instance also
	 * writes that Product.
	 */
	public class HJSInfo implements Serializable {
		public long min_unit_count;
		public long unit_amount;
		public long max_unit_count;
	}

	public class FundInfo implements Serializable {
		public KeyValue[] procedure;
	}

	public class FundCombinationInfo implements Serializable {
		public KeyValue[] info;
		public ProtocolEntity protocol_entity;
	}

	/**
	 * With template normal, annual_rate is cast to double before dividing, so 750 becomes 7.5
	 * rather than 7, and the result goes through DecimalUtil.formatAmount; any other template,
	 * null included, returns annual_rate_str with every percent sign removed, so 7.5% becomes 7.5.
	 */
	public String formatAnnualRate() {
		if (NORMAL.equalsIgnoreCase(template)){
			return DecimalUtil.formatAmount((double)annual_rate/100);
		} else {
				return annual_rate_str.replace("%", "");
		}
	}

	/**
	 * Joins the raw day count between a fixed prefix and a day suffix with no check, so a duration
	 * of 0 still yields a label containing 0.
	 */
	public String formatDuration() {
		return "期限" + duration + "天";
	}

	public boolean isNewUser() {
		// 后台使用 0 与 1 判断
		return only_new_user == 1;
	}

	public boolean isFangDaiBao() {
		return CHANNEL_FANG_DAI_BAO.equalsIgnoreCase(channel);
	}

	public boolean isYueXiTong() {
		return CHANNEL_YUE_XI_TONG.equalsIgnoreCase(channel);
	}

	public boolean isJiejieGao() {
		return CHANNEL_JIE_JIE_GAO.equalsIgnoreCase(channel);
	}

	public boolean isFund() {
		return CHANNEL_FUND.equalsIgnoreCase(channel);
	}

	public boolean isZanqianbao() {
		return CHANNEL_ZAN_QIAN_BAO.equalsIgnoreCase(channel);
	}

	public boolean isLiquidate(){
		return CHANNEL_LIQUIDATE.equalsIgnoreCase(channel);
	}

	public boolean isHjsLiquidate(){
		return CHANNEL_HJS_LIQUIDATE.equalsIgnoreCase(channel);
	}

	public boolean isCrowdFund(){
		return CHANNEL_CROWD_FUND.equalsIgnoreCase(channel);
	}

	/**
	 * Unlike the other channel tests, a missing channel counts as a match: null, empty or normal
	 * in any case all return true.
	 */
	public boolean isNormal(){
		return TextUtils.isEmpty(channel) || NORMAL.equalsIgnoreCase(channel);
	}

	public boolean isYueZengLi(){
		return CHANNEL_YUE_ZENG_LI.equalsIgnoreCase(channel);
	}

	public boolean isInsurance(){
		return CHANNEL_INSURANCE.equalsIgnoreCase(channel);
	}
	public boolean isFundSubject() {
		return CHANNEL_FUND_SUBJECT.equalsIgnoreCase(channel);
	}

	public boolean isSuixinbao(){
		return CHANNEL_SUI_XIN_BAO.equalsIgnoreCase(channel);
	}

	public boolean isFundCombination(){
		return CHANNEL_FUND_COMBINATION.equalsIgnoreCase(channel);
	}

	public boolean isPortfolio() {
		return CHANNEL_PORTFOLIO.equalsIgnoreCase(channel);
	}

	public boolean isPortfolioPension() {
		return CHANNEL_PORTFOLIO_PENSION.equalsIgnoreCase(channel);
	}

	/**
	 * Uses equals, not equalsIgnoreCase as the neighbouring channel tests do, so only an exact
	 * lowercase match counts.
	 */
	public boolean isPortfolioHouse() {
		return CHANNEL_PORTFOLIO_HOUSE.equals(channel);
	}

	public boolean isMoneyFund(){
		return FUND_TYPE_MONEY.equalsIgnoreCase(fund_type);
	}

	public boolean isBondFund() {
		return FUND_TYPE_BOND.equalsIgnoreCase(fund_type);
	}

	public boolean isYueYingBao(){
		return CHANNEL_YUE_YING_BAO.equalsIgnoreCase(channel);
	}

	public boolean isYirendai(){
		return CHANNEL_YIRENDAI.equalsIgnoreCase(channel);
	}

	/**
	 * Never returns null or empty: an unset channel is reported as the generic CHANNEL value, so
	 * callers can use the result without a null check.
	 */
	public String getChannel() {
		if (!TextUtils.isEmpty(channel)) {
			return channel;
		} else return Product.CHANNEL;
	}

	public static final String FUND_TYPE_MONEY = "moneyFund"; // 货币基金标识
	public static final String FUND_TYPE_BOND = "bondFund"; //债券基金标识

	/** 基金收益走势图的数据和说明 */
	public static class FundRateDataSet extends NetValueTag {
		public String pic_tip;
		public String time_tip;
		public String data_source_tip;
	}
}
