package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK's multi-object message (the Weibo SDK is not available here): c text, b image. */
public class b {

    public TextObject c;
    public ImageObject b;
}
