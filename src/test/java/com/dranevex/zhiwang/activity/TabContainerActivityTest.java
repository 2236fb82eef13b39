/*
 * Exercises the home shell in two tests. After a fresh start it waits for the server's alert,
 * dismisses it, taps tabs 1, 3, 4 and 0 while checking the current tab after each, and then
 * presses back twice until a home-screen intent is started. With the demo user logged in, it taps
 * the red-packet notice on the home tab and follows the packet to product 101's detail page.
 */
package com.dranevex.zhiwang.activity;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.print;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.RedPacketDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Job S2: the home shell shows the server's alert, switches tabs, and leaves on back twice; a user's red packets show. */
@RunWith(RobolectricTestRunner.class)
public class TabContainerActivityTest {

    @Test
    public void showsTheServersAlertSwitchesTabsAndLeavesOnBackTwice() {
        freshStart();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 0);
        TabContainerActivity home = (TabContainerActivity) start(intent);

        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog alert = ShadowDialog.getLatestDialog();
        alert.dismiss();

        ViewGroup tabs = home.findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getChildCount());
        // The tabs are tapped in this order and end on tab 0; each tap gets 1100 ms of run time
        // before getCurrentTab is checked.
        for (int i : new int[]{1, 3, 4, 0}) {
            tabs.getChildAt(i).performClick();
            run(1100);
            assertEquals(i, home.getCurrentTab());
            print(home);
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the exit toast; the second one leaves
        // the app.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(home.getString(R.string.exit_app_str), latestToast());
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Intent leave;
        // Other intents may be started first, so they are skipped until one carries the home
        // category.
        do {
            leave = nextStarted();
        } while (!leave.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void showsTheUsersRedPacketsOnTheHomeTab() {
        freshStart();
        logInDemoUser();
        TabContainerActivity home = (TabContainerActivity) start(
                new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 0));
        tapText(home, "您有1个红包共15.00元待使用");
        // The instanceof check makes sure the showing dialog is the red-packet one and not another
        // dialog, such as the server's alert.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof RedPacketDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // the packet opens the product it is used on
        ShadowDialog.getLatestDialog().findViewById(R.id.red_packet_img).performClick();
        Intent product;
        // Intents started before the detail page are skipped until one targets
        // ProductDetailActivity.
        do {
            product = nextStarted();
        } while (!ProductDetailActivity.class.getName().equals(product.getComponent().getClassName()));
        assertEquals(101, ((Product) product.getSerializableExtra("product")).product_id);
    }
}
