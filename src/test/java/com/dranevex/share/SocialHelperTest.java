package com.dranevex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dranevex.share.callback.SocialShareCallback;
import com.dranevex.share.entities.QQShareEntity;
import com.dranevex.zhiwang.event.OnShareToWxResultEvent;
import com.dranevex.zhiwang.util.SocialUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * M4: the app's social helper checks the apps installed and hands a share to the QQ or WeChat SDK;
 * the result comes back to the share callback.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialHelperTest {

	@Test
	public void qqShareResultReachesTheCallback() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SocialHelper helper = SocialUtil.INSTANCE.socialHelper;
		final List<String> results = new ArrayList<>();
		SocialShareCallback callback = new SocialShareCallback() {
			public void shareSuccess(int type) { results.add("success " + type); }
			public void socialError(String reason) { results.add(reason); }
		};
		assertFalse(helper.isWeChatInstalled(activity));
		assertFalse(helper.isQQInstalled(activity));
		helper.shareQQ(activity, QQShareEntity.createImageInfo("/tmp/a.png", "zhiwang"), callback);
		assertEquals("[未安装QQ]", results.toString());

		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(activity.getPackageManager()).installPackage(qq);
		assertTrue(helper.isQQInstalled(activity));
		helper.shareQQ(activity, QQShareEntity.createImageTextInfo("t", "http://l", "http://i", "d", "zhiwang"), callback);
		// with QQ on the phone the share goes to it, and QQ's answer is a success
		assertEquals("com.tencent.mobileqq", shadowOf(activity).getNextStartedActivity().getPackage());
		assertEquals(2, results.size());
		assertEquals("success 1", results.get(1));

		// WeChat: the share goes out through the SDK, its answer comes back on the EventBus
		helper.shareWX(activity, new SendMessageToWX.Req(), callback);
		assertEquals("未安装微信", results.get(2));
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(wx);
		assertTrue(helper.isWeChatInstalled(activity));
		helper.shareWX(activity, new SendMessageToWX.Req(), callback);
		OnShareToWxResultEvent cancelled = new OnShareToWxResultEvent();
		cancelled.resultCode = 2;
		EventBus.getDefault().post(cancelled);
		helper.shareWX(activity, new SendMessageToWX.Req(), callback);
		OnShareToWxResultEvent done = new OnShareToWxResultEvent();
		done.resultCode = 1;
		EventBus.getDefault().post(done);
		// no share pending: a late answer goes nowhere
		EventBus.getDefault().post(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[已取消, success 2]", results.subList(3, results.size()).toString());
		helper.clear();
	}
}
