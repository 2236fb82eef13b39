/*
 * Shows a list of duration and interest rows from AnnualRateLayers, with alternating row
 * backgrounds and one optionally highlighted row. setItems and setSelectedPosition both notify, so
 * every visible row is rebound with the new data or highlight.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AnnualRateLayers;

import java.util.ArrayList;
import java.util.List;

/**
 * 期限－利息
 */
public class DurationInterestAdapter extends BaseAdapter {

	private Context context;
	private List<AnnualRateLayers> items;
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public DurationInterestAdapter(Context cxt, List<AnnualRateLayers> list) {
		context = cxt;
		setItems(list);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null instead of throwing.
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_duration_interest, parent, false);
			Holder h = new Holder();
			h.container = (LinearLayout) convertView.findViewById(R.id.container);
			h.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
			h.interestView = (TextView) convertView.findViewById(R.id.tv_interest);
			convertView.setTag(h);
		}

		bindView(convertView, position);

		return convertView;
	}

	private void bindView(View v, int position) {
		Holder holder = (Holder) v.getTag();
		AnnualRateLayers item = (AnnualRateLayers) getItem(position);

		// Even positions get the tinted background and odd ones white. For example, position 3
		// gives 3 & 1 = 1, so the row is white.
		if ((position & 0x01) == 0) {
			holder.container.setBackgroundColor(context.getResources().getColor(R.color.duration_interest_bg));
		} else {
			holder.container.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		holder.durationView.setText(item.formatDuration());
		holder.interestView.setText(item.formatInterest());

		// Only the selected row is red; all others revert to grey, which also resets recycled
		// views.
		if (selectedPosition == position) {
			holder.durationView.setTextColor(context.getResources().getColor(R.color.g_red));
			holder.interestView.setTextColor(context.getResources().getColor(R.color.g_red));
		} else {
			holder.durationView.setTextColor(context.getResources().getColor(R.color.b_grey));
			holder.interestView.setTextColor(context.getResources().getColor(R.color.b_grey));
		}
	}

	public void setItems(List<AnnualRateLayers> list) {
		if (list == null || list.isEmpty()) {
			// Null or empty input becomes a fresh empty list, so getCount never meets a null list.
			items = new ArrayList<>();
		} else {
			// Copies the caller's list, so later edits to it do not reach the adapter without
			// another setItems call.
			items = new ArrayList<>(list);
		}
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	private class Holder {
		LinearLayout container;
		TextView durationView;
		TextView interestView;
	}

}
