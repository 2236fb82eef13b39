package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK's single-object message (the Weibo SDK is not available here); a is its text. */
public class a_2 {

    public TextObject a;
}
