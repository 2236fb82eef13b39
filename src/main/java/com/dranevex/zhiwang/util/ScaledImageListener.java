/*
 * Shows each loaded bitmap in the held ImageView after resizing it through BitmapResizeUtil with
 * the view's context.
 */
package com.dranevex.zhiwang.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dranevex.zhiwang.http.BaseImageListener;

final class ScaledImageListener extends BaseImageListener {
	
	/**
	 * Must be set before an image finishes loading, because onImageLoaded reads it without a null
	 * check.
	 */
	ImageView imageView;

	@Override
	protected void onImageLoaded(Bitmap response) {
		imageView.setImageBitmap(
				BitmapResizeUtil.resizeTo640(imageView.getContext(), response));
	}

	@Override
	protected void onImageFailed() {
		
	}
}
