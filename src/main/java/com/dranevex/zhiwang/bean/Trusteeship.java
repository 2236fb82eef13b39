/*
 * Serializable trusteeship state and the link, title, button text and image that go with it.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Trusteeship implements Serializable {


    public int has_open_trusteeship;

    public boolean has_trusteeship_biz_auth;


    public String trusteeship_url;

    public String trusteeship_url_title;

    public String button_title;

    public String image;

    /**
     * True only when has_open_trusteeship is exactly 1; 0 or any other value gives false.
     */
    public boolean needOpenTrusteeship() {
        return 1 == this.has_open_trusteeship;
    }
}
