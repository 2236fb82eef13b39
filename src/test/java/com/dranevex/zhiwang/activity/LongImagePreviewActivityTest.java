package com.dranevex.zhiwang.activity;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.ShareContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

/**
 * M8: the share-image preview draws a QR code of the share link for a logged-in user; a channel whose app is
 * missing only says so, closing hands "cancelled" back to the caller, and an installed channel (WeChat, Weibo) gets
 * the drawn image.
 */
@RunWith(RobolectricTestRunner.class)
public class LongImagePreviewActivityTest {

    @Test
    public void previewWithQrCode() {
        freshStart();
        logInDemoUser();
        ShareContent content = new ShareContent();
        content.context = StandIns.baseUrl() + "/page/share_image";
        content.link = StandIns.baseUrl() + "/page/invite?code=8888";
        content.title = "邀请好友";
        Activity preview = start(LongImagePreviewActivity.createIntent(RuntimeEnvironment.getApplication(), content));
        assertNotNull(((ImageView) preview.findViewById(R.id.share_qr)).getDrawable());

        click(preview, R.id.tv_share_wx);
        assertEquals(preview.getString(R.string.wechat_not_installed), latestToast());
        assertFalse(preview.isFinishing());

        click(preview, R.id.img_close);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());

        // with WeChat installed the drawn image goes to it, and the preview hands the channel back
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(preview.getPackageManager()).installPackage(wx);
        Activity again = start(LongImagePreviewActivity.createIntent(RuntimeEnvironment.getApplication(), content));
        click(again, R.id.tv_share_wx);
        assertEquals("com.tencent.mm", shadowOf(again).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("wx", shadowOf(again).getResultIntent().getStringExtra("share_target"));

        // with Weibo installed the share goes there, with the link, and "done" goes back
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(preview.getPackageManager()).installPackage(weibo);
        Activity third = start(LongImagePreviewActivity.createIntent(RuntimeEnvironment.getApplication(), content));
        click(third, R.id.tv_share_sina);
        Intent sent = shadowOf(third).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertTrue(sent.getStringExtra("_weibo_message_text").contains(content.link));
        assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
    }
}
