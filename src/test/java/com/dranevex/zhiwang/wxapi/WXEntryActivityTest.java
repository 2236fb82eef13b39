/*
 * Runs a WeChat log-in through the shared SocialHelper and WXEntryActivity twice with the same
 * auth response. The first time the code is exchanged for an access token; the second time the
 * server refuses the used code. A WeChat package is installed on the test device so the helper
 * will start the log-in. Each answer the callback gets is collected in order.
 */
package com.dranevex.zhiwang.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.dranevex.share.SocialHelper;
import com.dranevex.share.callback.SocialLoginCallback;
import com.dranevex.share.entities.ThirdInfoEntity;
import com.dranevex.zhiwang.util.SocialUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	/**
	 * M9, log-in: the auth code WeChat hands to WXEntryActivity is exchanged at WeChat's server and the token goes
	 * to the log-in callback; a code already used is refused with WeChat's message.
	 */
	@Test
	public void logInCodeBecomesTheTokenOnce() {
		com.dranevex.zhiwang.AppDriver.freshStart();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Installing the com.tencent.mm package makes WeChat count as installed for loginWX.
		shadowOf(host.getPackageManager()).installPackage(wx);
		// Tokens and error reasons go into one list in the order they arrive, so index 0 is the
		// first answer.
		final List<String> results = new ArrayList<>();
		SocialLoginCallback callback = new SocialLoginCallback() {
			public void loginSuccess(ThirdInfoEntity info) { results.add(info.getWxInfo().getLoginResultEntity().getAccess_token()); }
			public void socialError(String reason) { results.add(reason); }
		};
		SocialHelper helper = SocialUtil.INSTANCE.socialHelper;
		SendAuth.Resp granted = new SendAuth.Resp();
		granted.errCode = BaseResp.ErrCode.ERR_OK;
		granted.state = "wechat_sdk_auth";
		// nanoTime makes the code new on each run, so a code already used earlier in the same
		// process cannot make the first exchange fail.
		granted.code = "code-" + System.nanoTime();

		// loginWX registers the callback again on each round, and a fresh WXEntryActivity gets the
		// same response.
		for (int i = 1; i <= 2; i++) {
			helper.loginWX(host, callback);
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
			entry.onResp(granted);
			// The lambda needs an effectively final copy of i.
			int answers = i;
			assertTrue(com.dranevex.zhiwang.AppDriver.runUntil(() -> results.size() == answers));
			// The entry activity finishes itself after passing the response on.
			assertTrue(entry.isFinishing());
		}
		// The token is expected to be 64 lowercase hex characters; on failure the message shows
		// what arrived instead.
		assertTrue(results.get(0), results.get(0).matches("[0-9a-f]{64}"));
		assertEquals("code been used", results.get(1));
		// The helper is shared through SocialUtil.INSTANCE, so it is cleared before the test ends.
		helper.clear();
	}
}
