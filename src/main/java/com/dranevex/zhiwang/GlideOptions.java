/*
 * Extends Glide's RequestOptions with with-prefixed wrappers that each call the matching
 * superclass setter and cast the result back to GlideOptions, so chained calls keep this type. The
 * casts rely on the superclass returning this object or a copy of it. GlideRequests turns any
 * plain RequestOptions into this class through withRequestOptions, so stored default options
 * always have these methods.
 */
package com.dranevex.zhiwang;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Contains all the options available in {@link RequestOptions} as well as options added
 * by Glide's generated API extensions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

  public final GlideOptions withSizeMultiplier(float sizeMultiplier) {
    return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
  }

  public final GlideOptions withSkipMemoryCache(boolean skipMemoryCache) {
    return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
  }

  public final GlideOptions withDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  public final GlideOptions withPriority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  public final GlideOptions withOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
    return (GlideOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
  }

  /**
   * Sets a fixed target width and height in pixels; withOverrideSize below uses one value for
   * both, so 200 gives 200x200.
   */
  public final GlideOptions withOverrideWidthHeight(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  public final GlideOptions withOverrideSize(int size) {
    return (GlideOptions) super.override(size);
  }

  public final GlideOptions withEncodeFormat(DecodeFormat format) {
    return (GlideOptions) super.format(format);
  }

  /**
   * Copies the options through clone, which keeps the runtime class, so the cast to GlideOptions
   * holds.
   */
  public final GlideOptions copyOptions() {
    return (GlideOptions) super.clone();
  }

  /**
   * Stores a typed option value; the generic Option ties the value's type to its key at compile
   * time.
   */
  public final <Y> GlideOptions withOption(Option<Y> option, Y value) {
    return (GlideOptions) super.set(option, value);
  }

  public final GlideOptions withResourceClass(Class<?> clazz) {
    return (GlideOptions) super.decode(clazz);
  }

  public final GlideOptions withDownsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  public final GlideOptions withCenterCrop() {
    return (GlideOptions) super.centerCrop();
  }

  public final GlideOptions withFitCenter() {
    return (GlideOptions) super.fitCenter();
  }

  public final GlideOptions withCenterInside() {
    return (GlideOptions) super.centerInside();
  }

  public final GlideOptions withOptionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  public final GlideOptions withTransform(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  /**
   * Merges another option set into this one; GlideRequests uses this to wrap plain RequestOptions.
   */
  public final GlideOptions withRequestOptions(BaseRequestOptions<?> o) {
    return (GlideOptions) super.apply(o);
  }

  public final GlideOptions withDontAnimate() {
    return (GlideOptions) super.dontAnimate();
  }

  public final GlideOptions withDontTransform() {
    return (GlideOptions) super.dontTransform();
  }
}
