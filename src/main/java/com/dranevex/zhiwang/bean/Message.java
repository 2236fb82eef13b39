/*
 * Serializable notification record that also acts as its own Comparator. The String constants name
 * values for type, and type defaults to DEFAULT. Every String field starts empty and read starts
 * false. compare reads only its two arguments, never this instance, and orders them by
 * notification_id, largest first.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.Comparator;

public class Message implements Serializable,Comparator<Message> {
	public static final String DEFAULT = "default";
	public static final String NEW_ACTIVITY = "new_activity";
	public static final String NEW_PRODUCT = "new_product";
	public static final String CONT_INVEST = "cont_invest";
	public static final String COUPON_EXPIRE = "coupon_expire";
	/** 红包已过期的消息类型*/
	public static final String BONUS_EXPIRE = "bonus_expire";
	/** 领取红包消息，与优惠券区分*/
	public static final String OBTAIN_BONUS = "obtain_bonus";
	public static final String APPOINTMENT = "appointment";
    public static final String AWARD_GET = "award_get";
	public static final String PAY_BACK = "payback";
	public static final String CARD_CHANGE = "card_change";
	public static final String FUND_COMBINATION_TRANSFER = "fund_combination_transfer";
	/** 零钱包消息 */
	public static final String ZANQIANBAO = "zanqianbao";
	public static final String ORDER_HISTORY = "order_history";

	public String type = DEFAULT;
	public long notification_id;
	public String message = "";
	public String date = "";
	public String link = "";
	public String action_text = "";

	public String icon = "";

	public String icon_grey = "";

	/** 服务器向客户端暴露的跳转内容 */
	public String content_link = "";

	public String product_id = "";

	public String asset_id = "";

	public boolean read;

	/** 按 notification_id 降序排列 */
	@Override
	public int compare(Message one, Message other) {
		// The arguments are swapped to get descending order: for ids 5 and 9, compare(5-message,
		// 9-message) returns Long.compare(9, 5) = 1, so 9 sorts first. Long.compare avoids the
		// overflow a subtraction of two longs could cause.
		return Long.compare(other.notification_id, one.notification_id);
	}
}
