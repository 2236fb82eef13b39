package com.dranevex.zhiwang.activity.productlist;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P9: the in-app link "discount_productlist" asks the server for the products a coupon can be used on and opens
 * the list of them.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscountProductListActivityTest {

    @Test
    public void listsTheCouponUsableProducts() {
        AppDriver.freshStart();
        CoverActivity host = Robolectric.buildActivity(CoverActivity.class,
                CoverActivity.createIntent(RuntimeEnvironment.getApplication(), "t", "c")).setup().get();
        UrlUtil.handleUrl(host, "zhiwang://app?callback=discount_productlist&discount=coupon");
        Intent next = AppDriver.nextStarted();
        assertEquals(DiscountProductListActivity.class.getName(), next.getComponent().getClassName());

        DiscountProductListActivity list = (DiscountProductListActivity) AppDriver.start(next);
        ListView listView = list.findViewById(R.id.pinned_list_view);
        assertEquals(Arrays.asList("稳盈30天", "稳盈90天"), names(listView));
    }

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
