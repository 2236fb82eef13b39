package com.dranevex.zhiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * P4: the fund search, opened by the fund tab's search button with the server's search info, lists the funds whose
 * name holds the keyword (the match marked by the server, shown without the marks), shows the empty text when none matches, and sends no search for a single character.
 */
@RunWith(RobolectricTestRunner.class)
public class FundQueryActivityTest {


    @Test
    public void searchesFundsByName() throws Exception {
        AppDriver.freshStart();
        TabContainerActivity home = (TabContainerActivity) AppDriver.start(
                new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 3));
        View[] button = new View[1];
        assertTrue(AppDriver.runUntil(() -> (button[0] = visibleSearchButton(home)) != null));
        button[0].performClick();
        Intent query = AppDriver.nextStarted();
        while (!FundQueryActivity.class.getName().equals(query.getComponent().getClassName())) {
            query = AppDriver.nextStarted();
        }
        FundQueryActivity activity = (FundQueryActivity) AppDriver.start(query);
        // the server's search info: the hint and the popular funds
        assertEquals("输入基金名称", ((EditText) activity.findViewById(R.id.fund_query_text)).getHint().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.fund_query_hot_recommendation)).getAdapter().getCount());
        EditText search = activity.findViewById(R.id.fund_query_text);
        ListView results = activity.findViewById(R.id.fund_query_query_result);
        View empty = activity.findViewById(R.id.fund_query_result_empty_text);

        search.setText("货币");
        AppDriver.runUntil(() -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, results.getVisibility());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("货币基金A", ((TextView) row.findViewById(R.id.fund_query_result_title)).getText().toString());

        search.setText("稳盈");
        AppDriver.runUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());

        search.setText("货");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** The fund tab's search button, once shown. */
    private static View visibleSearchButton(TabContainerActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProductListFragment && fragment.getView() != null) {
                View button = fragment.getView().findViewById(R.id.menu_product_list_search);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    return button;
                }
            }
        }
        return null;
    }
}
