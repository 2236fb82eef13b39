package com.dranevex.zhiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P7: the transfer list, opened from the transfer group's row on the product tab, shows the products the server lists,
 * under its sort bar with the server's labels; picking the rate or the term sort reloads the list in that order, and
 * picking it again flips the direction; picking the default sort again marks its label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to lay out both products
public class LiquidateListActivityTest {

    @Test
    public void listsAndSortsTransferProducts() {
        AppDriver.freshStart();
        Intent transfers = AppDriver.openFromProductTab(1, row -> row.isGroupPlaceHolder && "liquidate".equals(row.group_id));
        assertEquals(LiquidateListActivity.class.getName(), transfers.getComponent().getClassName());
        LiquidateListActivity activity = (LiquidateListActivity) AppDriver.start(transfers);
        ListView list = activity.findViewById(R.id.lqdt_pinned_list_view);
        AppDriver.runUntil(() -> names(list).size() == 2);
        assertEquals(Arrays.asList("转让专区001", "转让专区002"), names(list));
        assertEquals(View.GONE, activity.findViewById(R.id.realize_no_result_layout).getVisibility());
        // the server's labels, on the list's sort row and on the bar that floats once that row scrolls away
        assertEquals("默认\n收益率\n期限\n", AppDriver.textOf(sortRow(list)));
        assertEquals("默认\n收益率\n期限\n", AppDriver.textOf(activity.findViewById(R.id.layout_sort_rules)));

        tap(sortRow(list), R.id.liquidate_sorting_1);
        AppDriver.runUntil(() -> names(list).get(0).equals("转让专区002"));
        assertEquals(Arrays.asList("转让专区002", "转让专区001"), names(list));

        tap(sortRow(list), R.id.liquidate_sorting_2);
        Dialog loading = ShadowDialog.getLatestDialog();   // the order was already so: wait for the reload itself
        AppDriver.runUntil(() -> !loading.isShowing());
        assertEquals(Arrays.asList("转让专区002", "转让专区001"), names(list));

        tap(sortRow(list), R.id.liquidate_sorting_2); // the same sort again flips its direction
        AppDriver.runUntil(() -> names(list).get(0).equals("转让专区001"));
        assertEquals(Arrays.asList("转让专区001", "转让专区002"), names(list));

        tap(sortRow(list), R.id.liquidate_sorting_default); // back to the default sort: its label is the red one
        Dialog reload = ShadowDialog.getLatestDialog();
        AppDriver.runUntil(() -> !reload.isShowing());
        assertEquals(activity.getColor(R.color.g_red),
                ((TextView) sortRow(list).findViewById(R.id.liquidate_sorting_default)).getCurrentTextColor());
    }

    /** The list's sort row: the first row after the list's header. */
    private static View sortRow(ListView list) {
        return list.getChildAt(list.getHeaderViewsCount());
    }

    private static void tap(View row, int id) {
        assertTrue(row.findViewById(id).performClick());
    }

    /** The product names of the rows the list has laid out. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            if (name != null && name.getVisibility() == View.VISIBLE && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
