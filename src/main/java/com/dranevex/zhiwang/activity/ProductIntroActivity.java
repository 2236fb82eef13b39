/*
 * Shows the detail page of one product, either by handing off to the product's intro URL and
 * finishing, or by filling the injected views from `product`. `updateViews` fans out to helpers
 * that choose between a fund layout and a normal layout and fill the rate, tips, discount chips,
 * H5 link rows, grids and buy button. It also starts asynchronous image loads whose callbacks add
 * or replace views later. Between `onStart` and `onStop` the activity is registered on the default
 * EventBus, so a `RefreshProductItemEvent` swaps `product` and reruns `updateViews`.
 */
package com.dranevex.zhiwang.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProductDiscount;
import com.dranevex.zhiwang.dialog.ConfirmDialog;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.event.RefreshProductItemEvent;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.ui.AutoHeightGridView;
import com.dranevex.zhiwang.ui.AutoLineFeedLayout;
import com.dranevex.zhiwang.ui.ForwardLayout;
import com.dranevex.zhiwang.ui.chartview.LineChartView;
import com.dranevex.zhiwang.util.ChartViewUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.ResizeNetworkImageUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

@ContentView(R.layout.activity_product_intro)
public class ProductIntroActivity extends BaseShareActivity implements OnClickListener {

	/**
	 * The sold-count label, value and unit are always shown or hidden together in `updateViews`,
	 * depending on whether `formatSoldCount` returns null.
	 */
	@ViewInject(R.id.sold_count_label)
	TextView soldCountLabel;
	@ViewInject(R.id.sold_count)
	TextView soldCount;
	@ViewInject(R.id.sold_count_unit)
	TextView soldCountUnit;

	@ViewInject(R.id.instruction)
	TextView instruction;
	@ViewInject(R.id.instruction_divider)
	View instructionDivider;

	/**
	 * The four tip pairs are first filled with fixed captions and product fields in `updateViews`.
	 * For JiejieGao products, `updateProductTips` then overwrites them from `prod_intro_tips`.
	 */
	@ViewInject(R.id.tip1_key)
	TextView tip1Key;
	@ViewInject(R.id.tip1_value)
	TextView tip1Value;
	@ViewInject(R.id.tip3_key)
	TextView tip3Key;
	@ViewInject(R.id.tip3_value)
	TextView tip3Value;
	@ViewInject(R.id.tip2_key)
	TextView tip2Key;
	@ViewInject(R.id.tip2_value)
	TextView tip2Value;
	@ViewInject(R.id.tip4_key)
	TextView tip4Key;
	@ViewInject(R.id.tip4_value)
	TextView tip4Value;

	@ViewInject(R.id.activity_description)
	TextView activityDescription;
	@ViewInject(R.id.activity)
	RelativeLayout activityLayout;

	@ViewInject(R.id.buy)
	Button buyButton;
	@ViewInject(R.id.activity_icon)
	NetworkImageView activityIcon;

	/**
	 * Receives either the Yuexitong interest fragment, which replaces its content, or an image
	 * view appended by `addIntroImage`.
	 */
	@ViewInject(R.id.intro_container)
	FrameLayout introContainer;
	@ViewInject(R.id.discounts)
	RelativeLayout discountContainer;
	@ViewInject(R.id.discount_layout)
	AutoLineFeedLayout discountLayout;
	@ViewInject(R.id.product_image)
	ImageView productImage;
	@ViewInject(R.id.product_img_share)
	TextView productImageOverlay;

	@ViewInject(R.id.h5_intro_container)
	LinearLayout h5IntroContainer;

	// fund related views holder
	@ViewInject(R.id.normal_info_container)
	ViewGroup normalInfoContainer;
	/**
	 * For fund products this container is shown and `normalInfoContainer` is hidden; otherwise the
	 * reverse.
	 */
	@ViewInject(R.id.fund_info_container)
	ViewGroup fundInfoContainer;
	@ViewInject(R.id.fund_prod_time_tip)
	TextView fundTimeTip;
	@ViewInject(R.id.fund_prod_pic_tip)
	TextView fundPicTip;
	@ViewInject(R.id.fund_tips_grid)
	AutoHeightGridView fundTipsGrid;
	@ViewInject(R.id.product_intro_grid)
	AutoHeightGridView productIntroGrid;
	/**
	 * `updateViews` passes the chart to `ChartViewUtil.setupChart` for every product, not only
	 * funds.
	 */
	@ViewInject(R.id.fund_prod_chart)
	LineChartView fundChart;
	@ViewInject(R.id.normal_tips_container)
	RelativeLayout normalTipsContainer;

	/**
	 * Only one of the normal and alternative rate layouts is visible at a time; `updateAnnualRate`
	 * chooses by template.
	 */
	@ViewInject(R.id.normal_annual_rate_layout)
	RelativeLayout normalRateLayout;
	@ViewInject(R.id.normal_annual_rate_tip)
	TextView normalRateTip;
	@ViewInject(R.id.normal_annual_rate_value)
	TextView normalRateValue;
	@ViewInject(R.id.alt_annual_rate_layout)
	RelativeLayout altRateLayout;
	@ViewInject(R.id.alt_annual_rate_tip)
	TextView altRateTip;
	@ViewInject(R.id.alt_annual_rate_value)
	TextView altRateValue;

	/**
	 * 设置产品概览信息
	 */
	private void updateProductTips() {
		// With no tips, the pairs keep whatever `updateViews` already wrote.
		if (product.prod_intro_tips == null || product.prod_intro_tips.length <= 0) {
			return;
		}

		tip1Key.setText(product.prod_intro_tips[0].key);
		tip1Value.setText(product.prod_intro_tips[0].value);

		// Each missing pair is hidden and the method returns at once, so later pairs are left as
		// they were. With two tips, pairs 1 and 2 are filled, pair 3 is hidden, and pair 4 keeps
		// the date text set earlier in `updateViews`.
		if (product.prod_intro_tips.length < 2) {
			tip2Key.setVisibility(View.GONE);
			tip2Value.setVisibility(View.GONE);
			return;
		} else {
			tip2Key.setText(product.prod_intro_tips[1].key);
			tip2Value.setText(product.prod_intro_tips[1].value);
		}

		if (product.prod_intro_tips.length < 3) {
			tip3Key.setVisibility(View.GONE);
			tip3Value.setVisibility(View.GONE);
			return;
		} else {
			tip3Key.setText(product.prod_intro_tips[2].key);
			tip3Value.setText(product.prod_intro_tips[2].value);
		}

		if (product.prod_intro_tips.length < 4) {
			tip4Key.setVisibility(View.GONE);
			tip4Value.setVisibility(View.GONE);
			return;
		} else {
			tip4Key.setText(product.prod_intro_tips[3].key);
			tip4Value.setText(product.prod_intro_tips[3].value);
		}
	}

	/**
	 * 更新年化利率信息(包括常规利率和备选利率)
	 */
	private void updateAnnualRate() {
		// The comparison ignores case, and a null template is not "normal", so null selects the
		// alternative layout. The tip caption is replaced only when non-empty; otherwise the
		// layout's own text stays.
		if ("normal".equalsIgnoreCase(product.template)) {
			normalRateLayout.setVisibility(View.VISIBLE);
			altRateLayout.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(product.annual_rate_tip)) {
				normalRateTip.setText(product.annual_rate_tip);
			}
			normalRateValue.setText(product.formatAnnualRate());
		} else {
			normalRateLayout.setVisibility(View.GONE);
			altRateLayout.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(product.annual_rate_tip)) {
				altRateTip.setText(product.annual_rate_tip);
			}
			altRateValue.setText(product.formatAnnualRate());
		}
	}

	/**
	 * 显示分享弹出的对话框
	 */
	private void showShareDialog() {
		ShareDialog dlgShare = new ShareDialog(this);
		// The chosen share channel `which` is passed to `share` with the product's share config,
		// or with null if there is no product.
		dlgShare.setShareListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				share(which, product == null ? null : product.share_config);
			}
		});

		dlgShare.show();
	}

	/**
	 * 利息说明图片
	 */
	@SuppressWarnings("deprecation")
	private void addIntroImage(Bitmap bitmap) {
		ImageView imgView = new ImageView(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int margin = getResources().getDimensionPixelSize(R.dimen.shared_padding_lr_normal);
		// The image spans the screen width minus a horizontal margin on each side, matching the
		// padding set below.
		int adjustedWidth = metrics.widthPixels - margin * 2;

		// Height is scaled to keep the bitmap's aspect ratio. For example, a 1080px screen with
		// 30px margins gives 1020px; a 510x300 bitmap then gets 1020 / 510 * 300 = 600px.
		int adjustedHeight = (int) ((float) adjustedWidth / bitmap.getWidth() * bitmap.getHeight());
		// The vertical padding lies inside the view's height, so it is added twice (top and
		// bottom) to the scaled image height.
		int padding = getResources().getDimensionPixelSize(R.dimen.shared_padding_tb_smaller) * 2
				+ adjustedHeight;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				padding);

		imgView.setLayoutParams(params);
		imgView.setImageBitmap(bitmap);
		imgView.setPadding(getResources().getDimensionPixelSize(R.dimen.shared_padding_lr_normal),
				getResources().getDimensionPixelSize(R.dimen.shared_padding_tb_smaller),
				getResources().getDimensionPixelSize(R.dimen.shared_padding_lr_normal),
				getResources().getDimensionPixelSize(R.dimen.shared_padding_tb_smaller));

		introContainer.addView(imgView);

		// The cast requires `introContainer` to sit in a RelativeLayout; a different parent would
		// throw ClassCastException.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) introContainer.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.shared_padding_tb_smaller));
		// Wrap-content lets the container grow to the newly added image instead of keeping its
		// layout height.
		layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

		introContainer.setLayoutParams(layoutParams);
	}

	/**
	 * Maps each KeyValue's key, value and extra to `text1`, `text2` and `text3` of `itemLayout`. A
	 * null array leaves the grid's current adapter untouched, while an empty array installs an
	 * empty adapter.
	 */
	private void bindKeyValueGrid(KeyValue[] items, AutoHeightGridView grid, int itemLayout) {
		List<Map<String, Object>> gridData = new ArrayList<Map<String, Object>>();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", items[i].key);
				map.put("content", items[i].value);
				map.put("unit", items[i].extra);

				gridData.add(map);
			}

			SimpleAdapter gridAdapter = new SimpleAdapter(this, gridData, itemLayout, new String[] { "title",
					"content", "unit" }, new int[] { R.id.text1, R.id.text2, R.id.text3 });
			grid.setAdapter(gridAdapter);
		}
	}

	private String formatAmount(long fenAmount) {
		String formattedAmount = null;
		// Integer division drops the fen remainder, so 12399 fen shows as 123.
		long yuanAmount = fenAmount / 100;
		// Below 10000 yuan the whole number is shown as is. From 10000 up, the value is divided
		// into units of 万 before `DecimalUtil` formats it, so 999999 fen gives "9999" and 1000000
		// fen gives 10000 yuan, i.e. 1.0 passed to `formatNumber`, followed by 万.
		if (yuanAmount < 10000) {
			formattedAmount = String.valueOf(yuanAmount);
		} else {
			formattedAmount = DecimalUtil.formatNumber(yuanAmount / 10000.0) + "万";
		}

		return formattedAmount;
	}

	/**
	 * 产品介绍H5链接
	 */
	private void populateH5Items() {
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				getResources().getDimensionPixelSize(R.dimen.product_h5_item_height));
		// Rows are rebuilt only when items exist, and old rows are removed first so a refresh does
		// not duplicate them. With no items, rows from an earlier product stay.
		if (product.product_h5_intro_items != null && product.product_h5_intro_items.length > 0) {
			h5IntroContainer.removeAllViews();
			for (int i = 0; i < product.product_h5_intro_items.length; ++i) {
				final KeyValue keyValue = product.product_h5_intro_items[i];

				View contentView = inflater.inflate(R.layout.common_subject_item, null);
				contentView.setLayoutParams(params);

				ForwardLayout forwardLayout;
				// The ForwardLayout factory depends on position. A lone item uses `create`. The
				// first of several has no arrow and no default margin, the last has the default
				// margin, and middle rows have no arrow but do have the margin.
				if (i == 0) {
					if (product.product_h5_intro_items.length > 1) {
						forwardLayout = ForwardLayout.createWithoutArrow(contentView, keyValue.key);
					} else {
						forwardLayout = ForwardLayout.create(contentView, keyValue.key);
					}
				} else {
					if (i == (product.product_h5_intro_items.length - 1)) {
						forwardLayout = ForwardLayout.createWithDefaultMargin(contentView, keyValue.key);
					} else {
						forwardLayout = ForwardLayout.createWithoutArrowAndDefaultMargin(contentView, keyValue.key);
					}
				}
				if (!TextUtils.isEmpty(keyValue.extra)) {
					forwardLayout.setColoredContent(keyValue.extra, R.color.sc_text5);
				}
				// The KeyValue is kept in the view tag, and the click handler reads it back from
				// there to open its URL and log its key.
				contentView.setTag(keyValue);
				contentView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() != null && v.getTag() instanceof KeyValue) {
							final KeyValue kv = (KeyValue) v.getTag();
							openUrl(kv.value);
							TrackingUtil.onEvent(ProductIntroActivity.this, "Button", "Click", kv.key);
						}
					}
				});
				h5IntroContainer.addView(contentView);
			}
		}
	}

	/**
	 * 显示产品优惠标签
	 */
	private void populateDiscounts() {
		// Chips are rebuilt from scratch each time. The whole section is hidden when the product
		// has no discounts.
		if (product.prod_discounts != null && product.prod_discounts.length > 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();

			discountContainer.setVisibility(View.VISIBLE);

			discountLayout.setChildMarginLeft(getResources().getDimensionPixelSize(R.dimen.shared_padding_tb_smaller));
			discountLayout.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.shared_padding_lr_smaller));
			discountLayout.removeAllViews();
			for (final ProductDiscount discount : product.prod_discounts) {
				@SuppressWarnings("deprecation")
				TextView discountView = new TextView(this);
				discountView.setTextColor(getResources().getColor(R.color.sc_text_black));
				// `getDimension` returns pixels while `setTextSize(float)` expects sp, so dividing
				// by density turns it back. For example, 42px at density 3 becomes 14.
				discountView.setTextSize(getResources().getDimension(R.dimen.text_size_normal) / metrics.density);
				discountView.setText(discount.name);

				discountView.setBackgroundResource(R.drawable.corner_yellow_normal);
				discountView.setPadding(
						getResources().getDimensionPixelSize(R.dimen.shared_padding_lr_smaller),
						getResources().getDimensionPixelSize(R.dimen.discount_padding_tb),
						getResources().getDimensionPixelSize(R.dimen.shared_padding_lr_smaller),
						getResources().getDimensionPixelSize(R.dimen.discount_padding_tb));

				discountView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// Each chip captures its own discount, so a tap opens that discount's URL.
				discountView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(discount.url);
					}
				});

				discountLayout.addView(discountView);
			}
		} else {
			discountContainer.setVisibility(View.GONE);
		}
	}

	private void loadIntroPicture() {
		// Load errors are ignored and leave the intro area unchanged. Volley may call `onResponse`
		// right away with a null bitmap before the real one arrives; the null check skips that
		// call. Each non-null response appends another image view.
		RequestManager.getImageLoader().get(product.prod_intro_pic, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				if (bitmap != null) {
					addIntroImage(bitmap);
				}
			}
		});

	}

	private void loadProductImage() {
		// The bundled default image is decoded up front so both the error path and a null-bitmap
		// response can fall back to it. When a null immediate response is followed by the real
		// bitmap, the default shows first and is then replaced.
		final Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_product_intro);
		// No image URL hides both the image and its share overlay.
		if (product == null || TextUtils.isEmpty(product.prod_image_url)) {
			productImage.setVisibility(View.GONE);
			productImageOverlay.setVisibility(View.GONE);
		} else {
			productImage.setVisibility(View.VISIBLE);
			productImageOverlay.setVisibility(View.VISIBLE);
			RequestManager.getImageLoader().get(product.prod_image_url, new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					productImage.setImageBitmap(ResizeNetworkImageUtil.scaleToScreenWidth(ProductIntroActivity.this,
							defaultBitmap));
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bitmap = response.getBitmap();
					if (bitmap != null) {
						productImage.setImageBitmap(ResizeNetworkImageUtil.scaleToScreenWidth(
								ProductIntroActivity.this, bitmap));
					} else {
						productImage.setImageBitmap(ResizeNetworkImageUtil.scaleToScreenWidth(
								ProductIntroActivity.this, defaultBitmap));
					}
				}
			});
		}
	}

	private void setupClickListeners() {
		loadProductImage();

		productImageOverlay.setOnClickListener(this);
		Drawable temp = productImageOverlay.getBackground();
		// Alpha is on a 0–255 scale, so 70 leaves the overlay background mostly transparent.
		temp.setAlpha(70);

		// The banner is hidden when there is no activity URL; otherwise taps go to `onClick`,
		// which checks the URL again.
		if (product.activity == null || TextUtils.isEmpty(product.activity.activity_url)) {
			activityLayout.setVisibility(View.GONE);
		} else {
			activityLayout.setOnClickListener(this);
		}
	}

	/**
	 * Rerun on every refresh event. `setupClickListeners` runs only from `onCreate`, so the
	 * product image and banner handlers reflect the first product.
	 */
	private void updateViews() {
		setTitle(product.name);

		// update rate information
		updateAnnualRate();

		// discounts
		populateDiscounts();

		// 产品介绍H5项目
		populateH5Items();

		// 图表数据
		ChartViewUtil.setupChart(product.prod_intro_fund_pic, fundChart, this);

		// 基金产品处理
		if (product.isFund()) {
			fundInfoContainer.setVisibility(View.VISIBLE);
			fundTimeTip.setVisibility(View.VISIBLE);
			normalInfoContainer.setVisibility(View.GONE);
			productImage.setVisibility(View.GONE);
			productImageOverlay.setVisibility(View.GONE);
			fundPicTip.setText(product.prod_intro_fund_pic.pic_tip);
			fundTimeTip.setText(product.prod_intro_fund_pic.time_tip + "\n" + product.prod_intro_fund_pic.data_source_tip);
		} else {
			fundInfoContainer.setVisibility(View.GONE);
			fundTimeTip.setVisibility(View.GONE);
			normalInfoContainer.setVisibility(View.VISIBLE);
			productImage.setVisibility(View.VISIBLE);
			productImageOverlay.setVisibility(View.VISIBLE);
		}

		// When `formatSoldCount` returns null, all three sold-count views are hidden.
		if (product.formatSoldCount() != null) {
			soldCount.setText(product.formatSoldCount());
			soldCount.setVisibility(View.VISIBLE);
			soldCountLabel.setVisibility(View.VISIBLE);
			soldCountUnit.setVisibility(View.VISIBLE);
		} else {
			soldCount.setVisibility(View.GONE);
			soldCountLabel.setVisibility(View.GONE);
			soldCountUnit.setVisibility(View.GONE);
		}

		// summary informations
		if (!TextUtils.isEmpty(product.instruction)) {
			instruction.setVisibility(View.VISIBLE);
			instructionDivider.setVisibility(View.VISIBLE);
			instruction.setText(product.instruction);
		} else {
			instruction.setVisibility(View.GONE);
			instructionDivider.setVisibility(View.GONE);
		}

		tip1Value.setText(product.duration_str);
		// `min_amount` is in fen and is divided down to whole yuan, so 50000 becomes "500元".
		tip3Value.setText(product.min_amount / 100 + "元");
		// Yuexitong products show monthly interest and payout day in pairs 2 and 4; other products
		// show start and due dates there.
		if (product.isYueXiTong()) {
			tip2Key.setText("每月返息");
			tip2Value.setText(product.month_rate_str);
			tip4Key.setText("每月回款");
			tip4Value.setText(product.pay_date);
		} else {
			tip2Key.setText("起息日期");
			tip2Value.setText(product.start_date);
			tip4Key.setText("到期日期");
			tip4Value.setText(product.due_date_str);
		}

		// activity description
		if (product.activity != null && !TextUtils.isEmpty(product.activity.description)) {
			activityDescription.setText(product.activity.description);
			if (!TextUtils.isEmpty(product.activity.icon_url)) {
				activityIcon.setVisibility(View.VISIBLE);
				activityIcon.setDefaultImageResId(R.drawable.default_chart);
				activityIcon.setImageUrl(product.activity.icon_url, RequestManager.getImageLoader());
			} else {
				activityIcon.setVisibility(View.GONE);
			}
		}

		buyButton.setOnClickListener(this);
		// The button stays clickable even when the product cannot be sold, so `onClick` can
		// explain why.
		styleBuyButton(product.can_sell, buyButton);
		buyButton.setText(product.sell_tag);
		// 更新标签，在按钮上显示“剩余xx元”
		if (TextUtils.isEmpty(product.buy_warn_tag)) {
			if (product.can_sell && product.remain_amount > 0) {
				buyButton.setText(product.sell_tag + "(仅剩" + formatAmount(product.remain_amount) + "元)");
			}
		} else if (!TextUtils.isEmpty(product.buy_warn_tag)) {
			buyButton.setText(product.sell_tag + "(" + product.buy_warn_tag + ")");
		}

		if (product.isYueXiTong()) {
			Bundle args = new Bundle();
			args.putString("sample_amount", product.sample_amount_str);
			args.putString("warn", product.warn_tip);
			args.putSerializable("month_interest", product.month_interests);

			YuexitongInterestFragment yuexiTongInterest = new YuexitongInterestFragment();
			yuexiTongInterest.setArguments(args);
			// The fragment replaces whatever `introContainer` held, including an intro image added
			// earlier.
			getSupportFragmentManager().beginTransaction().replace(R.id.intro_container, yuexiTongInterest).commit();
		}

		// 获取产品介绍图片
		if (product.isJiejieGao() && !TextUtils.isEmpty(product.prod_intro_pic)) {
			loadIntroPicture();
		}

		// Runs after the defaults above are written, so for JiejieGao products the server-provided
		// tips win.
		if (product.isJiejieGao()) {
			updateProductTips();
		}

		// product intro informations
		bindKeyValueGrid(product.product_intro_items, productIntroGrid, R.layout.item_product_intro_grid);

		// Fund products show `prod_intro_tips` in the grid instead of the four fixed tip pairs.
		if (product.isFund()) {
			fundTipsGrid.setVisibility(View.VISIBLE);
			bindKeyValueGrid(product.prod_intro_tips, fundTipsGrid, R.layout.item_product_brief_grid);
			normalTipsContainer.setVisibility(View.GONE);
		} else {
			normalTipsContainer.setVisibility(View.VISIBLE);
			fundTipsGrid.setVisibility(View.GONE);
		}
	}

	@Override
	public void styleBuyButton(boolean enabled, Button btnBuy) {
		// Always enabled and clickable; only the background and text color reflect `enabled`, so
		// taps still reach `onClick` for unsellable products.
		btnBuy.setClickable(true);
		btnBuy.setEnabled(true);
		if (enabled) {
			btnBuy.setBackgroundResource(R.drawable.button_red_selector);
		} else {
			btnBuy.setBackgroundResource(R.drawable.button_gray_normal);
		}
		btnBuy.setTextColor(enabled ? getResources().getColor(R.color.sc_text_white) : getResources().getColor(
				R.color.sc_text_gray));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy:
			// An unsellable product with a detail message shows it in a dialog; a sellable one
			// goes to `buy`. The tracking event below is logged in every case, including when
			// nothing else happens.
			if (product != null && !product.can_sell && !TextUtils.isEmpty(product.sell_tag_detail)) {
				@SuppressWarnings("deprecation")
				ConfirmDialog confirmDialog = new ConfirmDialog(this);
				confirmDialog.setMessage(product.sell_tag_detail);
				confirmDialog.show();
			} else if (product != null && product.can_sell) {
				buy(product);
			}
			TrackingUtil.onEvent(this, "Button", "Click", "立即购买", getTrackingLabel(product));
			break;
		case R.id.product_img_share:
			showShareDialog();
			break;
		case R.id.activity:
			if (product != null && product.activity != null && !TextUtils.isEmpty(product.activity.activity_url)) {
				openUrl(product.activity.activity_url);
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// `product` must already be set when `super.onCreate` returns, since it is read here at
		// once. A non-empty intro URL opens that page and finishes without filling any views.
		if (!TextUtils.isEmpty(product.intro_url)) {
			openUrl(product.intro_url);

			finish();
		} else {
			setupClickListeners();

			updateViews();

			// The page-show event is logged only when this activity renders the product itself.
			TrackingUtil.onEvent(this, "Page", "Show", "产品介绍-" + getTrackingName(), getTrackingLabel(product));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// 有分享配置且没有产品图片时显示分享菜单
		if (product.share_config != null && product.share_config.wx != null && product.share_config.wxcycle != null
				&& TextUtils.isEmpty(product.prod_image_url)) {
			getMenuInflater().inflate(R.menu.menu_options, menu);
		}
		// Returns true even without inflating, so the options menu is still shown.
		return true;
	}

	/**
	 * EventBus calls methods with this name on the main thread, so views can be updated directly.
	 * Only `product` is replaced before the refresh.
	 */
	public void onEventMainThread(RefreshProductItemEvent event) {
		product = event.product;
		updateViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.action_share:
			showShareDialog();
			break;
		default:
			// Items other than share fall through to the superclass, whose result is returned.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registration is paired with unregistration in `onStop`, so refresh events arrive only
		// while the activity is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

}
