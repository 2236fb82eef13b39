package com.dranevex.zhiwang;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.print;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.activity.PrivacyPolicyActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.WelcomeActivity;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/**
 * The app's start as a phone makes it (job S1): the application, then the launcher activity with
 * the launcher intent; each screen the app starts is followed and printed, against the stand-in
 * servers on 127.0.0.1. The next start shows the server's splash ad with its countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void firstRunGoesThroughPrivacyPolicyAndWelcomeIntoTheTabs() {
        freshStart();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QxfApplication);
        // The user allows the phone-state permission the splash asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        List<String> path = new ArrayList<>();
        Activity screen = start(launcher);
        path.add(screen.getClass().getSimpleName());
        while (!(screen instanceof TabContainerActivity) && path.size() < 6) {
            if (screen instanceof PrivacyPolicyActivity) {
                click(screen, R.id.btn_agree);
            } else if (screen instanceof WelcomeActivity) {
                ViewPager pager = screen.findViewById(R.id.container);
                for (int i = 1; i < pager.getAdapter().getCount(); i++) {
                    pager.setCurrentItem(i, false);
                    run(200);
                    print(screen);
                }
                click(screen, R.id.img_welcome_bg);
            }
            screen = start(nextStarted());
            path.add(screen.getClass().getSimpleName());
        }
        assertEquals("SplashActivity PrivacyPolicyActivity WelcomeActivity TabContainerActivity", String.join(" ", path));
        assertTrue(SharedPrefsUtil.getBoolean("privacy_policy"));

        // the next start shows the splash ad the server sent this time, counting down from 3 s into the app
        Activity splash = start(launcher);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ad_count_down_parent).getVisibility());
        assertNotNull(((ImageView) splash.findViewById(R.id.iv_ad_splash)).getDrawable());
        TextView countDown = splash.findViewById(R.id.ad_count_down_reminder);
        List<String> counted = new ArrayList<>();
        for (int ms = 0; ms < 6000 && !splash.isFinishing(); ms += 100) {
            if (!counted.contains(countDown.getText().toString())) {
                counted.add(countDown.getText().toString());
            }
            run(100);
        }
        assertEquals("3s 2s 1s", String.join(" ", counted.subList(0, Math.min(3, counted.size()))));
        assertTrue(splash.isFinishing());
        print(start(nextStarted()));
    }
}
