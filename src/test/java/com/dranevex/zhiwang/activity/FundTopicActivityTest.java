/*
 * Drives the app from the home shell's fund tab (tab 3) through a fund subject card to the
 * subject's page and on to one fund's detail page, and separately opens a subject by in-app link
 * to check the page's reload view. setUp resets the app with AppDriver.freshStart before each
 * test. Each test moves between screens by taking the Intent the last click started with
 * AppDriver.nextStarted and starting it with AppDriver.start, so each step depends on the click
 * before it having started that screen.
 */
package com.dranevex.zhiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.product.ProductDetailActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.UrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P5: a fund subject card on the fund tab opens the subject's page, which lists the funds of the
 * subject's fund type with the subject's brief; a fund there opens its detail page. A subject the
 * server refuses leaves the page on its reload view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FundTopicActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void subjectCardListsTheFundsOfItsType() {
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 3)).setup().get();
        // Single-element arrays let the polling lambda write results that the test reads after it
        // returns, since a lambda can only capture effectively final locals; -1 in subjects means
        // no subject row has been found yet.
        ListView[] list = new ListView[1];
        int[] subjects = {-1};
        assertTrue("the fund tab shows no fund subjects", AppDriver.runUntil(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ProductListFragment && fragment.getView() != null) {
                    list[0] = fragment.getView().findViewById(R.id.pinned_list_view);
                    ListAdapter adapter = list[0] == null ? null : list[0].getAdapter();
                    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                        if (adapter.getItem(i) instanceof Product && ((Product) adapter.getItem(i)).isFundSubjectList) {
                            // If several rows are subject lists, the last one found wins, because
                            // the loop keeps overwriting the index.
                            subjects[0] = i;
                        }
                    }
                }
            }
            return subjects[0] >= 0;
        }));
        // The subject row must be scrolled into layout before its child view exists; getChildAt
        // counts only laid-out rows, so the first visible position is subtracted, e.g. adapter
        // position 5 with first visible 5 gives child 0.
        list[0].setSelection(subjects[0]);
        AppDriver.run(300);
        View row = list[0].getChildAt(subjects[0] - list[0].getFirstVisiblePosition());
        RecyclerView cards = row.findViewById(R.id.recycler_fund_subjects);
        assertTrue(AppDriver.runUntil(() -> cards.getChildCount() == 1));
        assertEquals("债券基金精选\n稳健收益之选\n", AppDriver.textOf(cards.getChildAt(0)));
        // performClick returns true only when a click listener is set, so this also checks that
        // the card's content is clickable.
        assertTrue(cards.getChildAt(0).findViewById(R.id.rl_fragment_content).performClick());

        Intent next = AppDriver.nextStarted();
        assertEquals(FundTopicActivity.class.getName(), next.getComponent().getClassName());
        FundTopicActivity topic = (FundTopicActivity) AppDriver.start(next);
        // The list's count includes its header row, so a count above 1 means at least one fund has
        // been bound under the header.
        assertTrue(AppDriver.runUntil(() -> topic.findViewById(R.id.fund_topic_list) != null
                && ((ListView) topic.findViewById(R.id.fund_topic_list)).getAdapter().getCount() > 1));
        assertEquals("债券基金精选", topic.getToolbarTitleText().toString());
        String shown = AppDriver.textOf(topic.getWindow().getDecorView());
        assertTrue(shown, shown.contains("债券基金精选\n2只债券型基金\n稳健收益之选，波动小于股票基金\n了解更多\n"));
        // the subject holds its type's funds only
        ListView funds = topic.findViewById(R.id.fund_topic_list);
        StringBuilder listed = new StringBuilder();
        // The loop starts past the header rows, whose items are not Products, so the cast only
        // meets fund rows; each name is followed by a space, hence the trailing space in the
        // expected text.
        for (int i = funds.getHeaderViewsCount(); i < funds.getAdapter().getCount(); i++) {
            listed.append(((Product) funds.getAdapter().getItem(i)).name).append(' ');
        }
        assertEquals("稳健债券A 纯债增强C ", listed.toString());
        assertTrue(shown, shown.contains("稳健债券A"));
        int first = funds.getHeaderViewsCount();
        Product fund = (Product) funds.getAdapter().getItem(first);
        // The click position includes the header rows, matching the adapter position used to read
        // the fund.
        funds.performItemClick(funds, first, funds.getAdapter().getItemId(first));
        Intent detail = AppDriver.nextStarted();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(AppDriver.textOf(AppDriver.start(detail).getWindow().getDecorView()).contains(fund.name));
    }

    @Test
    public void linkToAProductThatIsNoSubjectOffersReload() {
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        // an in-app link to subject 201, which is a fund and no subject: the server refuses it
        assertTrue(UrlUtil.handleUrl(home, "zhiwang://open?callback=fundsubject&subject_id=201"));
        FundTopicActivity topic = (FundTopicActivity) AppDriver.start(AppDriver.nextStarted());
        View content = topic.findViewById(R.id.fund_topic_content);
        View reload = topic.findViewById(R.id.reload_data_view_group);
        assertTrue(AppDriver.runUntil(() -> reload.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, content.getVisibility());
        // Reloading asks the server again; it still refuses, so after 500 ms the reload view stays
        // and the content stays hidden.
        AppDriver.click(topic, R.id.reload_data_btn);
        AppDriver.run(500);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
    }
}
