package com.dranevex.zhiwang.activity.recommend;

import static com.dranevex.zhiwang.AppDriver.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.activity.TabContainerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** P1: the home tab shows the products on sale that the server recommends, the new user's tasks and the server's notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class RecommendFragmentTest {

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }

    @Test
    public void homeTabShowsRecommendedProducts() throws Exception {
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 0)).setup().get();
        long end = System.currentTimeMillis() + 40000;
        String text = "";
        while (!text.contains("稳盈30天")) {
            if (System.currentTimeMillis() > end) {
                fail("home tab shows no product: " + text);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            text = textOf(home.getWindow().getDecorView());
        }
        // the new user's tasks, whose button buys the new users' product, and the server's notification, which
        // opens the fixed-term product tab
        assertTrue(AppDriver.runUntil(() -> textOf(home.getWindow().getDecorView()).contains("出借新手专享")));
        AppDriver.tapText(home, "2款定期产品在售，年化最高5.20%");
        AppDriver.run(500);
        assertEquals(1, home.getCurrentTab());
    }
}
