/*
 * Builds a social helper from a Builder holding app ids, then starts WeChat login or QQ/QZone
 * sharing after checking that the id is set and the client app is installed. Login stores its
 * callback in a field and registers this object on the default EventBus; the auth result event
 * arrives on the main thread, is read as JSON, and the callback gets either the access token or an
 * error and is then dropped. Sharing stores its callback in a field that the QQ listener reads at
 * each outcome. clear() drops both callbacks and unregisters from the bus.
 */
package com.dranevex.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dranevex.share.callback.SocialLoginCallback;
import com.dranevex.share.callback.SocialShareCallback;
import com.dranevex.share.entities.QQShareEntity;
import com.dranevex.share.entities.ThirdInfoEntity;
import com.dranevex.share.entities.WXInfoEntity;
import com.dranevex.zhiwang.event.OnWxAuthResultEvent;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Social login and sharing over WeChat, QQ/QZone and Weibo. WeChat answers through the app's
 * WXEntryActivity, which posts its results on the EventBus; they reach the callback waiting here.
 */
public class SocialHelper {

	/** Turns an object into JSON text. */
	public interface JsonConverter {
		String toJson(Object src);
	}

	/**
	 * The type passed to shareSuccess for both QQ and QZone shares.
	 */
	private static final int TYPE_QQ = 1;
	/**
	 * Sent as the state of each WeChat auth request.
	 */
	private static final String WX_AUTH_STATE = "wechat_sdk_auth";

	private final JsonConverter jsonConverter;
	private final String qqAppId;
	private final String wxAppId;
	private final String wxAppSecret;
	private final String wbAppId;
	private final String wbRedirectUrl;
	private final boolean needLoginResult;

	/**
	 * Set when a WeChat login starts and cleared when its result is handled or clear() runs; a
	 * second loginWX before the reply replaces the first callback.
	 */
	private SocialLoginCallback loginCallback;
	/**
	 * Read by the QQ listener at each outcome, so clear() before the reply silences that share's
	 * result; a later share replaces it.
	 */
	private SocialShareCallback shareCallback;

	private SocialHelper(Builder builder) {
		jsonConverter = builder.jsonConverter;
		qqAppId = builder.qqAppId;
		wxAppId = builder.wxAppId;
		wxAppSecret = builder.wxAppSecret;
		wbAppId = builder.wbAppId;
		wbRedirectUrl = builder.wbRedirectUrl;
		needLoginResult = builder.needLoginResult;
	}

	/**
	 * Each setter returns the builder for chaining; ids never set stay null, which the login and
	 * share checks treat as empty.
	 */
	public static class Builder {
		private final JsonConverter jsonConverter;
		private String qqAppId;
		private String wxAppId;
		private String wxAppSecret;
		private String wbAppId;
		private String wbRedirectUrl;
		private boolean needLoginResult;

		public Builder(JsonConverter jsonConverter) {
			this.jsonConverter = jsonConverter;
		}

		public Builder setQqAppId(String qqAppId) {
			this.qqAppId = qqAppId;
			return this;
		}

		public Builder setWxAppId(String wxAppId) {
			this.wxAppId = wxAppId;
			return this;
		}

		public Builder setWxAppSecret(String wxAppSecret) {
			this.wxAppSecret = wxAppSecret;
			return this;
		}

		public Builder setWbAppId(String wbAppId) {
			this.wbAppId = wbAppId;
			return this;
		}

		public Builder setWbRedirectUrl(String wbRedirectUrl) {
			this.wbRedirectUrl = wbRedirectUrl;
			return this;
		}

		public Builder setNeedLoinResult(boolean needLoginResult) {
			this.needLoginResult = needLoginResult;
			return this;
		}

		public SocialHelper build() {
			return new SocialHelper(this);
		}
	}

	/**
	 * Makes a new API bound to wxAppId on every call and registers that id with WeChat.
	 */
	private IWXAPI createWXAPI(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, false);
		api.registerApp(wxAppId);
		return api;
	}

	/**
	 * The package counts as installed when the package manager can look it up;
	 * NameNotFoundException means it is absent.
	 */
	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Uses the WeChat SDK's own check rather than a package name lookup.
	 */
	public boolean isWeChatInstalled(Context context) {
		return createWXAPI(context).isWXAppInstalled();
	}

	public boolean isQQInstalled(Context context) {
		return isPackageInstalled(context, "com.tencent.mobileqq");
	}

	public boolean isWeiboInstalled(Context context) {
		return isPackageInstalled(context, "com.sina.weibo");
	}

	/**
	 * Asks WeChat for an auth code; the token from WXEntryActivity's code exchange comes back as
	 * {@link OnWxAuthResultEvent} and goes to the callback.
	 */
	public void loginWX(Activity activity, SocialLoginCallback callback) {
		// Failures are reported through the callback and return before any callback is stored or
		// the bus is joined, so nothing is left waiting.
		if (TextUtils.isEmpty(wxAppId)) {
			callback.socialError(activity.getString(R.string.social_error_appid_empty));
			return;
		}
		IWXAPI api = createWXAPI(activity);
		if (!api.isWXAppInstalled()) {
			callback.socialError(activity.getString(R.string.social_wx_uninstall));
			return;
		}
		// Stored and registered before the request is sent, so the event posted back finds both
		// this subscriber and the callback.
		loginCallback = callback;
		register();
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = WX_AUTH_STATE;
		api.sendReq(req);
	}

	public void shareQQ(Activity activity, QQShareEntity entity, SocialShareCallback callback) {
		if (TextUtils.isEmpty(qqAppId)) {
			callback.socialError(activity.getString(R.string.social_error_appid_empty));
			return;
		}
		// The QQ check looks up the QQ package only; QZone shares go through the same check.
		if (!isQQInstalled(activity)) {
			callback.socialError(activity.getString(R.string.social_qq_uninstall));
			return;
		}
		shareCallback = callback;
		// Strings inside the listener come from the application context, which outlives the
		// activity.
		final Context appContext = activity.getApplicationContext();
		IUiListener listener = new IUiListener() {
			@Override
			public void onComplete(Object response) {
				if (shareCallback != null) {
					shareCallback.shareSuccess(TYPE_QQ);
				}
			}

			@Override
			public void onError(UiError error) {
				if (shareCallback != null) {
					shareCallback.socialError(appContext.getString(R.string.social_share_error) + ": " + error.errorMessage);
				}
			}

			@Override
			public void onCancel() {
				if (shareCallback != null) {
					shareCallback.socialError(appContext.getString(R.string.social_cancel));
				}
			}
		};
		Tencent tencent = Tencent.createInstance(qqAppId, appContext);
		// The flag is set only by the QZone factory; all other entities go to QQ.
		if (entity.isToQZone()) {
			tencent.shareToQzone(activity, entity.getParams(), listener);
		} else {
			tencent.shareToQQ(activity, entity.getParams(), listener);
		}
	}

	/**
	 * The QQ stand-in answers its listener directly, so no activity result is waited for.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * After this, a late auth event finds no callback and is ignored, and share listener outcomes
	 * are dropped.
	 */
	public void clear() {
		loginCallback = null;
		shareCallback = null;
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * EventBus throws when a subscriber registers twice, so the check lets repeated logins run.
	 */
	private void register() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * Delivered on the main thread, so the callback may touch views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWxAuthResult(OnWxAuthResultEvent event) {
		// An event with no pending login is ignored.
		if (loginCallback == null) {
			return;
		}
		// Taken and cleared first, so the callback runs at most once even if another event
		// follows.
		SocialLoginCallback callback = loginCallback;
		loginCallback = null;
		try {
			JSONObject json = new JSONObject(event.result);
			// optString gives an empty string when the key is missing; then errmsg, or "social
			// error" if absent, is reported.
			String token = json.optString("access_token");
			if (TextUtils.isEmpty(token)) {
				callback.socialError(json.optString("errmsg", "social error"));
				return;
			}
			// Wraps only the access token; no other field of the reply is kept.
			callback.loginSuccess(new ThirdInfoEntity(new WXInfoEntity(new WXInfoEntity.LoginResultEntity(token))));
		} catch (Exception e) {
			// Covers unparsable JSON; String.valueOf turns a null message into the text "null".
			callback.socialError(String.valueOf(e.getMessage()));
		}
	}
}
