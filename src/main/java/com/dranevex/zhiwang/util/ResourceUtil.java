/*
 * Loads drawables and colours from resources and tints them. The id-based method resolves the
 * drawable and the colour-resource method resolves the colour, and both end in tintDrawable.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * 静态工具类，资源相关
 */
public class ResourceUtil {

    private ResourceUtil() {
        // 工具类，不允许实例化
    }

    /**
     * 获取染色之后的图片资源
     */
    public static Drawable getTintedDrawableById(Context context, int drawableId, int colorId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        return tintDrawableByColorRes(context, drawable, colorId);
    }

    public static Drawable tintDrawableByColorRes(Context context, Drawable drawable, int colorId) {
        int tinColor = ContextCompat.getColor(context, colorId);
        return tintDrawable(drawable, tinColor);
    }

    public static Drawable tintDrawable(Drawable drawable, int tinColor) {
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable); //wrap the drawable and tint the wrapped drawable
        // mutate() gives the drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource. A null drawable returns null.
        DrawableCompat.setTint(drawable.mutate(), tinColor);
        return drawable;
    }
}
