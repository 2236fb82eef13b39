package com.dranevex.zhiwang.util;

/**
 * Declares no members, so it has no behaviour.
 */
public class SMSUtil {

}
