package com.dranevex.zhiwang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pinned lists: the section row above the first visible row stays at the top; a header row or a
 * section row already at the top is not pinned.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedSectionListViewTest {

    /** Thirty rows of 50 px; every tenth row is a section row. */
    static class SectionAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 10 == 0 ? 1 : 0;
        }

        @Override
        public int getCount() {
            return 30;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            view.setText((position % 10 == 0 ? "section " : "row ") + position);
            return view;
        }
    }

    private static String pinnedText(PinnedSectionListView list) {
        View pinned = list.getPinnedView();
        return pinned == null ? null : ((TextView) pinned).getText().toString();
    }

    @Test
    public void sectionAboveTheFirstVisibleRowIsPinned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinnedSectionListView list = new PinnedSectionListView(activity);
        TextView header = new TextView(activity);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        list.addHeaderView(header);
        list.setAdapter(new SectionAdapter());
        activity.setContentView(list, new FrameLayout.LayoutParams(300, 200));
        shadowOf(Looper.getMainLooper()).idle();

        // The header is at the top: nothing is pinned.
        assertNull(pinnedText(list));

        // List position 13 is item 12, inside the section that starts at item 10.
        list.setSelectionFromTop(13, -10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("section 10", pinnedText(list));

        // Item 20 sits exactly at the top: it shows itself, no copy is pinned.
        list.setSelectionFromTop(21, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pinnedText(list));

        // Scrolled a little further, item 20 is pinned.
        list.setSelectionFromTop(21, -5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("section 20", pinnedText(list));
    }
}
