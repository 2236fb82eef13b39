/*
 * Shows text in a TopSnackbar built from the given context, passing 0 as the third argument.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;

import com.dranevex.topsnackbar.TopSnackbar;

public class TopSnackbarUtil {
    /**
     * 顶部提示
     */
    public static void show(Context context, CharSequence text) {
        TopSnackbar.make(context, text, 0)
                .show();

    }
}
