/*
 * Registers the app's Glide module through the GlideModule annotation; the class adds no settings
 * or components.
 */
package com.dranevex.zhiwang;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
