/*
 * ReinvestHttpWrap implements this, and its execute performs the whole checked request.
 */
package com.dranevex.zhiwang.http;

/**
 * 执行前对交易密码进行验证，验证通过才执行http请求
 */
public interface HttpWrap {
    void execute();
}
