/*
 * Carries what one share action needs: title, description, image, link, short URL, token, type and
 * channel. The Channel constants are label strings for share targets, declared static but not
 * final.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ShareContent implements Serializable {
	public String title;
	public String desc;
	public String img;
	public String code;
	public String link;
    public String context;
	public String short_url = "";
    public String token;
    public String type;
    public String channel;

    public static String ChannelQQ = "QQ";
    public static String ChannelWX = "微信好友";
    public static String ChannelPYQ = "朋友圈";
    public static String ChannelWB = "微博";
    public static String ChannelQQKJ = "QQ空间";
}
