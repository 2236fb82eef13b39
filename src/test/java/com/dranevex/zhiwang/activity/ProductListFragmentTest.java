/*
 * Checks the product lists on two of the home shell's tabs. The fund tab (tab 3) must list fund
 * 201 and open its detail page; the term tab (tab 1) must bind the suixinbao row (1040) and the
 * transfer row (303), and the transfer row's click must open a detail page with a visible buy
 * button. listShowing polls the tab's fragments until a product list holds the wanted product id,
 * and positionOf turns that id into the adapter position that the tests then bind or click.
 */
package com.dranevex.zhiwang.activity;

import static com.dranevex.zhiwang.AppDriver.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.bean.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** P2 and P3: the fund tab lists the server's funds, and a fund opens its detail page; the term tab lists suixinbao. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class ProductListFragmentTest {

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }

    @Test
    public void fundTabListsFundsAndOpensTheDetailPage() throws Exception {
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 3)).setup().get();
        ListView list = listShowing(home, 201);
        int position = positionOf(list.getAdapter(), 201);
        // The 40-second limit is counted from just before the click, so the wait for the detail
        // page has its own budget apart from listShowing's.
        long end = System.currentTimeMillis() + 40000;
        list.performItemClick(list, position, list.getAdapter().getItemId(position));

        Intent detailIntent = null;
        while (detailIntent == null) {
            if (System.currentTimeMillis() > end) {
                fail("no detail page");
            }
            // Each pass runs the main looper's pending tasks and then sleeps 20 ms, so work posted
            // from other threads can reach the looper. Only then is the next started activity
            // read; the loop fails once the deadline passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            detailIntent = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(ProductDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, detailIntent)
                .setup().get();
        // Idling after setup runs what the detail page posted while starting, before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textOf(detail.getWindow().getDecorView()).contains("货币基金A"));
    }

    @Test
    public void termTabListsTheSuixinbaoRow() throws Exception {
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 1)).setup().get();
        ListView list = listShowing(home, 1040);
        // getView with a null convertView builds a fresh row, so the row can be checked even when
        // the list has not laid it out on screen.
        View row = list.getAdapter().getView(positionOf(list.getAdapter(), 1040), null, list);
        assertEquals("随心宝\n", textOf(row.findViewById(R.id.tv_name)));
        // its two list items: the rate, and the term beside it
        assertTrue(textOf(row), textOf(row).contains("七日年化") && textOf(row).contains("期限"));
    }

    @Test
    public void termTabBindsTheTransferRowAndOpensItsBuy() throws Exception {
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 1)).setup().get();
        ListView list = listShowing(home, 303);
        int position = positionOf(list.getAdapter(), 303);
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("转让专区001\n", textOf(row.findViewById(R.id.tv_name)));

        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        Intent detail = AppDriver.nextStarted();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(303, ((Product) detail.getSerializableExtra("product")).product_id);
        assertEquals(View.VISIBLE, AppDriver.start(detail).findViewById(R.id.bt_buy).getVisibility());
    }

    /** The product list of the home's tab once it lists the product. */
    private static ListView listShowing(TabContainerActivity home, long productId) throws InterruptedException {
        // The same poll-and-sleep loop as above, limited to 40 seconds; on timeout it throws with
        // the missing id.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // The tab's fragment manager can hold other fragments too; only a
                // ProductListFragment whose view has been created can hold the list.
                if (fragment instanceof ProductListFragment && fragment.getView() != null) {
                    ListView candidate = (ListView) fragment.getView().findViewById(R.id.pinned_list_view);
                    // positionOf returns -1 for a null adapter, so a list whose adapter is not yet
                    // set is simply tried again on the next pass.
                    if (candidate != null && positionOf(candidate.getAdapter(), productId) >= 0) {
                        return candidate;
                    }
                }
            }
        }
        throw new AssertionError("the tab shows no product " + productId);
    }

    private static int positionOf(ListAdapter adapter, long productId) {
        if (adapter == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The first match wins; an empty adapter or one without the id gives -1.
            if (item instanceof Product && ((Product) item).product_id == productId) {
                return i;
            }
        }
        return -1;
    }
}
