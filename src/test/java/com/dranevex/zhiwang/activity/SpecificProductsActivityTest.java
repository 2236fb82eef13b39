package com.dranevex.zhiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P6: the product group list shows the products of the group it is opened for, out of the server's product list,
 * under the group's name; a group the server does not list shows the "no products" text.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecificProductsActivityTest {

    @Test
    public void listsTheProductsOfOneGroup() {
        AppDriver.freshStart();
        SpecificProductsActivity group = (SpecificProductsActivity) AppDriver.start(open("定期理财", "normal", 1));
        ListView list = group.findViewById(R.id.grouped_product_listview);
        AppDriver.runUntil(() -> list.getAdapter().getCount() > 0);
        // the normal group's products in the server's order, and no product of another group (the funds)
        List<String> shown = names(list);
        assertEquals(Arrays.asList("稳盈30天", "稳盈90天", "稳盈180天"), shown.subList(0, 3));
        assertTrue(shown.toString(), shown.contains("转让专区001") && !shown.contains("货币基金A"));
        assertEquals(View.GONE, group.findViewById(R.id.pdt_no_result_layout).getVisibility());

        SpecificProductsActivity none = (SpecificProductsActivity) AppDriver.start(open("黄金", "gold", 9));
        AppDriver.runUntil(() -> none.findViewById(R.id.pdt_no_result_layout).getVisibility() == View.VISIBLE);
        assertEquals("没有黄金产品", ((TextView) none.findViewById(R.id.pdt_no_result_text)).getText().toString());
    }

    private static Intent open(String name, String id, int uniqueId) {
        return new Intent(RuntimeEnvironment.getApplication(), SpecificProductsActivity.class)
                .putExtra("group_name", name).putExtra("group_id", id).putExtra("unique_id", uniqueId);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.tv_name);
            if (name != null && name.getVisibility() == View.VISIBLE && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
