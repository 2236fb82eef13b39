package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK's multi-object message (the Weibo SDK is not available here): textObject, imageObject. */
public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
}
