package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK's text object (the Weibo SDK is not available here); text is the text. */
public class TextObject {

    public String text;
}
