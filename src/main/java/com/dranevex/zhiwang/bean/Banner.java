/*
 * Serializable banner item with an id, normal and large background images, a type string and a
 * URL.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Banner implements Serializable {

    public long banner_item_id;
    public String background_image;
    public String background_image_large;//android 特有 大图用于theme返回之后的立即显示
    public String item_type;
    public String item_url;

    public static final String TYPE_H5 = "H5";  //H5

    /**
     * This is a plain field that stays false until it is set, and no other field here derives it.
     */
    public boolean isExpired; //是否到期
}
