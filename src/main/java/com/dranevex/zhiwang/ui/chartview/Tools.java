/*
 * Converts dp to pixels with the system display density and turns any Drawable into a Bitmap for
 * drawing on a chart canvas.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图表的尺寸与图片工具
 */
public class Tools {

    public static float dpToPx(float dp) {
        // Uses the system Resources, so the view's own context is never consulted.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dp(float dp) {
        return dpToPx(dp);
    }

    public static Bitmap loadBitmap(Drawable drawable) {
        // A BitmapDrawable already has a bitmap, so that bitmap is returned without rendering.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1. The
        // clamp gives such drawables a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
