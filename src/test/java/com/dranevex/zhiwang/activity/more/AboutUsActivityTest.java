/*
 * Drives the About us screen: the user agreement row must start WebActivity with a url extra
 * ending in the server's user_protocol page, and the follow row must start EyeOnUsActivity. That
 * screen is started from the captured intent, and tapping the first QQ group row must put the
 * group number on the clipboard and show the copied toast.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M2: About us opens the page the server names for a row (user agreement) and "follow us", where a tap copies the
 * QQ group number and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void opensServerPagesAndFollowUs() {
        freshStart();
        Activity about = start(new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class));
        click(about, R.id.tv_user_agreement);
        Intent page = nextStarted();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The url is passed as the message so a failing suffix check prints it.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/page/user_protocol"));

        click(about, R.id.rl_watch_us);
        Intent followIntent = nextStarted();
        assertEquals(EyeOnUsActivity.class.getName(), followIntent.getComponent().getClassName());
        // The follow screen is launched by hand from the captured intent so its rows can be
        // tapped.
        Activity follow = start(followIntent);
        click(follow, R.id.rl_qq_group_1);
        ClipboardManager clipboard = (ClipboardManager) follow.getSystemService(Context.CLIPBOARD_SERVICE);
        // Compared with the string resource, so the check holds for whatever group number the
        // resources carry.
        assertEquals(follow.getString(R.string.zhiwang_public_qq_group_1),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(follow.getString(R.string.QQ_group_number_copied), latestToast());
    }
}
