/*
 * Enum singleton holding one SocialHelper, built once when the enum initializes, from
 * GsonUtil::toJson and the app ids, secret and redirect URL set in the builder calls.
 */
package com.dranevex.zhiwang.util;

import com.dranevex.share.SocialHelper;

public enum SocialUtil {
    INSTANCE;
    public SocialHelper socialHelper = new SocialHelper.Builder(GsonUtil::toJson)
            .setQqAppId("YOUR_QQ_APP_ID")
            .setWxAppId("YOUR_WX_APP_ID")
            .setWxAppSecret("YOUR_WX_APP_SECRET")
            .setWbAppId("YOUR_WB_APP_ID")
            .setWbRedirectUrl("https://api.weibo.com/oauth2/default.html")
            .setNeedLoinResult(true)
            .build();
}
