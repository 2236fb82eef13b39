/*
 * Returns filtered, scaled copies of a bitmap sized against the screen width, keeping the aspect
 * ratio; the new sizes are truncated toward zero.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.Bitmap;

public class ResizeNetworkImageUtil {
    public static Bitmap scaleToDesignWidth(Context context, Bitmap bitmap) {
        // Treats images as drawn for a 640 px wide design: on a 1080 px screen the scale is
        // 1.6875, so a 320x200 image becomes 540x337.
        float designWidth = 640f;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        float scale = screenWidth / designWidth;
        float imageHeight = bitmap.getHeight();
        float newImageHeight = imageHeight * scale;
        return Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() * scale),
                (int) newImageHeight,
                true);
    }
    public static Bitmap scaleToScreenWidth(Context context, Bitmap bitmap) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Makes the width match the screen exactly: a 360x240 image on a 1080 px screen gets scale
        // 3 and becomes 1080x720.
        float scale = screenWidth / (float)bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        float newImageHeight = imageHeight * scale;
        return Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() * scale),
                (int) newImageHeight,
                true);
    }
}
