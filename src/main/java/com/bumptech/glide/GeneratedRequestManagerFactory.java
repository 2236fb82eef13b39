/*
 * Makes Glide build each request manager as a GlideRequests, passing on the same glide, lifecycle,
 * tree node and context it is given. No instance is kept, so each call builds a new one.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.dranevex.zhiwang.GlideRequests;

/**
 * Generated factory: the request managers Glide hands out are {@code GlideRequests}.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(Glide glide, Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
