/*
 * Image listener that only logs the URL of each response at debug level and ignores errors.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dranevex.zhiwang.util.Log;

public class DefaultImageListener implements ImageLoader.ImageListener {

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        // Logs every callback, including Volley's immediate one, which may not yet carry a bitmap.
        Log.debug("downloaded image: " + response.getRequestUrl());
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }
}
