package com.dranevex.zhiwang.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code out of an SMS text.
 */
public class SMSUtil {

    /** The first run of digits in the text that is a valid SMS code ("verify_num"), or null. */
    public static String extractCode(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("\\d+").matcher(message);
        while (matcher.find()) {
            if (RuleUtil.isSmsCodeValid(matcher.group())) {
                return matcher.group();
            }
        }
        return null;
    }
}
