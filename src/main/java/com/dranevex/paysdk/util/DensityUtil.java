/*
 * Converts dp to whole pixels by screen density, rounding to nearest.
 */
package com.dranevex.paysdk.util;

import android.content.Context;

public final class DensityUtil {
	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
