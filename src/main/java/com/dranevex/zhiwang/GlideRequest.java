package com.dranevex.zhiwang;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.O0000O0o_2;
import com.bumptech.glide.O0000o0;
import com.bumptech.glide.O0000o00;
import com.bumptech.glide.load.O0000Oo;
import com.bumptech.glide.request.O0000O0o;

/**
 * A generated {@link O0000o00} that includes custom options and method overrides.
 * @see com.dranevex.zhiwang.GlideOptions
 */
@SuppressWarnings("unused")
public class GlideRequest<TranscodeType> extends O0000o00<TranscodeType>
    implements Cloneable {
  @Override public O0000o00 O000000o(O0000O0o p0) { return this.applyRequestOptions(p0); }
  @Override public O0000o00 O000000o(Object p0) { return this.loadObject(p0); }
  @Override public O0000o00 O000000o(Bitmap p0) { return this.loadBitmap(p0); }
  @Override public O0000o00 O000000o(String p0) { return this.loadString(p0); }
  @Override public O0000o00 O000000o(Uri p0) { return this.loadUri(p0); }
  @Override public O0000o00 O00000Oo() { return this.copyRequest(); }
  @Override public Object clone() { return this.copyRequest(); }

  GlideRequest(O0000O0o_2 glide, O0000o0 requestManager,
      Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * @see GlideOptions#withOptionalFitCenter()
   */
  public GlideRequest<TranscodeType> optionalFitCenter() {
    if (O000000o() instanceof GlideOptions) {
      this.O00000Oo = ((GlideOptions) O000000o()).withOptionalFitCenter();
    } else {
      this.O00000Oo = new GlideOptions().withRequestOptions(O00000Oo).withOptionalFitCenter();
    }
    return this;
  }

  /**
   * @see GlideOptions#withTransform(O0000Oo)
   */
  public GlideRequest<TranscodeType> transform(
      O0000Oo<Bitmap> transformation) {
    if (O000000o() instanceof GlideOptions) {
      this.O00000Oo = ((GlideOptions) O000000o()).withTransform(transformation);
    } else {
      this.O00000Oo = new GlideOptions().withRequestOptions(O00000Oo).withTransform(transformation);
    }
    return this;
  }

  public GlideRequest<TranscodeType> applyRequestOptions(O0000O0o o) {
    return (GlideRequest<TranscodeType>) super.O000000o(o);
  }

  public GlideRequest<TranscodeType> loadObject(Object object) {
    return (GlideRequest<TranscodeType>) super.O000000o(object);
  }

  public GlideRequest<TranscodeType> loadBitmap(Bitmap bitmap) {
    return (GlideRequest<TranscodeType>) super.O000000o(bitmap);
  }

  public GlideRequest<TranscodeType> loadString(String string) {
    return (GlideRequest<TranscodeType>) super.O000000o(string);
  }

  public GlideRequest<TranscodeType> loadUri(Uri uri) {
    return (GlideRequest<TranscodeType>) super.O000000o(uri);
  }

  public GlideRequest<TranscodeType> copyRequest() {
    return (GlideRequest<TranscodeType>) super.O00000Oo();
  }
}
