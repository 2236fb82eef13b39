package com.dranevex.share.callback;

/**
 * Result of a share; the type names the platform (1 QQ, 2 WeChat, 3 Weibo).
 */
public interface SocialShareCallback {
	void shareSuccess(int type);

	void socialError(String reason);
}
