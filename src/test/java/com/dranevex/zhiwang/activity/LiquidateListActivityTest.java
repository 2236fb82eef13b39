package com.dranevex.zhiwang.activity;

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
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P7: the transfer list, opened from the transfer group's row on the product tab, shows the products the server lists, under its sort bar; picking the rate sort reloads
 * the list in that order, and picking it again flips the direction.
 */
@RunWith(RobolectricTestRunner.class)
public class LiquidateListActivityTest {

    @Test
    public void listsAndSortsTransferProducts() {
        AppDriver.freshStart();
        Intent transfers = AppDriver.openFromProductTab(1, row -> row.isGroupPlaceHolder && "liquidate".equals(row.group_id));
        assertEquals(LiquidateListActivity.class.getName(), transfers.getComponent().getClassName());
        LiquidateListActivity activity = (LiquidateListActivity) AppDriver.start(transfers);
        ListView list = activity.findViewById(R.id.lqdt_pinned_list_view);
        AppDriver.runUntil(() -> names(list).size() == 2);
        assertEquals(Arrays.asList("稳盈30天", "稳盈90天"), names(list));
        assertEquals(View.GONE, activity.findViewById(R.id.realize_no_result_layout).getVisibility());

        AppDriver.click(activity, R.id.btn_sort_annual);
        AppDriver.runUntil(() -> names(list).get(0).equals("稳盈90天"));
        assertEquals(Arrays.asList("稳盈90天", "稳盈30天"), names(list));

        AppDriver.run(600); // a second tap within 500 ms counts as the same tap
        AppDriver.click(activity, R.id.btn_sort_annual);
        AppDriver.runUntil(() -> names(list).get(0).equals("稳盈30天"));
        assertEquals(Arrays.asList("稳盈30天", "稳盈90天"), names(list));
    }

    /** The product names the list's rows show (drawing each row, which also binds the sort bar's options). */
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
