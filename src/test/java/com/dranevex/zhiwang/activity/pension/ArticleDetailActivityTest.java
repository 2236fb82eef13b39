/*
 * Opens ArticleDetailActivity in two ways. The first is the way a user reaches it, from the home
 * tab's entry through PensionArticleListActivity. The second is directly by article id through
 * open. Views are polled with runUntil until the server's replies reach them, then asserted. The
 * like view's text is checked after each of two clicks.
 */
package com.dranevex.zhiwang.activity.pension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * P11: an article opened from the article list (the home tab's entrance) shows its title and index; the like button likes it and, pressed
 * again, takes the like back, the count following the server; an article that does not exist shows the error view.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {


    /**
     * Builds the detail screen with the id passed as a long extra under article_id and runs it
     * through setup. The test passes 9 as an id for which the error view must appear.
     */
    private static ArticleDetailActivity open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
        intent.putExtra("article_id", id);
        return Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsAnArticleAndTogglesTheLike() throws Exception {
        AppDriver.freshStart();
        // openFromHome returns the intent that the home entry with this text starts, and that
        // intent must target the article list.
        Intent articles = AppDriver.openFromHome("养老知识2篇");
        assertEquals(PensionArticleListActivity.class.getName(), articles.getComponent().getClassName());
        AppDriver.tapText(AppDriver.start(articles), "养老要趁早");
        // Building from the intent that the list tap started gives the ArticleDetailActivity
        // itself, whose views are then read.
        ArticleDetailActivity activity = Robolectric.buildActivity(ArticleDetailActivity.class, AppDriver.nextStarted())
                .setup().get();
        TextView title = activity.findViewById(R.id.article_title);
        // runUntil waits for the title to be filled. If it never is, the assertEquals after it
        // reports the title that was shown.
        AppDriver.runUntil(() -> "养老要趁早".contentEquals(title.getText()));
        assertEquals("养老要趁早", title.getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.article_index)).getText().toString());

        TextView favor = activity.findViewById(R.id.favor);
        // The like view starts empty. One click must show 1, and a second click must empty it
        // again, the count following each server reply.
        assertEquals("", favor.getText().toString());
        favor.performClick();
        AppDriver.runUntil(() -> "1".contentEquals(favor.getText()));
        assertEquals("1", favor.getText().toString());
        favor.performClick();
        AppDriver.runUntil(() -> favor.getText().length() == 0);
        assertEquals("", favor.getText().toString());

        ArticleDetailActivity missing = open(9);
        View error = missing.findViewById(R.id.ll_load_error);
        // The error view must be visible and must also carry the load-error hint before the final
        // assertion checks the hint text.
        AppDriver.runUntil(() -> error.getVisibility() == View.VISIBLE
                && ((TextView) error.findViewById(R.id.tv_load_tip)).getText().toString()
                        .equals(missing.getString(R.string.load_error_hint)));
        assertEquals(missing.getString(R.string.load_error_hint),
                ((TextView) error.findViewById(R.id.tv_load_tip)).getText().toString());
    }
}
