/*
 * Returns this app's GlideRequests for a context or support fragment by casting what Glide.with
 * gives back.
 */
package com.dranevex.zhiwang;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideApp {
  private GlideApp() {}

  public static GlideRequests with(Context context) {
    return (GlideRequests) Glide.with(context);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }
}
