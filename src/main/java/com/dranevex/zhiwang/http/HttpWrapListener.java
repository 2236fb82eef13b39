/*
 * Receives the outcomes of ReinvestHttpWrap: a failed check, success, or failure.
 */
package com.dranevex.zhiwang.http;

public interface HttpWrapListener {
    /**
     * 未登录或未设置交易密码
     */
    void onTradePasswordMissing();

    void onReinvestSuccess();

    void onReinvestFailure();
}
