package com.sina.weibo.sdk.api.a;

import com.sina.weibo.sdk.api.b;

/** Stand-in for the Weibo SDK's multi-message request (the Weibo SDK is not available here): a transaction, b message. */
public class i {

    public String a;
    public b b;
}
