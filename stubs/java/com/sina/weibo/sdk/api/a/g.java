package com.sina.weibo.sdk.api.a;

import com.sina.weibo.sdk.api.a_2;

/** Stand-in for the Weibo SDK's send-message request (the Weibo SDK is not available here): a transaction, b message. */
public class g {

    public String a;
    public a_2 b;
}
