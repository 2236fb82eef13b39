/*
 * Serializable image settings: home image, tab bar icons, register image and splash images.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ImageConfig implements Serializable {

    public HomeConfig home;
    public ImageInfoBean[] tabbar_icons;
    public ImageInfoBean stimulate_register_img;
    public ImageInfoBean[] splashes;

    /**
     * This is an inner class, not static, so each instance belongs to an enclosing ImageConfig.
     */
    public class HomeConfig implements Serializable {
        public String image_url;
    }
}
