package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/** Stand-in for the Weibo SDK's send-message request (the Weibo SDK is not available here): transaction, message. */
public class SendMessageToWeiboRequest {

    public String transaction;
    public WeiboMessage message;
}
