/*
 * Delivers an AboutUsUrls value to implementers through onUrlsLoaded.
 */
package com.dranevex.zhiwang.util;

import com.dranevex.zhiwang.bean.AboutUsUrls;

public interface ConfigCallback {
    void onUrlsLoaded(AboutUsUrls urls);
}
