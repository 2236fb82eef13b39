/*
 * A first-purchase screen for a product sold in whole units. The user steps a unit count between
 * the product's minimum and maximum, picks a pay mode and optionally a coupon or bonus, accepts a
 * protocol, and submits an order. The unit count text view is the only source of the amount:
 * getBuyAmount multiplies it by unit_amount each time it is asked. The inherited trackingParams
 * map collects the bank id, reserve phone, province and city from the bank-card lookup and from
 * returned activities, and submitOrder reads them into the pay request. updateBuyButton re-checks
 * whether buying is allowed after each card, tab, protocol, bank or stepper change.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.balance.BalanceAccountActivity;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.PayModeSelectorView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.RiskTestNavigationView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Holds the three top key/value/extra rows, the unit stepper, the pay mode selector, the
 * coupon/bonus view and the last bank picked or detected.
 */
@Layout(R.layout.activity_hjs_first_buy)
public class FirstBuyHJSActivity extends BuyBaseActivity {
	//顶部durationUI
	@InjectView(R.id.tv_key_0)
	TextView textViewKey0;
	@InjectView(R.id.tv_value_0)
	TextView textViewValue0;
	@InjectView(R.id.tv_extra_0)
	TextView textViewExtra0;

	@InjectView(R.id.tv_key_1)
	TextView textViewKey1;
	@InjectView(R.id.tv_value_1)
	TextView textViewValue1;
	@InjectView(R.id.tv_extra_1)
	TextView textViewExtra1;

	@InjectView(R.id.tv_key_2)
	TextView textViewKey2;
	@InjectView(R.id.tv_value_2)
	TextView textViewValue2;
	@InjectView(R.id.tv_extra_2)
	TextView textViewExtra2;

	/**
	 * Made visible only for liquidate-type products that carry list items; otherwise set to GONE
	 * in initViews.
	 */
	@InjectView(R.id.rl_liquidate_brief_intro)
	RelativeLayout rlIntro;

	//风险测评节点
	@InjectView(R.id.view_risk_test_nav)
	RiskTestNavigationView riskTestNavView;

	// 单价
	@InjectView(R.id.tv_unit_price)
	private TextView unitPriceView;

	// 份数
	@InjectView(R.id.hjs_buy_amount_minus)
	private ImageButton amountMinusButton;
	@InjectView(R.id.hjs_buy_amount_sum)
	private TextView amountSumView;
	@InjectView(R.id.hjs_buy_unit_count)
	private TextView unitCountView;
	@InjectView(R.id.hjs_buy_amount_plus)
	private ImageButton amountPlusButton;

	@InjectView(R.id.btn_buy)
	private Button buyButton;

	@InjectView(R.id.protocol_view)
	private ProtocolView protocolView;

	@InjectView(R.id.tv_expected_interest)
	private TextView expectedInterestView;
	@InjectView(R.id.ll_bank_info)
	private View bankInfoView;
	@InjectView(R.id.pmsv_tabs)
	private PayModeSelectorView payModeSelector;
	@InjectView(R.id.linear_disclaimer_container)
	private LinearLayout disclaimerContainer;

	@InjectView(R.id.bc_coupon_bonus)
	private BonusAndCouponView couponBonusView;

	@InjectView(R.id.tv_service_phone)
	private TextView servicePhoneView;

	/**
	 * Set by the card-number lookup and by request codes 3001, 3004 and 3005. It can stay null,
	 * and it is passed as is to checkPayAmountWithLimit.
	 */
	private Bank selectedBank;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Everything after this point dereferences product and product.hjs_info without checking
		// them, so the screen closes when either is missing.
		if (product == null || product.hjs_info == null) {
			finish();
			return;
		}
		bindBonusListener(couponBonusView);
		initViews();
		TrackingUtil.trackEvent(this, "firstbuy", new HashMap<>());
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Runs on each return to the screen, including right after onCreate, so the interest
		// display always follows the current unit count.
		redrawInterestDisplay(DecimalUtil.formatCents(getBuyAmount()));
	}

	// 初始化页面各视图
	private void initViews() {
		riskTestNavView.setCurrentProgress(false,2);
		payModeSelector.setProduct(product);
		payModeSelector.setFirstBuyMode(true);
		// A new card number drops the city, phone and province kept for the previous card, so
		// submitOrder does not send them with a different card. It then re-evaluates the buy
		// button.
		payModeSelector.addCardNumberWatcher(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(trackingParams != null) {
					trackingParams.remove("city");
					trackingParams.remove("phone");
					trackingParams.remove("province");
				}

				updateBuyButton();
			}
		});


		// This second watcher looks up the bank for the typed card number. A non-null "bank" in
		// the response becomes selectedBank and goes through onBankSelected, which stores bank_id
		// for updateBuyButton.
		payModeSelector.addCardNumberWatcher(
				BuyUtil.createBankCardWatcher(product == null ? 0 : product.product_id, new ResponseListener(this, null) {
					@Override
					protected void onSuccess(JSONObject data) {
						if (data == null) {
							return;
						}
						Bank bank = GsonUtil.fromJson(data.optString("bank"), Bank.class);
						if (bank != null) {
							selectedBank = bank;
							onBankSelected(bank, bank.bank_id);
						}
					}

					@Override
					protected boolean interceptError(VolleyError error) {
						return false;
					}
				}));

		// Uses request code 3001, the same as tapping the bank info row; the result is handled in
		// onActivityResult.
		payModeSelector.setChooseBankListener(view -> {
			Intent it = createIntentFor(SupportBankListActivity.class);
			startActivityForResult(it, 3001);
			TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
		});
		payModeSelector.setTopUpOnClickListener(view -> startActivity(createIntentFor(BalanceAccountActivity.class)));
		payModeSelector.setOnTabChangedListener(tabId -> {
			updateBuyButton();
		});
		// The stepper starts at min_unit_count. For example, a minimum of 2 and a unit_amount of
		// 10000 show 2 in the count and formatCents(20000) in the sum text.
		unitPriceView.setText("￥"+DecimalUtil.formatCents(product.hjs_info.unit_amount));
		unitCountView.setText(String.valueOf(product.hjs_info.min_unit_count));
		String amountAndSum = getString(R.string.count_and_amount, product.hjs_info.min_unit_count,
				DecimalUtil.formatCents(product.hjs_info.min_unit_count * product.hjs_info.unit_amount));
		amountSumView.setText(StringFormatUtil.applyColorTags(amountAndSum, Util.getColorSafe(this, R.color.g_red)));
		amountMinusButton.setOnClickListener(this);
		amountPlusButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);

		// This first check runs before coupons and the protocol are bound; later listeners run it
		// again.
		updateBuyButton();

		Util.setServicePhone(this, servicePhoneView);
		showDisclaimer(disclaimerContainer, product);

		couponBonusView.bind(coupons, bonuses, buyButton, DecimalUtil.formatCents(getBuyAmount()), payModeSelector.getCurrentTabID(), false);
		couponBonusView.setOnCouponClickListener(this);
		// The default coupon is preselected only when at least one suitable coupon exists.
		if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0 && coupons.default_coupon != null) {
			selectedCoupon = coupons.default_coupon;
			couponBonusView.selectCoupon(selectedCoupon);
		}
		// Toggling the protocol re-runs the amount and bank checks in updateBuyButton.
		protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> updateBuyButton());
		bindProtocol(product.protocol_entity, protocolView);
		bankInfoView.setOnClickListener(this);
		if (getIntent() != null && getIntent().getStringExtra("name") != null) {
			String accountName = getIntent().getStringExtra("name");
			if (!TextUtils.isEmpty(accountName)) {
				// Names longer than five characters keep their first five characters plus "***",
				// so "abcdefg" becomes "abcde***"; shorter names are shown whole.
				String formatName = accountName.length() > 5 ? accountName.substring(0,5) + "***" : accountName;
				payModeSelector.setCardNumberHint(getString(R.string.card_hint_with_name, formatName));
			}
		}
		showExpectedInterest(DecimalUtil.formatCents(getBuyAmount()));
		//清算类产品在顶部展示年化、期限、剩余额度
		if(product.isHjsLiquidate() && product.product_list_items != null){
			rlIntro.setVisibility(View.VISIBLE);
			KeyValue[] items = product.product_list_items;
			// Items are matched by id, ignoring case. Unknown ids are skipped, and a repeated id
			// overwrites the row, so the last one wins.
			for(KeyValue item:items){
				if("annual_rate".equalsIgnoreCase(item.id)){
					textViewKey0.setText(item.key);
					textViewValue0.setText(item.value);
					textViewExtra0.setText(item.extra);
				}
				if("duration".equalsIgnoreCase(item.id)){
					textViewKey1.setText(item.key);
					textViewValue1.setText(item.value);
					textViewExtra1.setText(item.extra);
				}
				if("remain_amount".equalsIgnoreCase(item.id)){
					textViewKey2.setText(item.key);
					textViewValue2.setText(item.value);
					textViewExtra2.setText(item.extra);
				}

			}
		}else{
			rlIntro.setVisibility(View.GONE);
		}
	}

	private void enableBuyButtonIfProtocolChecked() {
		ContextUtil.setButtonEnabled(this, buyButton, protocolView.isChecked());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Both callbacks only submit the order. One goes to the limit check and the other to
			// the coupon confirmation, so whichever prompt the user confirms still leads to the
			// order.
			case R.id.btn_buy:
				Callable<Void> cancelCallback = new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						submitOrder();
						return null;
					}
				};
				Callable<Void> happyCallback = new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						submitOrder();
						return null;
					}
				};
				KeyValue virtualAccount = KeyValueUtil.findById(product.pay_account, "virtual_account");
				// A missing virtual_account entry gives 0. The lock id is passed only while the
				// virtual_account tab is selected; any other tab passes -1.
				long pocketLockId = virtualAccount != null ? StringUtil.parseLongOrZero(virtualAccount.extra) : 0;
				// This is the amount to pay after discounts. For example, a 20000 buy amount with
				// a 500 discount gives 19500.
				long amount = getBuyAmount() - calcDiscountAmount(selectedCoupon, DecimalUtil.formatCents(getBuyAmount()), couponBonusView.getBonus());

				if (checkPayAmountWithLimit(DecimalUtil.formatCents(getBuyAmount()), amount, selectedBank, payModeSelector.getCurrentTabID().equalsIgnoreCase("virtual_account") ? pocketLockId : -1, cancelCallback)) {
					// When the coupon view takes over with its own confirmation, the method
					// returns here and the tracking event below is skipped.
					if (couponBonusView.confirmCouponBeforePay(happyCallback)) {
						return;
					}
					submitOrder();
				}

				Map<String,String> params = TrackingUtil.productParams(product);
				params.put("page",getToolbarTitleText().toString());
				params.put("process", "首购");
				TrackingUtil.trackEventWithCategory(FirstBuyHJSActivity.this,"firstbuy_next","立即购买",params);
				break;
			case R.id.ll_bank_info:
				Intent it = createIntentFor(SupportBankListActivity.class);
				startActivityForResult(it, 3001);
				TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
				break;
			case R.id.bt_get_sms_code:
				// Resends the SMS code using the payBankCard kept by the base class, with spaces
				// stripped from the card number, and restarts the countdown if the dialog exists.
				payWithBankCard(payModeSelector.getCardNumber().toString().replaceAll(" ", ""), payBankCard.bank_id,
						payModeSelector.getCurrentTabID(), payBankCard.user_bank_account_id, "", DecimalUtil.formatCents(getBuyAmount()));
				if (smsCodeDialog != null) {
					smsCodeDialog.startCountDown();
				}
				TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
				break;
			case R.id.hjs_buy_amount_minus:
				int num = 0;
				try {
					// Unreadable text leaves num at 0. Decrementing then gives -1, which is below
					// the minimum, so the only effect is disabling the minus button.
					num = Integer.valueOf(unitCountView.getText().toString().trim());
				} catch (NumberFormatException e) {
				}
				num--;
				updateUnitCount(num);
				break;
			case R.id.hjs_buy_amount_plus:
				int num1 = 0;
				try {
					// Same parsing as the minus case. An incremented value above max_unit_count
					// only disables the plus button.
					num1 = Integer.valueOf(unitCountView.getText().toString().trim());
				} catch (NumberFormatException e) {
				}
				num1++;
				updateUnitCount(num1);
				break;
			default:
				super.onClick(v);
		}
	}

	private void submitOrder() {
		// A bank id of 0 is sent when no bank_id has been stored. This parse sits outside the try
		// block below.
		long bankId = 0L;
		if (trackingParams.containsKey("bank_id")) {
			bankId = Long.parseLong(trackingParams.get("bank_id"));
		}
        // 预留手机号，未记录时取输入框中的值
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "" ;
        if(TextUtils.isEmpty(phone)){
            phone = payModeSelector.getReservePhone();
        }
		// Province and city are empty unless request code 3005 stored them. A card-number change
		// also removes them.
		String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
		String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
		// Spaces are stripped so the grouped display form is not sent as the card number.
		String bankCard = payModeSelector.getCardNumber().toString().replaceAll(" ", "");
		// A NumberFormatException raised here is printed, and no pay request is sent.
		try {
			Map<String,String> extraInfo = new HashMap<>();
			extraInfo.put("bank_id",String.valueOf(bankId));
			extraInfo.put("reserve_phone",phone);
			extraInfo.put("province",province);
			extraInfo.put("city",city);
			extraInfo.put("order_deduct_id",String.valueOf(getBonusId()));
			// Sends the same count text that getBuyAmount multiplies, so unit_count and the amount
			// stay consistent.
			extraInfo.put("unit_count",unitCountView.getText().toString().trim());
			extraInfo.put("pay_account",payModeSelector.getCurrentTabID());
			sendPayRequest(DecimalUtil.formatCents(getBuyAmount()), bankCard, "", product.name, true, extraInfo);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns count × unit_amount, using a long parse, or 0 when the text is not a number. For
	 * example, "3" with unit_amount 10000 gives 30000. A result of 0 keeps the buy button
	 * disabled.
	 */
	private long getBuyAmount() {
		long amount = 0;
		try {
			amount = Long.parseLong(unitCountView.getText().toString().trim()) * product.hjs_info.unit_amount;
		} catch (NumberFormatException e) {
		}
		return amount;
	}

	private void updateUnitCount(int num) {
		// An out-of-range value disables the button that pushed it out and keeps the old count.
		// For example, with a minimum of 1 and a count of 1, pressing minus tries 0, disables
		// minus and leaves 1. The buttons are enabled again only by the next in-range change.
		if (num < product.hjs_info.min_unit_count) {
			amountMinusButton.setEnabled(false);
			amountMinusButton.setImageResource(R.drawable.icon_minus_unable);
            return;
		} else if (num > product.hjs_info.max_unit_count) {
			amountPlusButton.setEnabled(false);
			amountPlusButton.setImageResource(R.drawable.icon_plus_unable);
            return;
		}
		TrackingUtil.onEvent(this, "Button", "Click", "购买保险份额: " + num);
		amountMinusButton.setEnabled(true);
		amountPlusButton.setEnabled(true);
		amountMinusButton.setImageResource(R.drawable.icon_minus_enable);
		amountPlusButton.setImageResource(R.drawable.icon_plus_enable);
		unitCountView.setText(String.valueOf(num));
		// Re-parses the count that was just written, so the sum text and the stored count agree.
		String amountAndSum = getString(R.string.count_and_amount, Integer.valueOf(unitCountView.getText().toString()),
				DecimalUtil.formatCents(num * product.hjs_info.unit_amount));
		amountSumView.setText(
				StringFormatUtil.applyColorTags(amountAndSum, Util.getColorSafe(this, R.color.g_red)));
		// The amount goes through toWholeYuan here, and the same value is given to the coupon view
		// as its product code.
		showExpectedInterest(DecimalUtil.toWholeYuan(String.valueOf(getBuyAmount())));
		redrawInterestDisplay("");
		couponBonusView.setProductCode(DecimalUtil.toWholeYuan(String.valueOf(getBuyAmount())));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for every request code, so the data extras read
		// below are only used on RESULT_OK.
		if (resultCode != RESULT_OK) {
			return;
		}
		// 红包和优惠券
		if (requestCode == requestCodeCoupon && data.getExtras().containsKey("selected_coupon")) {
			Coupon selectCoupon = (Coupon) data.getExtras().get("selected_coupon");
			// The interest display is redrawn only when the coupon actually changed.
			boolean selectCouponChanged = BuyUtil.isCouponChanged(selectCoupon, selectedCoupon);
			selectedCoupon = selectCoupon;
			couponBonusView.selectCoupon(selectCoupon);
			if (selectCouponChanged) {
				redrawInterestDisplay(DecimalUtil.formatCents(getBuyAmount()));
				showExpectedInterest(DecimalUtil.formatCents(getBuyAmount()));
			}
		}
		// 带回银行卡与预留手机号后直接下单
		if (requestCode == 3004) {
			String bankCard;
			String phoneNumber;
			// Stores the returned bank, card and phone both in the selector and in trackingParams,
			// then orders right away without running updateBuyButton. Province and city keep
			// whatever values they already had.
			selectedBank = (Bank) data.getSerializableExtra("bank");
			phoneNumber = data.getStringExtra("phone");
			bankCard = data.getStringExtra("bank_card_number");
			payModeSelector.setCardNumber(bankCard);
			payModeSelector.setBank(selectedBank);
			trackingParams.put("bank_id", String.valueOf(selectedBank.bank_id));
			trackingParams.put("bank_card_number", bankCard);
			trackingParams.put("phone",phoneNumber);
			payModeSelector.setReservePhone(phoneNumber);
			submitOrder();
			return;
		}
		// 3005 also stores province and city for submitOrder.
		if (requestCode == 3005) { // 同上，另带回开户省市
			selectedBank = (Bank) data.getSerializableExtra("bank");
			String phone = data.getStringExtra("phone");
			String bankCard = data.getStringExtra("bank_card_number");
			String province = data.getStringExtra("province");
			String city = data.getStringExtra("city");
			payModeSelector.setCardNumber(bankCard);
			payModeSelector.setBank(selectedBank);
			trackingParams.put("bank_id", String.valueOf(selectedBank.bank_id));
			trackingParams.put("bank_card_number", bankCard);
			trackingParams.put("phone",phone);
			trackingParams.put("province",province);
			trackingParams.put("city",city);
			payModeSelector.setReservePhone(phone);
			submitOrder();
			return;
		}
		// 选中银行卡
		if (requestCode == 3001) {
			selectedBank = (Bank) data.getSerializableExtra("bank");
			// Falls back to bank id 0 when the extra is absent. That still counts as a stored
			// bank_id for updateBuyButton.
			long bankId = data.getLongExtra("bank_id", 0);
			onBankSelected(selectedBank, bankId);
			return;
		}
	}

	/**
	 * A bank with its own protocol replaces the product's protocol. Storing bank_id is what lets
	 * updateBuyButton see a bank on the card tab.
	 */
	private void onBankSelected(Bank selectedBank, long bankId) {
		ProtocolEntity protocol = product.protocol_entity;
		if (selectedBank != null && selectedBank.protocol_entity != null) {
			protocol = selectedBank.protocol_entity;
		}
		bindProtocol(protocol, protocolView);
		payModeSelector.setBank(selectedBank);
		trackingParams.put("bank_id", String.valueOf(bankId));
		updateBuyButton();
	}

	public void updateBuyButton() {
		// Requires a positive amount. On the bank_card tab it also requires a non-blank card
		// number and a stored bank_id. After that the protocol must be checked and the bank
		// supported. For example, with 2 units, a card typed but no bank found yet, the button
		// stays disabled.
		boolean enableButton = getBuyAmount() > 0;

		if (payModeSelector.getCurrentTabID().equalsIgnoreCase("bank_card")) {
			boolean existCardNumber = !TextUtils.isEmpty(payModeSelector.getCardNumber().toString().trim());
			boolean existSelectBank = trackingParams.containsKey("bank_id");
			enableButton = enableButton && existCardNumber && existSelectBank;
		}
		// The non-short-circuit & means isBankSupported is called even when an earlier condition
		// is already false.
		enableButton = protocolView.isChecked() & enableButton & payModeSelector.isBankSupported();
		setButtonEnabled(enableButton, buyButton);
	}


	/**
	 * Writes interest_tip and the interest text calculated for amountCents into the
	 * expected-interest template, with color tags applied in red.
	 */
	private void showExpectedInterest(String amountCents) {
		if (!TextUtils.isEmpty(amountCents)) {
			expectedInterestView.setText(StringFormatUtil.applyColorTags(getString(R.string.expected_interest, product.interest_tip,
					calcInterestText(amountCents, null)), Util.getColorSafe(this, R.color.g_red)));
		} else {
			expectedInterestView.setText(StringFormatUtil.applyColorTags(getString(R.string.expected_interest, product.interest_tip,
					calcInterestText(amountCents, null)), Util.getColorSafe(this, R.color.g_red)));
		}
	}
}
