package com.dranevex.zhiwang;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.O00000o;
import com.bumptech.glide.load.O00000o0;
import com.bumptech.glide.load.O0000Oo;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.O0000O0o;

/**
 * Contains all the options available in {@link O0000O0o} as well as options added
 * by Glide's generated API extensions.
 */
public final class GlideOptions extends O0000O0o implements Cloneable {
  @Override public O0000O0o O000000o() { return this.copyOptions(); }
  @Override public O0000O0o O000000o(float p0) { return this.withSizeMultiplier(p0); }
  @Override public O0000O0o O000000o(int p0) { return this.withOverrideSize(p0); }
  @Override public O0000O0o O000000o(int p0, int p1) { return this.withOverrideWidthHeight(p0, p1); }
  @Override public O0000O0o O000000o(Priority p0) { return this.withPriority(p0); }
  @Override public O0000O0o O000000o(O00000o p0, Object p1) { return this.withOption(p0, p1); }
  @Override public O0000O0o O000000o(O0000Oo p0) { return this.withTransform(p0); }
  @Override public O0000O0o O000000o(DownsampleStrategy p0) { return this.withDownsample(p0); }
  @Override public O0000O0o O000000o(O0000O0o p0) { return this.withRequestOptions(p0); }
  @Override public O0000O0o O000000o(boolean p0) { return this.withSkipMemoryCache(p0); }
  @Override public O0000O0o O00000Oo(O00000o0 p0) { return this.withEncodeFormat(p0); }
  @Override public O0000O0o O00000Oo(com.bumptech.glide.load.engine.O0000Oo p0) { return this.withDiskCacheStrategy(p0); }
  @Override public O0000O0o O00000Oo(Class p0) { return this.withResourceClass(p0); }
  @Override public O0000O0o O00000Oo(boolean p0) { return this.withOnlyRetrieveFromCache(p0); }
  @Override public O0000O0o O00000o() { return this.withCenterCrop(); }
  @Override public O0000O0o O00000oO() { return this.withFitCenter(); }
  @Override public O0000O0o O00000oo() { return this.withCenterInside(); }
  @Override public O0000O0o O0000O0o() { return this.withOptionalFitCenter(); }
  @Override public O0000O0o O0000OOo() { return this.withDontAnimate(); }
  @Override public O0000O0o O0000Oo0() { return this.withDontTransform(); }
  @Override public Object clone() { return this.copyOptions(); }

  public final GlideOptions withSizeMultiplier(float sizeMultiplier) {
    return (GlideOptions) super.O000000o(sizeMultiplier);
  }

  public final GlideOptions withSkipMemoryCache(boolean skipMemoryCache) {
    return (GlideOptions) super.O000000o(skipMemoryCache);
  }

  public final GlideOptions withDiskCacheStrategy(
      com.bumptech.glide.load.engine.O0000Oo diskCacheStrategy) {
    return (GlideOptions) super.O00000Oo(diskCacheStrategy);
  }

  public final GlideOptions withPriority(Priority priority) {
    return (GlideOptions) super.O000000o(priority);
  }

  public final GlideOptions withOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
    return (GlideOptions) super.O00000Oo(onlyRetrieveFromCache);
  }

  public final GlideOptions withOverrideWidthHeight(int width, int height) {
    return (GlideOptions) super.O000000o(width, height);
  }

  public final GlideOptions withOverrideSize(int size) {
    return (GlideOptions) super.O000000o(size);
  }

  public final GlideOptions withEncodeFormat(O00000o0 encodeFormat) {
    return (GlideOptions) super.O00000Oo(encodeFormat);
  }

  public final GlideOptions copyOptions() {
    return (GlideOptions) super.O000000o();
  }

  public final <Y> GlideOptions withOption(O00000o<Y> option,
      Y value) {
    return (GlideOptions) super.O000000o(option, value);
  }

  public final GlideOptions withResourceClass(Class<?> clazz) {
    return (GlideOptions) super.O00000Oo(clazz);
  }

  public final GlideOptions withDownsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.O000000o(strategy);
  }

  public final GlideOptions withCenterCrop() {
    return (GlideOptions) super.O00000o();
  }

  public final GlideOptions withFitCenter() {
    return (GlideOptions) super.O00000oO();
  }

  public final GlideOptions withCenterInside() {
    return (GlideOptions) super.O00000oo();
  }

  public final GlideOptions withOptionalFitCenter() {
    return (GlideOptions) super.O0000O0o();
  }

  public final GlideOptions withTransform(O0000Oo<Bitmap> transformation) {
    return (GlideOptions) super.O000000o(transformation);
  }

  public final GlideOptions withRequestOptions(O0000O0o o) {
    return (GlideOptions) super.O000000o(o);
  }

  public final GlideOptions withDontAnimate() {
    return (GlideOptions) super.O0000OOo();
  }

  public final GlideOptions withDontTransform() {
    return (GlideOptions) super.O0000Oo0();
  }

}
