package com.dranevex.zhiwang.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dranevex.share.SocialHelper;
import com.dranevex.share.callback.SocialShareCallback;
import com.dranevex.zhiwang.util.SocialUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * M9: WeChat's answer to a share, delivered to WXEntryActivity, reaches the callback that sent the
 * share; a cancelled share is reported as cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void shareResultReachesTheSender() {
		com.dranevex.zhiwang.AppDriver.freshStart();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(host.getPackageManager()).installPackage(wx);
		final List<String> results = new ArrayList<>();
		SocialShareCallback callback = new SocialShareCallback() {
			public void shareSuccess(int type) { results.add("success " + type); }
			public void socialError(String reason) { results.add(reason); }
		};
		SocialHelper helper = SocialUtil.INSTANCE.socialHelper;

		helper.shareWX(host, new SendMessageToWX.Req(), callback);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
		ok.errCode = BaseResp.ErrCode.ERR_OK;
		entry.onResp(ok);
		assertTrue(entry.isFinishing());

		helper.shareWX(host, new SendMessageToWX.Req(), callback);
		entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
		cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		entry.onResp(cancel);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[success 2, 已取消]", results.toString());
		helper.clear();
	}
}
