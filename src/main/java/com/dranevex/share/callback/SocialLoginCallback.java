package com.dranevex.share.callback;

import com.dranevex.share.entities.ThirdInfoEntity;

/**
 * Result of a social login.
 */
public interface SocialLoginCallback {
	void loginSuccess(ThirdInfoEntity thirdInfoEntity);

	void socialError(String reason);
}
