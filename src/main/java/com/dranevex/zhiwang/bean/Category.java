package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * Display extras for a category. emphasize and extra are values filled into the phrases noted
 * beside them.
 */
public class Category implements Serializable {
    public String pic_tip;
    public String line_color;
    public KeyValue faq;
    public String emphasize; // last_chance_buy 还剩 emphasize 个名额
    public String extra; // resale_after extra 后可再次转让
}
