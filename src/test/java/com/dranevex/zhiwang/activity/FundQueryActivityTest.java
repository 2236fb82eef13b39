package com.dranevex.zhiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * P4: the fund search lists the funds whose name holds the keyword (the match marked by the server, shown without
 * the marks), shows the empty text when none matches, and sends no search for a single character.
 */
@RunWith(RobolectricTestRunner.class)
public class FundQueryActivityTest {


    @Test
    public void searchesFundsByName() throws Exception {
        AppDriver.freshStart();
        FundQueryActivity activity = Robolectric.buildActivity(FundQueryActivity.class).setup().get();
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
}
