/*
 * Shows a sign promotion read from the "sign_activity" argument and opens its link when tapped.
 * onCreate reads the NewYearSignActivity object. initView then points both the button and the
 * whole sign_view at one click handler and fills three texts from the object's description, amount
 * and btn_text.
 */
package com.dranevex.zhiwang.activity.recommend;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.bean.NewYearSignActivity;
import com.dranevex.zhiwang.util.ContextUtil;

@Layout(value = R.layout.fragment_sign)
public class SignFragment extends BaseFragment
		implements View.OnClickListener{
	@InjectView(value = R.id.sign_view)
	View signView;
	@InjectView(value = R.id.description_text)
	TextView descriptionText;
	@InjectView(value = R.id.amount_text)
	TextView amountText;
	@InjectView(value = R.id.sign_btn)
	Button signButton;

	/**
	 * Set in onCreate from the arguments; initView reads its fields.
	 */
	public NewYearSignActivity signActivity;

	@Override
	public void initView() {
		setupListeners();
		bindSignData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		signActivity = (NewYearSignActivity) getArguments().getSerializable
				("sign_activity");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Both ids fall through to the same action, so the button and the surrounding view
			// behave alike.
			case R.id.sign_btn:
			case R.id.sign_view:
				openSignLink();
				break;
		}
	}

	private void setupListeners() {
		signButton.setOnClickListener(this);
		signView.setOnClickListener(this);
	}

	private void bindSignData() {
		descriptionText.setText(signActivity.description);
		amountText.setText(signActivity.amount);
		signButton.setText(signActivity.btn_text);
	}

	private void openSignLink() {
		// With no object or no link, a tap does nothing.
		if (signActivity != null && signActivity.link != null) {
			ContextUtil.openUrl(getActivity(), signActivity.link);
		}
	}
}
