package cn.jpush.android.api;

import android.content.Context;

/** Stand-in for JPush's notification builder (the push SDK is not available here): the members the app sets. */
public class BasicPushNotificationBuilder {

    public int statusBarDrawable;

    public BasicPushNotificationBuilder(Context context) {
    }
}
