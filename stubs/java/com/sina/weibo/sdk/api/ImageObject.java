package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Weibo SDK's image object (the Weibo SDK is not available here): title, description, and
 * setImageObject(Bitmap) sets the image.
 */
public class ImageObject {

    public String title;
    public String description;
    public Bitmap image;

    public void setImageObject(Bitmap bitmap) {
        image = bitmap;
    }
}
