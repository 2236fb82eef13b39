/*
 * Shows a loaded bitmap in imageView after resizeTo640 resizes it, and leaves the view untouched
 * on failure; imageView must be set before any load.
 */
package com.dranevex.zhiwang.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dranevex.zhiwang.http.BaseImageListener;

final class ResizeTo640Listener extends BaseImageListener {
    ImageView imageView;

    @Override
    protected void onImageLoaded(Bitmap bitmap) {
        imageView.setImageBitmap(BitmapResizeUtil.resizeTo640(imageView.getContext(), bitmap));
    }

    @Override
    protected void onImageFailed() {
    }
}
