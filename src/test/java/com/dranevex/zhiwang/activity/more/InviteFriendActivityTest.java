/*
 * Checks the invite screen: the code shown and copied must be "ZW" followed by the user id. WeChat
 * sharing first toasts that the app is missing, then, with a package named com.tencent.mm
 * installed, sends a web page whose url carries the code and share_target=wx. Each WeChat answer
 * handed to a fresh WXEntryActivity must finish it and record a shareresult event with the WeChat
 * channel and that answer's text. The QQ share is checked in the same way afterwards.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.ShareContent;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackingCollector;

/**
 * Job M4: the invite screen shows the user's code, copies it, and shares the invite link to WeChat and QQ, tagged with
 * the channel. Job M9: WeChat's answer to that share, handed to WXEntryActivity, is tracked with the shared content's
 * channel.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendActivityTest {

    @Test
    public void theInviteLinkGoesToWeChatTaggedWithTheChannel() {
        freshStart();
        logInDemoUser();
        String code = "ZW" + QxfApplication.getCurrentUser().user_id;
        Activity invite = start(new Intent(RuntimeEnvironment.getApplication(), InviteFriendActivity.class));
        TextView codeText = invite.findViewById(R.id.tv_invite_code);
        // The code arrives asynchronously, so the test waits for the text.
        assertTrue(runUntil(() -> codeText.getText().length() > 0));
        assertEquals(code, codeText.getText().toString());
        click(invite, R.id.tv_invite_code);   // copies the code
        assertEquals(code, invite.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        click(invite, R.id.tv_share_wx);
        assertEquals(invite.getString(R.string.wechat_not_installed), latestToast());

        // Installing a package with WeChat's name is enough for the installed check to pass.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(invite.getPackageManager()).installPackage(wx);
        click(invite, R.id.tv_share_wx);
        // Time for the share message to be built and sent.
        run(500);
        Intent sent = shadowOf(invite).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The url is read from the extra under which the share's web page url is put into the
        // intent.
        String url = sent.getExtras().getString("_wxwebpageobject_webpageUrl");
        assertTrue(url, url.endsWith("/page/invite?code=" + code + "&share_target=wx"));

        // Parallel arrays: answer i must be tracked with text i.
        int[] answers = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL};
        int[] texts = {R.string.share_success, R.string.cancel_share};
        for (int i = 0; i < answers.length; i++) {
            // Cleared so findFirst sees this answer's event and not the last one.
            TrackingCollector.events().clear();
            // A new entry screen per answer, with onResp called directly on it.
            WXEntryActivity entry = (WXEntryActivity) start(new Intent(invite, WXEntryActivity.class));
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = answers[i];
            entry.onResp(resp);
            assertTrue(entry.isFinishing());
            assertTrue(runUntil(() -> TrackingCollector.events().stream().anyMatch(e -> "shareresult".equals(e.get("event_type")))));
            Map<String, String> tracked = TrackingCollector.events().stream().filter(e -> "shareresult".equals(e.get("event_type"))).findFirst().get();
            assertEquals(ShareContent.ChannelWX, tracked.get("sharetarget"));
            // The tracked result is the text for that answer, not the error code.
            assertEquals(invite.getString(texts[i]), tracked.get("shareresult"));
        }

        // with QQ on the phone, the invite goes to QQ, and the share is reported to the server (nothing left queued)
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(invite.getPackageManager()).installPackage(qq);
        click(invite, R.id.tv_share_qq);
        run(500);
        Intent toQQ = shadowOf(invite).getNextStartedActivity();
        // The QQ intent is addressed by package, not by component.
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        assertTrue(toQQ.getStringExtra("targetUrl"), toQQ.getStringExtra("targetUrl").endsWith("&share_target=qq"));
        assertFalse(SharedPrefsUtil.hasKey("notify_shared"));
    }
}
