/*
 * Holds an id with URL, tip, icon and notify-type strings; the strings default to empty and the id
 * to zero.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class UrlTipIcon implements Serializable {
    public long id;
    public String url = "";
    public String tip = "";
    public String icon = "";

    public String notify_type = "";
}
