/*
 * Holds link and image data for the second-floor entry; every string field defaults to empty
 * rather than null.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class SecondFloorInfo implements Serializable{
    // 二楼跳转url地址
    public String item_url = "";
    // 二楼入口图标
    public String icon_url = "";
    // 页面背景
    public String background_url = "";
    // 类型
    public int item_type;
    // 引导语
    public String leading_word = "";
    // 引导动图
    public String leading_gif = "";
}
