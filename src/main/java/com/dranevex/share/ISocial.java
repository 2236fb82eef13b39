/*
 * Shared contract for a social platform's share, login and third-party info. Share and login
 * report through callbacks, and onDestroy releases resources.
 */
package com.dranevex.share;

import com.dranevex.share.callback.SocialLoginCallback;
import com.dranevex.share.callback.SocialShareCallback;
import com.dranevex.share.entities.ShareEntity;
import com.dranevex.share.entities.ThirdInfoEntity;

/**
 * 社会化分享、登录 统一接口
 */
public interface ISocial {
	// 登录、分享接口需要回调
	void share(SocialShareCallback callback, ShareEntity shareEntity);

	void login(SocialLoginCallback callback);

	ThirdInfoEntity createThirdInfo();

	// 内存管理
	void onDestroy();

}
