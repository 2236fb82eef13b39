/*
 * Shows a sample amount, a warning and a month-by-month interest list, all read from the fragment
 * arguments when initView runs. The list is sized to show every row at once. If the stored
 * interest entry is not a MonthInterest array, the interest container is hidden instead.
 */
package com.dranevex.zhiwang.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.MonthInterestAdapter;
import com.dranevex.zhiwang.bean.MonthInterest;

@Layout(value = R.layout.fragment_info_product_yuexitong_interest)
public class YuexitongInterestFragment extends BaseFragment {
	// variable
	private String sampleAmount;

	private String warn;

	private MonthInterestAdapter interestAdapter;

	private MonthInterest[] monthInterests;

	// subviews
	@InjectView(value = R.id.sample_amount)
	TextView sampleAmountText;
	@InjectView(value = R.id.interests)
	ListView interestListView;
	@InjectView(value = R.id.warn)
	TextView warnText;

	@InjectView(value = R.id.interest_container)
	RelativeLayout container;

	private BaseActivity activity;

	// populate view
	private void populateViews() {
		activity = (BaseActivity) getActivity();
		Bundle bundle = getArguments();
		// Requires non-null arguments; a missing string key sets null text.
		sampleAmount = bundle.getString("sample_amount");
		sampleAmountText.setText(sampleAmount);
		warn = bundle.getString("warn");
		warnText.setText(warn);
		try {
			// A value of another Serializable type throws ClassCastException here and hides the
			// container.
			monthInterests = (MonthInterest[]) bundle
					.getSerializable("month_interest");
			interestAdapter = new MonthInterestAdapter(activity, monthInterests);
			interestListView.setAdapter(interestAdapter);
			ViewGroup.LayoutParams layoutParams = interestListView
					.getLayoutParams();
			// Height is the row count times a fixed item height, e.g. 12 rows at 48 px give 576
			// px, so every row shows without scrolling.
			layoutParams.height = interestListView.getCount()
					* getResources().getDimensionPixelSize(R.dimen.listview_item_spinner_height);
			interestListView.setLayoutParams(layoutParams);
			interestListView.requestLayout();
		} catch (ClassCastException e) {
			container.setVisibility(View.GONE);
		}
	}

	@Override
	public void initView() {
		populateViews();
	}
}
