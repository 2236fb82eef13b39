package com.dranevex.zhiwang.event;

/**
 * Result of a WeChat share, posted by WXEntryActivity: 1 success, 2 cancelled, 0 failed.
 */
public class OnShareToWxResultEvent {
    public int resultCode;
    public String resultMsg;
}
