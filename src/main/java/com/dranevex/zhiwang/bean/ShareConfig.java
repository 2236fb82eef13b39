/*
 * Groups one ShareContent per share channel with two tip strings; any channel left unassigned
 * stays null.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ShareConfig implements Serializable {
    public ShareContent qq;
    public ShareContent wx;
    public ShareContent wxcycle;
    public ShareContent weibo;
    public ShareContent qqspace;
    public ShareContent qr_code;
    public ShareContent share_code;
    public String shares_tip;
    public String top_tip;
}
