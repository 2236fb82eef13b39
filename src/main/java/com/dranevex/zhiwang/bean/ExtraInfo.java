/*
 * Serializable holder for a title, body text and link string.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ExtraInfo implements Serializable {

    /**
     * 标题
     */
    public String title;

    /**
     * 内容
     */
    public String body;

    /**
     * 链接
     */
    public String link;

}
