package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Weibo SDK's image object (the Weibo SDK is not available here), under the member names the
 * app uses: d_3 the title, e the description, a(Bitmap) sets the image.
 */
public class ImageObject {

    public String d_3;
    public String e;
    public Bitmap image;

    public void a(Bitmap bitmap) {
        image = bitmap;
    }
}
