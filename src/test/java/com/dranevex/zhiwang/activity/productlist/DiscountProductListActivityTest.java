/*
 * Checks that the coupon entry on the home tab, for the logged-in demo user, starts
 * DiscountProductListActivity. The list must show exactly the two expected product names, in
 * order. names reads the names from the list's adapter rather than from the rows laid out on
 * screen.
 */
package com.dranevex.zhiwang.activity.productlist;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P9: the home tab's entrance for a coupon of the user, an in-app link "discount_productlist", asks the server for
 * the products the coupon can be used on and opens the list of them.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscountProductListActivityTest {

    @Test
    public void listsTheCouponUsableProducts() {
        AppDriver.freshStart();
        AppDriver.logInDemoUser();
        Intent next = AppDriver.openFromHome("加息0.5%券可用产品");
        assertEquals(DiscountProductListActivity.class.getName(), next.getComponent().getClassName());

        DiscountProductListActivity list = (DiscountProductListActivity) AppDriver.start(next);
        ListView listView = list.findViewById(R.id.pinned_list_view);
        // The expected names are compared in order, so a different order from the server fails the
        // test.
        assertEquals(Arrays.asList("稳盈30天", "稳盈90天"), names(listView));
    }

    /**
     * Builds each row with getView and a null convertView, so every position is inflated,
     * including those off screen. A row adds nothing unless it has a tv_name that is visible and
     * not empty.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.tv_name);
            if (name != null && name.getVisibility() == View.VISIBLE && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
