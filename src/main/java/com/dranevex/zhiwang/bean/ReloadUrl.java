/*
 * Pairs a full page address with the adjusted path that should replace it; unlike most
 * neighbouring beans, it is not Serializable.
 */
package com.dranevex.zhiwang.bean;

public class ReloadUrl {
    public String reloadUrl; //调整的网址，如：/mob-static/page/***.html
    public String currentUrl; // 需要调整的网址，如：http://xxxx/mob-static/page/***.html
}
