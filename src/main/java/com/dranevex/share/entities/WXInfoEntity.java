package com.dranevex.share.entities;

/**
 * The WeChat side of a login: the token answer of the code exchange.
 */
public class WXInfoEntity {

	public static class LoginResultEntity {
		private String access_token;

		public LoginResultEntity(String access_token) {
			this.access_token = access_token;
		}

		public String getAccess_token() {
			return access_token;
		}
	}

	private final LoginResultEntity loginResultEntity;

	public WXInfoEntity(LoginResultEntity loginResultEntity) {
		this.loginResultEntity = loginResultEntity;
	}

	public LoginResultEntity getLoginResultEntity() {
		return loginResultEntity;
	}
}
