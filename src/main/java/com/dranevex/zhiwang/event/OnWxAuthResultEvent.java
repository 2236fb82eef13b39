package com.dranevex.zhiwang.event;

/**
 * Result of a WeChat login, posted by WXEntryActivity: the token answer as JSON text.
 */
public class OnWxAuthResultEvent {
    public String result;
}
