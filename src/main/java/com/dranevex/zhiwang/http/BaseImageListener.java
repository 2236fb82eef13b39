/*
 * Adapts Volley's ImageLoader callbacks to two hooks, onImageLoaded and onImageFailed, so
 * subclasses deal only with a bitmap or a failure.
 */
package com.dranevex.zhiwang.http;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public abstract class BaseImageListener implements ImageLoader.ImageListener {

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        Bitmap bitmap = response.getBitmap();
        if (bitmap != null) {
            onImageLoaded(bitmap);
            return;
        }

        // Volley calls onResponse immediately with a null bitmap on a cache miss and again when
        // the load ends. Only a null bitmap from that later call counts as a failure.
        if (!isImmediate) {
            onImageFailed();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        onImageFailed();
    }

    protected abstract void onImageLoaded(Bitmap bitmap);

    protected abstract void onImageFailed();
}
