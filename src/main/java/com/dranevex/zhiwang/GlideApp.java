package com.dranevex.zhiwang;

import android.content.Context;
import android.support.v4.app.O0000Oo0;

import com.bumptech.glide.O0000O0o_2;

public final class GlideApp {
  private GlideApp() {}

  public static GlideRequests with(Context context) {
    return (GlideRequests) O0000O0o_2.O00000Oo(context);
  }

  public static GlideRequests with(O0000Oo0 fragment) {
    return (GlideRequests) O0000O0o_2.O000000o(fragment);
  }
}
