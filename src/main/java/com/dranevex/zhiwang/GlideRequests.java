package com.dranevex.zhiwang;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.O00000o0.O0000Oo;
import com.bumptech.glide.O00000o0.O000O00o;
import com.bumptech.glide.O0000O0o_2;
import com.bumptech.glide.O0000o0;
import com.bumptech.glide.O0000o00;
import com.bumptech.glide.load.resource.O00000o.O00000o0;
import com.bumptech.glide.request.O0000O0o;

public class GlideRequests extends O0000o0 {
  @Override public O0000o00 O000000o(Bitmap p0) { return this.loadBitmap(p0); }
  @Override public O0000o00 O000000o(String p0) { return this.loadString(p0); }
  @Override public O0000o00 O000000o(Uri p0) { return this.loadUri(p0); }
  @Override public O0000o00 O000000o(Class p0) { return this.asResourceType(p0); }
  @Override public O0000o00 O00000oo() { return this.asBitmapRequest(); }
  @Override public O0000o00 O0000O0o() { return this.asGifRequest(); }
  @Override public O0000o00 O0000OOo() { return this.asDrawableRequest(); }

  public GlideRequests(O0000O0o_2 glide, O0000Oo lifecycle,
      O000O00o treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  public <ResourceType> GlideRequest<ResourceType> asResourceType(
      Class<ResourceType> resourceClass) {
    return new GlideRequest<>(O000000o, this, resourceClass, O00000Oo);
  }

  public GlideRequest<Bitmap> asBitmapRequest() {
    return (GlideRequest<Bitmap>) super.O00000oo();
  }

  public GlideRequest<O00000o0> asGifRequest() {
    return (GlideRequest<O00000o0>) super.O0000O0o();
  }

  public GlideRequest<Drawable> asDrawableRequest() {
    return (GlideRequest<Drawable>) super.O0000OOo();
  }

  public GlideRequest<Drawable> loadBitmap(Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.O000000o(bitmap);
  }

  public GlideRequest<Drawable> loadString(String string) {
    return (GlideRequest<Drawable>) super.O000000o(string);
  }

  public GlideRequest<Drawable> loadUri(Uri uri) {
    return (GlideRequest<Drawable>) super.O000000o(uri);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void O000000o(O0000O0o requestOptions) {
    if (requestOptions instanceof GlideOptions) {
      super.O000000o(requestOptions);
    } else {
      super.O000000o(new GlideOptions().withRequestOptions(requestOptions));
    }
  }
}
