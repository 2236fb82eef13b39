/*
 * Content observer bound to one URI that logs each change and passes that same URI to a handler,
 * on the Handler given at construction.
 */
package com.dranevex.zhiwang.provider;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.dranevex.zhiwang.util.Log;

public class MediaContentObserver extends ContentObserver {
    private MediaContentHandler handler;
    private Uri uri;

    public MediaContentObserver(Handler workHandler, Uri uri, MediaContentHandler contentHandler) {
        super(workHandler);
        this.uri = uri;
        this.handler = contentHandler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.debug(uri.toString());
        // The fixed URI is reported whatever changed beneath it, and a null handler means the
        // change is only logged.
        if (handler != null) {
            handler.onMediaContentChanged(uri);
        }
    }
}
