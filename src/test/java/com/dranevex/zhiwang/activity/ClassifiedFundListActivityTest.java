/*
 * Drives the app from the fund tab to the funds-by-type screen and checks how two bond funds are
 * ordered under two return columns. The test polls the tab's pinned list for a fund-group header
 * row, clicks it, follows the intent the app starts, and selects the bond type's tab. That page's
 * rows are flattened to text and matched against regexes. The sort column is then changed through
 * the popup window its header opens.
 */
package com.dranevex.zhiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.fragment.ClassifiedFundListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * P8: "more" on the fund tab's fund group opens the funds by type; a type's funds are ranked by the
 * return column the user picks (highest first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class ClassifiedFundListActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void fundsOfATypeRankByTheChosenReturn() {
        // Built directly rather than through AppDriver.start, so the home screen is not printed;
        // tab 3 shows the fund list here.
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 3)).setup().get();
        // One-element arrays let the lambda given to runUntil hand back the list and the row; more
        // stays -1 until a row matches.
        ListView[] list = new ListView[1];
        int[] more = {-1};
        assertTrue("the fund tab shows no fund group", AppDriver.runUntil(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ProductListFragment && fragment.getView() != null) {
                    list[0] = fragment.getView().findViewById(R.id.pinned_list_view);
                    ListAdapter adapter = list[0] == null ? null : list[0].getAdapter();
                    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                        Object item = adapter.getItem(i);
                        if (item instanceof Product && ((Product) item).isGroupPlaceHolder && ((Product) item).isGroupFund()) {
                            // There is no break, so if several rows match, the last one across all
                            // fragments is kept; runUntil polls for up to 30 s.
                            more[0] = i;
                        }
                    }
                }
            }
            return more[0] >= 0;
        }));
        list[0].performItemClick(list[0], more[0], list[0].getAdapter().getItemId(more[0]));

        Intent next = AppDriver.nextStarted();
        assertEquals(ClassifiedFundListActivity.class.getName(), next.getComponent().getClassName());
        ClassifiedFundListActivity funds = (ClassifiedFundListActivity) AppDriver.start(next);
        TabLayout tabs = funds.findViewById(R.id.fund_list_tab_layout);
        // The type tabs come from the server, so the test waits for all three before reading their
        // titles.
        assertTrue(AppDriver.runUntil(() -> tabs.getTabCount() == 3));
        assertEquals("货币型 债券型 股票型", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());

        // Tab 1 is the bond type; pageOf finds its page by the fragment's "bondFund" argument.
        tabs.getTabAt(1).select();
        AppDriver.run(200);
        View page = pageOf(funds, "bondFund");
        RecyclerView rows = page.findViewById(R.id.fund_list_recyclerview);
        // Each row flattens to four lines (name, code, chosen return, net value), which is the
        // shape the regexes expect.
        assertTrue(AppDriver.runUntil(() -> rows.getChildCount() == 2));
        // ranked by the default column, the return over one month
        assertEquals("近一月", AppDriver.textOf(page.findViewById(R.id.fund_list_option_right_1)).trim());
        // Under the one-month column, 0.52% ranks above 0.35%, so 纯债增强C comes first.
        assertTrue(AppDriver.textOf(rows), AppDriver.textOf(rows).matches("(?s)纯债增强C\n000922\n0\\.52%\n1\\.0520\n稳健债券A\n000921\n0\\.35%\n1\\.0835\n"));

        // the user ranks them by the return over a year instead
        assertTrue(page.findViewById(R.id.fund_list_option_right_1).performClick());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView columns = popup.getContentView().findViewById(R.id.list_sort_popup_window);
        // Position 2 in the popup list is the one-year column; after re-ranking, 4.10% beats 3.60%
        // and 稳健债券A leads.
        columns.performItemClick(columns, 2, 2);
        AppDriver.run(200);
        assertEquals("近一年", AppDriver.textOf(page.findViewById(R.id.fund_list_option_right_1)).trim());
        assertTrue(AppDriver.textOf(rows), AppDriver.textOf(rows).matches("(?s)稳健债券A\n000921\n4\\.10%\n1\\.0835\n纯债增强C\n000922\n3\\.60%\n1\\.0520\n"));
    }

    /**
     * Returns the view of the first ClassifiedFundListFragment whose fund_type argument equals
     * fundType, or fails the test if none does.
     */
    private static View pageOf(ClassifiedFundListActivity activity, String fundType) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClassifiedFundListFragment
                    && fundType.equals(fragment.getArguments().getString("fund_type"))) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page of " + fundType);
    }
}
