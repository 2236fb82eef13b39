/*
 * Logs in the demo user and opens the tab container on its assets tab. It waits until the category
 * tiles and the total have loaded, checks the labels of the first and third tiles, then taps the
 * balance tile and follows the started intents to the balance account screen.
 */
package com.dranevex.zhiwang.activity.asset;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.print;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.balance.BalanceAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * T1: the assets tab shows the user's total, the red packets and a tile per category; the balance tile opens the
 * balance account.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsFragmentTest {

    @Test
    public void theAssetsTabShowsTheTotalAndOpensTheBalanceAccount() {
        freshStart();
        logInDemoUser();
        TabContainerActivity home = (TabContainerActivity) start(
                new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 4));
        ViewGroup tiles = home.findViewById(R.id.ll_categories);
        // the user's red packets first (the demo user holds a bonus), then the categories
        assertTrue(runUntil(() -> tiles.getChildCount() == 3));
        TextView total = home.findViewById(R.id.auto_tv_total_asset_value);
        assertTrue(runUntil(() -> total.getText().toString().contains("1000")));
        // print dumps the screen to the test output, which helps when the label checks below fail.
        print(home);
        assertEquals("红包", ((TextView) tiles.getChildAt(0).findViewById(R.id.tv_left_key)).getText().toString());
        assertEquals("余额账户", ((TextView) tiles.getChildAt(2).findViewById(R.id.tv_left_key)).getText().toString());

        tiles.getChildAt(2).performClick();
        Intent next;
        // Other screens may have been started before. The loop skips their intents until the
        // balance account intent appears.
        do {
            next = nextStarted();
        } while (!BalanceAccountActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
