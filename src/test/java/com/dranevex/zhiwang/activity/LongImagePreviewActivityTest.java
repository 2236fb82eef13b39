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
 * missing only says so, and closing hands "cancelled" back to the caller; with Weibo on the phone the share goes
 * there and "done" goes back.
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
    }

    @Test
    public void sharesTheImageToWeibo() {
        freshStart();
        logInDemoUser();
        ShareContent content = new ShareContent();
        content.context = StandIns.baseUrl() + "/page/share_image";
        content.link = StandIns.baseUrl() + "/page/invite?code=8888";
        content.title = "邀请好友";
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        Activity preview = start(LongImagePreviewActivity.createIntent(RuntimeEnvironment.getApplication(), content));

        click(preview, R.id.tv_share_sina);
        Intent sent = shadowOf(preview).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertTrue(sent.getStringExtra("_weibo_message_text").contains(content.link));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }
}
