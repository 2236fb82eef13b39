/*
 * Shares a link to QZone through the Tencent SDK. getTencent creates the SDK instance on the
 * application context. shareToQZone builds the share bundle from a ShareContent's title, desc and
 * link, with one fixed image URL, and starts the share.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dranevex.zhiwang.bean.ShareContent;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQZoneUtil {
    public static Tencent getTencent(Context context) {
        // The application context keeps the SDK instance from holding on to an activity.
        return Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
    }

    public static void shareToQZone(Activity activity, Tencent tencent, ShareContent shareContent) {
        final ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add("http://static.example/file/share.png");
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareContent.title);
        params.putString("summary", shareContent.desc);
        params.putString("targetUrl", shareContent.link);
        params.putStringArrayList("imageUrl", imageUrls);
        // The activity hosts the share flow; cancel, error and completion are only logged, so
        // callers get no result back.
        tencent.shareToQzone(activity, params, new IUiListener() {

            @Override
            public void onCancel() {
                Log.debug("QzoneShare onCancel");
            }

            @Override
            public void onError(UiError uiError) {
                Log.debug("QzoneShare onError");
            }

            @Override
            public void onComplete(Object response) {
                Log.debug("QzoneShare onComplete");
            }
        });
    }
}
