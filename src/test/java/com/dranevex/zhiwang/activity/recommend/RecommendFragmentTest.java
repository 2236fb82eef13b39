package com.dranevex.zhiwang.activity.recommend;

import static com.dranevex.zhiwang.AppDriver.textOf;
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

/** P1: the home tab shows the products on sale that the server recommends. */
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
    }
}
