/*
 * Scales bitmaps and decoded image bounds so that a chosen reference width maps onto the device's
 * screen width in pixels. Every resize method funnels into scaleByScreenWidth with a different
 * reference width, and decodeScaledBounds applies the same idea to a resource's dimensions without
 * decoding its pixels.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class BitmapResizeUtil {

    public static Bitmap resizeToFullHd(Context context, Bitmap bitmap) {
        return scaleByScreenWidth(context, bitmap, 1080);
    }

    public static Bitmap resizeTo640(Context context, Bitmap bitmap) {
        return scaleByScreenWidth(context, bitmap, 640);
    }

    /**
     * With the bitmap's own width as the reference, the result is exactly screen-width wide and
     * keeps its aspect ratio.
     */
    public static Bitmap resizeToBitmapWidth(Context context, Bitmap bitmap) {
        return scaleByScreenWidth(context, bitmap, bitmap.getWidth());
    }

    public static Bitmap resizeByWidthDelta(Context context, Bitmap bitmap, int delta) {
        return scaleByScreenWidth(context, bitmap, bitmap.getWidth() + delta);
    }

    /**
     * 按照与屏幕宽度的比例对图片进行缩放
     *
     * @param context     context
     * @param bitmap      源图片
     * @param targetWidth 目标宽度
     * @return 缩放后的图片
     */
    public static Bitmap scaleByScreenWidth(Context context, Bitmap bitmap, int targetWidth) {
        if (context == null) {
            return null;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The factor is the screen width divided by the reference width, so a 640×400 bitmap with
        // a reference of 640 on a 1080-pixel screen scales by 1.6875 to 1080×675.
        float scale = (dm.widthPixels * 1.0f) / targetWidth;
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                                        (int) (bitmap.getHeight() * scale), true);
    }

    public static BitmapFactory.Options decodeScaledBounds(Context context, int resId) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Only the dimensions are read into outWidth and outHeight; no pixel data is loaded.
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, bfo);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // If the decode gave no width, the options come back unscaled. Otherwise the height is
        // scaled by the same ratio, with the compound assignment truncating to int, so 540×300 on
        // a 1080-pixel screen becomes 1080×600.
        if (bfo.outWidth > 0) {
            float scaleRatio = dm.widthPixels * 1.0f / bfo.outWidth;
            bfo.outHeight *= scaleRatio;
            bfo.outWidth = dm.widthPixels;
        }

        return bfo;
    }
}
