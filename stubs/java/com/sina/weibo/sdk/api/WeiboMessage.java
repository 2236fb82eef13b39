package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK's single-object message (the Weibo SDK is not available here); mediaObject is its text. */
public class WeiboMessage {

    public TextObject mediaObject;
}
