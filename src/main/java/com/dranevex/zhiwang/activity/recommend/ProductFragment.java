/*
 * Shows one product taken from the fragment arguments under "product" and handles taps on its buy
 * button, safety text and intro area. onCreate reads the product and caches the host activity.
 * onViewCreated then wires the listeners, resizes some views for two exact screen heights, and
 * fills the views from the product. A buy tap either shows a dialog with sell_tag_detail or hands
 * the product to the host's buyProduct. Safety and intro taps open a URL or start
 * ProductIntroActivity, and each of the three handled taps then passes a label to trackClick.
 */
package com.dranevex.zhiwang.activity.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.ProductIntroActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.ConfirmDialog;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.TrackingUtil;

@ContentView(value = R.layout.layout_product_home)
public class ProductFragment extends BaseFragment
		implements View.OnClickListener {
	@InjectView(value = R.id.product_intro_layout)
	RelativeLayout productIntroLayout;

	@InjectView(value = R.id.product_name_text)
	TextView nameText; // 产品名称
	@InjectView(value = R.id.product_current_tip_text)
	TextView annualRateTipText; // 年化收益提示
	@InjectView(value = R.id.product_value_text)
	TextView homeTitleText; // 产品数值1
	@InjectView(value = R.id.product_value_description_text)
	TextView homeTitleUnitText; // 产品数值1描述
	@InjectView(value = R.id.product_duration_text)
	TextView highlightText; // 产品数值2
	@InjectView(value = R.id.product_activity_text)
	TextView activityText; // 活动描述文字
	@InjectView(value = R.id.product_description_text)
	TextView descriptionText; // 产品描述
	@InjectView(value = R.id.safety_description_text)
	TextView safetyText; // 产品安全文字
	@InjectView(value = R.id.product_image_layout)
	RelativeLayout productImageLayout;
	@InjectView(value = R.id.buy_now_btn)
	Button buyButton;

	/**
	 * Read once in onCreate. onClick and trackClick check it for null before using it.
	 */
	Product product;
	/**
	 * Host activity, cast to BaseActivity. Any other host type makes the cast in onCreate throw
	 * ClassCastException.
	 */
	BaseActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creator must attach a Bundle with a Serializable under key "product". If the key is
		// absent, product is left null.
		product = (Product) getArguments().getSerializable("product");
		this.activity = (BaseActivity) getActivity();
	}

	@Override
	public void onViewCreated() {
		// setupListeners also runs adjustLayoutForScreen, so layout sizes are changed before the
		// product text is bound.
		setupListeners();
		bindProductData();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buy_now_btn:
				// The dialog only appears when the product is not sellable and has detail text.
				// For example, can_sell false with an empty sell_tag_detail still goes to
				// buyProduct, and so does a null product.
				if (product != null && !product.can_sell && !TextUtils.isEmpty(product.sell_tag_detail)) {
					ConfirmDialog confirmDialog = new ConfirmDialog
							(this.activity);
					confirmDialog.setMessage(product.sell_tag_detail);
					confirmDialog.show();
				} else {
					buyProduct();
				}
				// Tracking runs after either branch, so the tap is reported whether the dialog
				// opened or a purchase started.
				trackClick("立即购买");
				break;
			case R.id.safety_description_text:
				// If the URL is empty nothing opens, but the tap is still tracked below.
				if (product != null && !TextUtils.isEmpty(product.safety_url)) {
					openUrl(product.safety_url);
				}
				trackClick("产品安全");
				break;
			case R.id.product_intro_layout:
				openProductIntro();
				trackClick("产品介绍");
				break;
		}
	}

	private void setupListeners() {
		buyButton.setOnClickListener(this);
		productIntroLayout.setOnClickListener(this);
		// The safety text listener is not set here; bindProductData sets it.
		adjustLayoutForScreen();
	}

	private void adjustLayoutForScreen() {
		DisplayMetrics metrics;
		metrics = getResources().getDisplayMetrics();
		int height = metrics.heightPixels;

		// Heights are matched exactly, so any other height (for example 1920) keeps the sizes from
		// the layout XML. Heights and margins set through LayoutParams are in pixels.
		if (height == 1776) {
			// The cast requires the parent container to supply MarginLayoutParams; otherwise it
			// throws ClassCastException.
			ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams) productImageLayout.getLayoutParams();
			imageLayoutParams.height = 508;
			imageLayoutParams.width = 508;
			imageLayoutParams.topMargin = 15;
			productImageLayout.setLayoutParams(imageLayoutParams);

			ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) buyButton.getLayoutParams();
			buttonLayoutParams.height = 120;
			buttonLayoutParams.topMargin = 15;
			buyButton.setLayoutParams(buttonLayoutParams);

			// setTextSize with a single float argument takes scaled pixels, unlike the pixel
			// values above.
			homeTitleText.setTextSize(48);
		}

		// This branch changes only margins and the image size. Button height and title text size
		// keep their layout values.
		if (height == 1184) {
			Log.debug("高度 1184");
			ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams)productImageLayout.getLayoutParams();
			imageLayoutParams.height = 360;
			imageLayoutParams.width = 360;
			imageLayoutParams.topMargin = 8;
			productImageLayout.setLayoutParams(imageLayoutParams);

			ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams)buyButton.getLayoutParams();
			buttonLayoutParams.topMargin = 10;
			buyButton.setLayoutParams(buttonLayoutParams);

			ViewGroup.MarginLayoutParams nameTextLayoutParams = (ViewGroup.MarginLayoutParams) nameText.getLayoutParams();
			nameTextLayoutParams.topMargin = 8;
			nameText.setLayoutParams(nameTextLayoutParams);

			ViewGroup.MarginLayoutParams descriptionTextLayoutParams = (ViewGroup.MarginLayoutParams) descriptionText.getLayoutParams();
			descriptionTextLayoutParams.topMargin = 6;
			descriptionText.setLayoutParams(descriptionTextLayoutParams);

			ViewGroup.MarginLayoutParams activityTextLayoutParams = (ViewGroup.MarginLayoutParams) activityText.getLayoutParams();
			activityTextLayoutParams.topMargin = 10;
			activityText.setLayoutParams(activityTextLayoutParams);

			ViewGroup.MarginLayoutParams safetyTextLayoutParams = (ViewGroup.MarginLayoutParams) safetyText.getLayoutParams();
			safetyTextLayoutParams.topMargin = 10;
			safetyText.setLayoutParams(safetyTextLayoutParams);
		}
	}

	private void bindProductData() {
		nameText.setText(product.name);
		// An empty tip leaves whatever text the layout already holds.
		if(!TextUtils.isEmpty(product.annual_rate_tip)){
			annualRateTipText.setText(product.annual_rate_tip);
		}
		homeTitleText.setText(product.home_title);
		homeTitleUnitText.setText(product.home_title_unit);
		// With no highlight_info, the second value shows the product's formatted duration instead.
		if (!TextUtils.isEmpty(product.highlight_info)) {
			highlightText.setText(product.highlight_info);
		} else {
			highlightText.setText(product.formatDuration());
		}

		// GONE rather than INVISIBLE, so the hidden activity line takes no space.
		if (product.activity != null && !TextUtils.isEmpty(product.activity.description)) {
			activityText.setText(product.activity.description);
			activityText.setVisibility(View.VISIBLE);
		} else {
			activityText.setVisibility(View.GONE);
		}

		descriptionText.setText(product.description);

		safetyText.setText(product.safety_description);
		safetyText.setOnClickListener(this);

		// Both branches show sell_tag; only text colour and background differ. The button stays
		// clickable, and onClick decides between the dialog and buying.
		if (!product.can_sell) { // 不能购买
			buyButton.setText(product.sell_tag);
			buyButton.setTextColor(getResources().getColor(R.color
					.product_btn_color_unable));
			buyButton.setBackgroundResource(R.drawable
					.bg_buy_now_btn_inactive);
		} else { // 可销售
			buyButton.setText(product.sell_tag);
			buyButton.setTextColor(getResources().getColor(R.color.product_name_color));
			buyButton.setBackgroundResource(R.drawable.bg_buy_now_btn);
		}
	}

	private void buyProduct() {
		this.activity.buyProduct(product);
	}

	private void openProductIntro() {
		Intent intent = new Intent(this.activity, ProductIntroActivity.class);
		// The same product object is passed on under the key "product", which this fragment also
		// reads.
		intent.putExtra("product", this.product);
		this.activity.startActivity(intent);
	}

	/**
	 * 追踪统计点击事件。
	 */
	private void trackClick(String source) {
		// Nothing is reported when product is null. The label comes from the host's
		// getTrackingLabel for this product.
		if (product != null) {
			TrackingUtil.onEvent(getActivity(), "Button", "Click", source, ((BaseActivity) getActivity()).getTrackingLabel(product));
		}
	}
}
