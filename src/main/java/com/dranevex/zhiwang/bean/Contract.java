/*
 * Serializable contract entry with a title, a url and a type name, plus three string constants;
 * title starts as an empty string rather than null.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Contract implements Serializable {
    public String title = "";
    public String url;
    public String type_name;
    public static final String ALL = "all";
    public static final String YRD = "yrd";
    public static final String CHANGE_SIGN = "change_sign";
}
