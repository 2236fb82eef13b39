/*
 * Callback that receives the URI of media content that changed.
 */
package com.dranevex.zhiwang.provider;

import android.net.Uri;

public interface MediaContentHandler {
    void onMediaContentChanged(Uri uri);
}
