package com.dranevex.zhiwang.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Input rules by name (the names the screens use: "string", "identity_id", "verify_num",
 * "verify_phone", "verify_password"), each a regular expression the whole text must match.
 */
public class RuleUtil {

    public static final Map<String, String> RULES = new HashMap<>();

    /** 身份证号最短 15 位，输入不足时不提示格式错误 */
    public static final int minIdLength = 15;

    static {
        RULES.put("string", ".+");                              // 非空
        RULES.put("identity_id", "\\d{15}|\\d{17}[\\dXx]");     // 身份证号
        RULES.put("verify_num", "\\d{4,8}");                    // 短信验证码
        RULES.put("verify_phone", "1\\d{10}");                  // 手机号
        RULES.put("verify_password", "\\S{6,16}");              // 登录密码
        RULES.put("trade_password", "\\d{6}");                  // 交易密码
    }

    /** An unknown rule name or a null text never matches. */
    public static boolean matchRule(String rule, String text) {
        String pattern = RULES.get(rule);
        return pattern != null && text != null && Pattern.matches(pattern, text);
    }

    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && matchRule("verify_phone", phone.replace(" ", ""));
    }

    public static boolean isSmsCodeValid(String code) {
        return matchRule("verify_num", code);
    }

    public static boolean isValidPassword(String password) {
        return matchRule("verify_password", password);
    }

    public static boolean isValidTradePassword(String password) {
        return matchRule("trade_password", password);
    }
}
