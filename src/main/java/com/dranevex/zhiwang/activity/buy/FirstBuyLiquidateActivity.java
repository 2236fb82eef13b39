/*
 * Runs the purchase screen for a product's first buy. It fills the rate, duration and
 * remaining-amount rows and the amount field from the product, then lets the user choose a pay
 * mode, bank card and coupon before sending the order through the inherited sendPayRequest. Edits
 * to the amount, card number, protocol checkbox and pay-mode tab all lead to refreshBuyButton,
 * which enables or disables the buy button. The chosen bank is kept in selectedBank, and its id,
 * phone, province and city go into the inherited trackingParams map, which submitPurchase reads
 * back to build the request. Leaving the screen goes through a confirm dialog.
 */
package com.dranevex.zhiwang.activity.buy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.balance.BalanceAccountActivity;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.Coupons;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.PayModeSelectorView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements IUIChainReaction and registers itself in onCreate. Its onCouponsReloaded override
 * rebinds the coupon view with the amount currently typed.
 */
@Layout(R.layout.activity_first_buy_liquidate)
public class FirstBuyLiquidateActivity extends BuyBaseActivity implements BuyBaseActivity.IUIChainReaction {

	@InjectView(R.id.cet_amount)
	EditText amountInput;
	@InjectView(R.id.tv_warning)
	TextView warningText;
	@InjectView(R.id.tv_expected_interest)
	TextView expectedInterestText;
	@InjectView(R.id.protocol_view)
	ProtocolView protocolView;

	/**
	 * The three key/value/extra rows are filled only by fillProductItems, which matches product
	 * list items with the ids annual_rate, duration and remain_amount.
	 */
	@InjectView(R.id.tv_key_0)
	TextView rateKeyText;
	@InjectView(R.id.tv_value_0)
	TextView rateValueText;
	@InjectView(R.id.tv_extra_0)
	TextView rateExtraText;
	@InjectView(R.id.tv_key_1)
	TextView durationKeyText;
	@InjectView(R.id.tv_value_1)
	TextView durationValueText;
	@InjectView(R.id.tv_extra_1)
	TextView durationExtraText;
	@InjectView(R.id.tv_key_2)
	TextView remainKeyText;
	@InjectView(R.id.tv_value_2)
	TextView remainValueText;
	@InjectView(R.id.tv_extra_2)
	TextView remainExtraText;

	@InjectView(value = R.id.tv_amount_hint)
	private TextView amountHintText;
	@InjectView(value = R.id.bc_coupon_bonus)
	private BonusAndCouponView bonusCouponView;
	@InjectView(value = R.id.ll_container_first_buy_liquidate)
	private LinearLayout containerLayout;
	@InjectView(value = R.id.pmsv_tabs)
	private PayModeSelectorView payModeSelector;
	@InjectView(value = R.id.tv_service_phone)
	private TextView servicePhoneText;

	@Column(name = "立即出借")
	@InjectView(value = R.id.bt_buy)
	Button buyButton;
	@InjectView(R.id.tv_total_in)
	TextView totalInText;
	/**
	 * Set from the card-number lookup response or from the bank list result (request 3001), and
	 * null until one of them arrives. onClick reads it for the pay limit check and the fill-max
	 * action.
	 */
	private Bank selectedBank;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupToolbarWithIcon(R.drawable.icon_action_close);

		bindBonusListener(bonusCouponView);
		this.buyButton.setOnClickListener(this);

		// Computes the starting enabled state before any watcher exists. Later changes reach it
		// through the listeners attached in setupViews.
		refreshBuyButton();
		setupViews();
		addBottomTips(containerLayout);
		// Registers this activity as the chain-reaction hook kept by the base class.
		setUIChainReaction((IUIChainReaction) this);
		// 进入页面统计
		Map<String, String> pageParams = new HashMap<>();
		TrackingUtil.trackEvent(this, "firstbuy", pageParams);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		// Returning true consumes the toolbar back press, so the screen closes only through the
		// dialog's negative button.
		if (id == android.R.id.home) {
			TrackingUtil.onEvent(this, "Button", "Click", "返回");
			showCancelConfirmDialog();
			ContextUtil.trackPurchaseCancel(this, getToolbarTitleText().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts and auto-repeats are ignored, so holding the back key does
		// not stack confirm dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ContextUtil.trackPurchaseCancel(this, getToolbarTitleText().toString());
			showCancelConfirmDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The dialog texts come from shared preferences. The negative button records its label under
	 * "status" and finishes the activity; the positive button records its label and keeps the user
	 * on the screen.
	 */
	private void showCancelConfirmDialog() {
		String title = SharedPrefsUtil.getString("cancel_action_tip");
		final String cancelActionCancel = SharedPrefsUtil.getString("cancel_action_cancel");
		final String cancelActionConfirm = SharedPrefsUtil.getString("cancel_action_confirm");

		showManagedDialog(DialogUtil.createAlertBuilder(this)
						.setMessage(title)
						.setNegativeButton(cancelActionCancel, (dialog, which) -> {
							Map<String, String> pageParams = getPageParams();
							pageParams.put("status", cancelActionCancel);
							pageParams.put("process", "首次购买");
							TrackingUtil.trackEventWithCategory(FirstBuyLiquidateActivity.this, "recheck", "", pageParams);
							supportFinishAfterTransition();
						})
						.setPositiveButton(cancelActionConfirm, (dialog, which) -> {
							Map<String, String> pageParams = getPageParams();
							pageParams.put("process", "首次购买");
							pageParams.put("status", cancelActionConfirm);
							TrackingUtil.trackEventWithCategory(FirstBuyLiquidateActivity.this, "recheck", "", pageParams);
						})
						.create()
		);
	}

	/**
	 * 设置后台初始化视图的内容
	 */
	private void setupViews() {
		setTitle("支付" + this.product.name);
		// The input_amount value becomes the field hint and its key becomes the label, which falls
		// back to R.string.lend_amount when the key is empty.
		if (this.product.input_amount != null) {
			this.amountInput.setHint(this.product.input_amount.value);
			if (!TextUtils.isEmpty(this.product.input_amount.key)) {
				this.amountHintText.setText(this.product.input_amount.key);
			} else {
				this.amountHintText.setText(R.string.lend_amount);
			}
		}
		this.payModeSelector.setProduct(product);
		this.payModeSelector.setFirstBuyMode(true);
		// On every card-number edit this removes city, phone and province from trackingParams, so
		// values from an earlier bank-info result are not sent with a different card. bank_id is
		// kept.
		this.payModeSelector.addCardNumberWatcher(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (trackingParams != null) {
					trackingParams.remove("city");
					trackingParams.remove("phone");
					trackingParams.remove("province");
				}
				refreshBuyButton();
			}
		});

		// Looks up the bank for the typed card number, using product id 0 when there is no
		// product. When the response has a parsable "bank" object, that bank is stored and bound
		// through bindBank.
		this.payModeSelector.addCardNumberWatcher(BuyUtil.createBankCardWatcher(product == null ? 0 : product.product_id, new ResponseListener(this, null) {
			@Override
			protected void onSuccess(final JSONObject returnCode) {
				if (returnCode == null) {
					return;
				}
				Bank tempBank = GsonUtil.fromJson(returnCode.optString("bank"), Bank.class);
				if (tempBank != null) {
					FirstBuyLiquidateActivity.this.selectedBank = tempBank;
					FirstBuyLiquidateActivity.this.bindBank(tempBank, tempBank.bank_id);
				}
			}

			@Override
			protected boolean interceptError(final VolleyError error) {
				return false;
			}
		}));

		this.payModeSelector.setChooseBankListener(v -> {
			// Request code 3001 is handled in onActivityResult, which binds the bank returned by
			// the list screen.
			startActivityForResult(createIntentFor(SupportBankListActivity.class), 3001);
			TrackingUtil.onEvent(this, "Button", "Click", "选择银行卡");
		});

		this.payModeSelector.setTopUpOnClickListener(view -> startActivity(createIntentFor(BalanceAccountActivity.class)));

		// Switching tabs changes which checks apply, because only the bank_card tab needs a card
		// number and bank_id.
		this.payModeSelector.setOnTabChangedListener(tabId -> refreshBuyButton());

		if (!TextUtils.isEmpty(this.product.buy_warn)) {
			this.warningText.setVisibility(View.VISIBLE);
			this.warningText.setText(this.product.buy_warn);
		} else {
			this.warningText.setVisibility(View.GONE);
		}

		if (getIntent() != null && getIntent().getStringExtra("name") != null) {
			String name = getIntent().getStringExtra("name");
			if (!TextUtils.isEmpty(name)) {
				// Names longer than five characters are cut to five and followed by "***", so
				// "abcdefg" becomes "abcde***". Shorter names are shown whole.
				String userName = name.length() > 5 ? name.substring(0, 5) + "***" : name;
				this.payModeSelector.setCardNumberHint(getString(R.string.card_hint_with_name, userName));
			}
		}

		this.protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> refreshBuyButton());

		// 刷新协议数据
		bindProtocol(this.product.protocol_entity, protocolView);

		// Watchers run in the order they were added, so DecimalTextWatcher sees each edit before
		// InputAmountWatcher.
		this.amountInput.addTextChangedListener(new DecimalTextWatcher());
		this.amountInput.addTextChangedListener(new InputAmountWatcher());

		Map<String, String> pageDetailParams = new HashMap<>();
		pageDetailParams.put("page", getToolbarTitleText().toString());
		pageDetailParams.put("process", "首购");

		ContextUtil.trackTextInput(this, this.amountInput, "input", "金额", pageDetailParams);

		// Clicks on this view go to the tv_total_in case in onClick, which fills in the remaining
		// amount.
		this.totalInText.setOnClickListener(this);
		// 预估收益
		String amount = getTrimmedText(this.amountInput);
		refreshExpectedInterest(amount);

		// The coupon view is first bound with an amount of "0". onCouponsReloaded rebinds it
		// with the typed amount.
		this.bonusCouponView.bind(this.coupons, this.bonuses, this.buyButton, "0", payModeSelector.getCurrentTabID(), true);
		this.bonusCouponView.setOnCouponClickListener(this);

		// The default coupon is preselected only when at least one suitable coupon exists and a
		// default is set.
		if (this.coupons != null && this.coupons.suitable_coupons != null && this.coupons.suitable_coupons.length > 0 && this.coupons.default_coupon != null) {
			selectedCoupon = this.coupons.default_coupon;
			this.bonusCouponView.selectCoupon(selectedCoupon);
		}

		// This runs after InputAmountWatcher is attached, so the all-in setText inside
		// fillProductItems already passes through that watcher.
		fillProductItems();
		Util.setServicePhone(this, servicePhoneText);
	}

	/**
	 * 刷新立即购买按钮的状态
	 */
	private void refreshBuyButton() {
		// The amount must match the "string" rule. On the bank_card tab the card number must also
		// be non-empty and trackingParams must hold bank_id. The non-short-circuit & evaluates
		// both sides, and trackingParams must be non-null there.
		boolean buttonEnabled = RuleUtil.matchRule("string", this.amountInput.getText().toString().trim());
		if (payModeSelector.getCurrentTabID().equalsIgnoreCase("bank_card")) {
			buttonEnabled &=
					!TextUtils.isEmpty(payModeSelector.getCardNumber().toString().trim())
							& trackingParams.containsKey("bank_id");

		}
		buttonEnabled &= this.protocolView.isChecked();
		// Each check is folded in with &=, so any single false one leaves the button disabled.
		buttonEnabled &= payModeSelector.isBankSupported();
		setButtonEnabled(buttonEnabled, this.buyButton);
	}

	private void fillProductItems() {
		// Ids are compared case-insensitively and unmatched items are skipped. A later item with
		// the same id overwrites the earlier one. product_list_items must be non-null.
		for (KeyValue keyValue : this.product.product_list_items) {
			if ("annual_rate".equalsIgnoreCase(keyValue.id)) {
				this.rateKeyText.setText(keyValue.key);
				this.rateValueText.setText(keyValue.value);
				this.rateExtraText.setText(keyValue.extra);
			}
			if ("duration".equalsIgnoreCase(keyValue.id)) {
				this.durationKeyText.setText(keyValue.key);
				this.durationValueText.setText(keyValue.value);
				this.durationExtraText.setText(keyValue.extra);
			}
			if ("remain_amount".equalsIgnoreCase(keyValue.id)) {
				this.remainKeyText.setText(keyValue.key);
				this.remainValueText.setText(keyValue.value);
				this.remainExtraText.setText(keyValue.extra);
			}
		}
		// For an all-in product the amount is fixed to left_amount formatted from cents, the field
		// is disabled and the "all" shortcut is hidden.
		if (this.product.liquidate_info != null && this.product.liquidate_info.is_all_in) {
			this.amountInput.setText(DecimalUtil.formatCents(this.product.liquidate_info.left_amount));
			this.amountInput.setEnabled(false);
			totalInText.setVisibility(View.GONE);
		} else {
			this.amountInput.setEnabled(true);
			totalInText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCouponsReloaded() {
		this.bonusCouponView.bind(this.coupons, this.bonuses, this.buyButton, getTrimmedText(this.amountInput), payModeSelector.getCurrentTabID(), true);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			// Resends the SMS code by repeating the bank card payment, with the encrypted password
			// from the trade password dialog as the token. The countdown restarts only if the SMS
			// dialog exists.
			case R.id.bt_get_sms_code: { // 重发验证码
				String smsToken = this.tradePasswordDialog.getEncryptedPassword();
				payWithBankCard("", 0, payModeSelector.getCurrentTabID(), this.payBankCard.user_bank_account_id, smsToken, getTrimmedText(this.amountInput));
				if (this.smsCodeDialog != null) {
					this.smsCodeDialog.startCountDown();
				}

				TrackingUtil.onEvent(FirstBuyLiquidateActivity.this, "Button", "Click",
						"重发", "短信验证码", null);
				break;
			}
			case R.id.bt_buy: {
				Callable<Void> onFillMaxAction = () -> {
					// Integer division by 100 drops any remainder, so a max_amount_per_pay of
					// 500050 fills in "5000" before the purchase is submitted.
					amountInput.setText(String.valueOf(selectedBank.max_amount_per_pay / 100));
					amountInput.setSelection(amountInput.getText().toString().length());
					submitPurchase();
					return null;
				};

				Callable<Void> onBuyAction = () -> {
					submitPurchase();
					return null;
				};

				KeyValue virtualAccount = KeyValueUtil.findById(this.product.pay_account, "virtual_account");
				// The virtual account balance is read from the extra of the pay_account item with
				// id virtual_account, or 0 when that item is absent.
				long virtualAccountBalance = virtualAccount != null ? StringUtil.parseLongOrZero(virtualAccount.extra) : 0;

				// The balance is passed as the limit only on the virtual_account tab; other tabs
				// pass -1. The tracking below runs whether or not the check passes.
				if (checkPayAmountWithLimit(getTrimmedText(this.amountInput), getPayableAmount(this.amountInput, bonusCouponView),
						this.selectedBank,
						payModeSelector.getCurrentTabID().equalsIgnoreCase("virtual_account") ? virtualAccountBalance : -1,
						onFillMaxAction)) {

					// When the coupon view takes over with a confirmation that later runs
					// onBuyAction, the early return also skips the firstbuy_next tracking event.
					if (bonusCouponView.confirmCouponBeforePay(onBuyAction)) {
						return;
					}
					submitPurchase();
				}
				Map<String, String> params = TrackingUtil.productParams(this.product);
				params.put("page", getToolbarTitleText().toString());
				params.put("process", "首购");
				TrackingUtil.trackEventWithCategory(this, "firstbuy_next", "立即购买", params);
				break;
			}
			case R.id.tv_total_in:
				if (this.product.liquidate_info == null) {
					break;
				}
				String amount = DecimalUtil.formatCents(this.product.liquidate_info.left_amount);
				// Only a trailing ".00" is dropped, so "1200.00" becomes "1200" while "1200.50"
				// stays. InputAmountWatcher keeps such a decimal because it equals the formatted
				// left_amount.
				if (amount.contains(".")) {
					if (amount.endsWith(".00"))
						amount = amount.substring(0, amount.indexOf("."));
				}
				this.amountInput.setText(amount);
				this.amountInput.setSelection(amount.length());
				TrackingUtil.onEvent(this, "Button", "Click", "全部");
				break;
			default:
				super.onClick(v);
		}

	}

	public void reloadProduct() {
		// Shows a progress dialog while buyProduct runs. On return_code 0 it replaces bonuses,
		// coupons and product and refills the product rows, but it does not rebind the coupon
		// view.
		ProductHttper.buyProduct(this.product.product_id, new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {

			@Override
			public void onSuccessResponse(final JSONObject response) {
				super.onSuccessResponse(response);
				// A missing return_code reads as -1, which leads to the error branch below.
				int returnCode = response.optInt("return_code", -1);
				String returnMessage = response.optString("return_message");
				if (returnCode == 0) {
					final Product product = new Gson().fromJson(response.optString("product"), Product.class);
					FirstBuyLiquidateActivity.this.bonuses = new Gson().fromJson(response.optString("bonuses"), Bonus[].class);
					// Coupons is parsed from the whole response object, while default_coupon is
					// parsed separately from its own field.
					FirstBuyLiquidateActivity.this.coupons = new Gson().fromJson(response.toString(), Coupons.class);
					if (FirstBuyLiquidateActivity.this.coupons != null) {
						FirstBuyLiquidateActivity.this.coupons.default_coupon = new Gson().fromJson(response.optString("default_coupon"), Coupon.class);
					}
					if (product != null) {
						FirstBuyLiquidateActivity.this.product = product;
						fillProductItems();
					}
					return;
				}

				// Any other code shows its message, unless the message is empty or the code is 3.
				if (!TextUtils.isEmpty(returnMessage) && returnCode != 3) {
					AlertDialog alertDialog = DialogUtil.createAlertBuilder(FirstBuyLiquidateActivity.this)
							.setMessage(returnMessage)
							.setPositiveButton(R.string.bt_confirm, null)
							.create();
					showManagedDialog(alertDialog);
				}
			}
		});
	}

	@Override
	protected boolean handleBankCardError(final JSONObject response, final String returnMessage) {

		// The dialog shows the response's own return_message, not the returnMessage argument.
		int returnCode = response.optInt("return_code", -1);
		String message = response.optString("return_message", "");
		switch (returnCode) {
			// For codes 1902 and 1903 the password dialog is closed and the message shown.
			// Confirming it reloads the product data through reloadProduct. Returning true
			// marks the error as handled.
			case 1902:
			case 1903:
				if (this.tradePasswordDialog != null) {
					this.tradePasswordDialog.dismiss();
				}
				DialogUtil.buildMessageDialog(this, message, getString(R.string.bt_confirm), (dialog, which) -> reloadProduct());
				break;
			default:
				return super.handleBankCardError(response, returnMessage);
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, including coupon picks. From here on, data
		// and its extras must be non-null.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == requestCodeCoupon && data.getExtras().containsKey("selected_coupon")) {
			Coupon coupon = (Coupon) data.getExtras().get("selected_coupon");
			// The change is computed before selectedCoupon is overwritten. The interest display is
			// redrawn only when the coupon actually changed.
			boolean isCouponChanged = BuyUtil.isCouponChanged(coupon, selectedCoupon);
			selectedCoupon = coupon;
			bonusCouponView.selectCoupon(selectedCoupon);
			// 红利或红包选择改变后
			if (isCouponChanged) {
				redrawInterestDisplay(amountInput.getText().toString().trim());
				String amount = amountInput.getText().toString().trim();
				refreshExpectedInterest(amount);
			}
		}

		// The bank id comes from its own extra, defaulting to 0, rather than from the returned
		// Bank object.
		if (requestCode == 3001) {
			Bank bank = (Bank) data.getSerializableExtra("bank");
			selectedBank = bank;
			bindBank(selectedBank, data.getLongExtra("bank_id", 0));
		} else if (requestCode == 3004) {
			Bank bank = (Bank) data.getSerializableExtra("bank");
			String mobile = data.getStringExtra("phone");
			String cardNo = data.getStringExtra("bank_card_number");
			// setCardNumber runs before the puts below. If it fires the card-number watcher that
			// removes phone, province and city, the values put afterwards remain, and the purchase
			// is submitted right away.
			payModeSelector.setCardNumber(cardNo);
			payModeSelector.setBank(bank);
			trackingParams.put("bank_id", String.valueOf(bank.bank_id));
			trackingParams.put("phone", mobile);
			trackingParams.put("bank_card_number", cardNo);
			submitPurchase();
		} else if (requestCode == 3005) {
			Bank bank = (Bank) data.getSerializableExtra("bank");
			String mobile = data.getStringExtra("phone");
			String cardNo = data.getStringExtra("bank_card_number");
			String province = data.getStringExtra("province");
			String city = data.getStringExtra("city");
			payModeSelector.setCardNumber(cardNo);
			payModeSelector.setBank(bank);
			trackingParams.put("bank_id", String.valueOf(bank.bank_id));
			trackingParams.put("phone", mobile);
			trackingParams.put("bank_card_number", cardNo);
			trackingParams.put("province", province);
			trackingParams.put("city", city);
			submitPurchase();
		}
	}

	/**
	 * Uses the bank's protocol when it has one and the product's otherwise. The bank id goes into
	 * trackingParams for refreshBuyButton and submitPurchase.
	 */
	private void bindBank(Bank bank, long bankId) {
		// 更新协议
		final ProtocolEntity protocolEntity = this.product.protocol_entity;
		bindProtocol((bank != null && bank.protocol_entity != null) ? bank.protocol_entity : protocolEntity, protocolView);
		payModeSelector.setBank(bank);
		trackingParams.put("bank_id", String.valueOf(bankId));
		// 显示卡号输入
		handler.postDelayed(() -> payModeSelector.showCardNumberInput(), 500);
		// 刷新购买按钮
		refreshBuyButton();
	}

	private void refreshExpectedInterest(String amountStr) {
		// Passes null as the third argument of the inherited bindPaybackInfo.
		bindPaybackInfo(this.expectedInterestText, amountStr, null);
	}

	/**
	 * Keeps the amount whole-numbered unless it is exactly the remaining liquidate amount, then
	 * refreshes the expected interest and the coupon view.
	 */
	class InputAmountWatcher implements TextWatcher {

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			// The button is refreshed before the decimal check, so even the value that is about to
			// be truncated is evaluated once.
			refreshBuyButton();
			// 金额字符串
			String realAmount = s.toString().trim();
			realAmount = StringUtil.ensureLeadingZero(realAmount);
			if (realAmount.contains(".")) {
				// A decimal is allowed only when it equals the formatted left_amount. Otherwise
				// "100.5" is cut to "100", and that setText re-enters this watcher with the whole
				// number.
				String leftAmountStr = product.liquidate_info != null ? DecimalUtil.formatCents(product.liquidate_info.left_amount) : null;
				if (!realAmount.equalsIgnoreCase(leftAmountStr)) {
					amountInput.setText(realAmount.substring(0, realAmount.indexOf(".")));
					amountInput.setSelection(realAmount.substring(0, realAmount.indexOf(".")).length());
					// Returning here leaves the interest and coupon refresh to the re-entered
					// call, which carries the truncated value.
					return;
				}
			}
			// 预估收益
			refreshExpectedInterest(realAmount);
			// 刷新优惠券列表
			bonusCouponView.setProductCode(realAmount);
		}
	}

	private void submitPurchase() {
		// bank_id is parsed back to a long and defaults to 0. Phone, province and city default to
		// empty strings when absent.
		long bankId = this.trackingParams.containsKey("bank_id") ? Long.parseLong(this.trackingParams.get("bank_id")) : 0;
		String reservePhone = this.trackingParams.containsKey("phone") ? this.trackingParams.get("phone") : "";
		String province = this.trackingParams.containsKey("province") ? this.trackingParams.get("province") : "";
		String city = this.trackingParams.containsKey("city") ? this.trackingParams.get("city") : "";
		// Spaces in the card number are stripped before it is sent.
		String bankNumber = this.payModeSelector.getCardNumber().toString().replaceAll(" ", "");
		Map<String, String> buyParams = new HashMap<>();
		buyParams.put("bank_id", String.valueOf(bankId));
		buyParams.put("reserve_phone", reservePhone);
		buyParams.put("province", province);
		buyParams.put("city", city);
		// order_deduct_id carries the inherited getBonusId, and pay_account carries the current
		// tab id.
		buyParams.put("order_deduct_id", String.valueOf(getBonusId()));
		buyParams.put("pay_account", payModeSelector.getCurrentTabID());
		sendPayRequest(getTrimmedText(this.amountInput), bankNumber, "", this.product.name, true,
				buyParams);
	}

}
