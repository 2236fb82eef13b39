/*
 * Reads display values from the application instance, or from a given context where one is passed.
 * It derives a density-bucket suffix, the screen size in pixels, dp-to-px conversion, and the
 * action bar and status bar heights.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;

import com.dranevex.zhiwang.QxfApplication;

public class DisplayMetricsUtil {

    public static String getDensityBucket() {

        int density = QxfApplication.instance.getResources().getDisplayMetrics().densityDpi;

        // Only exact densityDpi values match. Others, such as 420 or 120, fall through to "hd".
        switch (density) {
            case DisplayMetrics.DENSITY_MEDIUM:
                return "m";
            case DisplayMetrics.DENSITY_HIGH:
                return "hd";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhd";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhd";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhd";
        }

        return "hd";
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth() {
        // Pixel size for the current configuration, so it changes with rotation.
        return QxfApplication.instance.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return QxfApplication.instance.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        // A null context falls back to the application's metrics.
        if (context != null) {
            return context.getResources().getDisplayMetrics().density;
        }
        return QxfApplication.instance.getResources().getDisplayMetrics().density;
    }


    public static int dpToPx(Context context, float dp) {
        // Example: density 3.0 and 16dp give 48px, rounded to the nearest pixel.
        return Math.round(getDensity(context) * dp);
    }

    /**
     * ActionBar 高度
     */
    public static int getActionBarHeight(Context context) {
        // Resolves actionBarSize from the context's theme. A theme without it yields the default
        // 0.
        TypedArray actionbarSizeTypedArray = context.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.actionBarSize
        });
        float h = actionbarSizeTypedArray.getDimension(0, 0);
        // The TypedArray must be recycled after reading. The cast below truncates any fraction.
        actionbarSizeTypedArray.recycle();
        return (int) h;
    }

    /**
     * Status bar height from the system dimen "status_bar_height", or 0 where there is none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

}
