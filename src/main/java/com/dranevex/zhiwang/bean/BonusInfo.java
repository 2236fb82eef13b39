/*
 * Serializable pair of a bonus URL and an icon string.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class BonusInfo implements Serializable {
    public String url;
    public String icon;
}
