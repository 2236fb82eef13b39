/*
 * Item click handler for the fragment's popup list. It marks the clicked row in the popup adapter
 * and shows that row's text in detailView. It then passes the same position to the fund adapter's
 * setSelectedIndex, which re-sorts and redraws the rows by that column, and logs a click event
 * with the new label.
 */
package com.dranevex.zhiwang.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.dranevex.zhiwang.ui.CListPopUpWindow$Adapter;
import com.dranevex.zhiwang.util.TrackingUtil;

class FundListFragment$2 implements AdapterView.OnItemClickListener {

    final FundListFragment fragment;
	final CListPopUpWindow$Adapter adapter;
    FundListFragment$2(FundListFragment fragment, CListPopUpWindow$Adapter adapter) {
        this.fragment = fragment;
		this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        adapter.setSelectedPosition(position);
        fragment.detailView.setText((String) adapterView.getAdapter().getItem
                (position));
        fragment.adapter.setSelectedIndex(position);
        // tracking
        TrackingUtil.onEvent(fragment.activity, "Button", "Click", fragment.detailView
                .getText().toString(), null);
    }
}
