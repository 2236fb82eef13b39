/*
 * Runs a first-time fund purchase, in which the user enters an amount, picks or types a bank card,
 * accepts the protocol and then buys. Pressing buy binds the card through BankCardHttper, then
 * opens a fund account, which requests an SMS code. It then shows an SMS confirmation dialog and
 * finally sends the payment through requestPayWithCard or submitFundOrder. The steps share state
 * in payBankCard, branchBankInfo, useDefaultBranch, smsCode and trackingParams, which also stores
 * the bank id, phone, province, city and card number that the later requests read back. Results
 * from picker screens arrive in onActivityResult, and RefreshBankCardEvent re-selects a card.
 */
package com.dranevex.zhiwang.activity.buy.fund;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.buy.BankcardValidError;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BranchBankInfo;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.event.RefreshBankCardEvent;
import com.dranevex.zhiwang.http.BankCardHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.ui.BankCardView;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.DecimalTextWatcher;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.RiskTestNavigationView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.FundFeeView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首次购买基金页面
 */
@Layout(R.layout.activity_first_buy_fund)
public class FirstBuyFundActivity extends BuyBaseActivity {

	@InjectView(R.id.tv_warning) TextView tvWarning;
	@InjectView(R.id.view_risk_test_nav) RiskTestNavigationView riskTestNav;
	@InjectView(R.id.cet_amount) ClearableEditText amountEdit;
	@InjectView(R.id.protocol_view) ProtocolView protocolView;
	@InjectView(R.id.view_bank_card) BankCardView bankCardView;
	/**
	 * The Column annotation attaches the label 立即购买 to the buy button.
	 */
	@Column(name = "立即购买")
	@InjectView(R.id.bt_buy) Button buyButton;
	@InjectView(R.id.ff_fee_hint) FundFeeView feeView;
	@InjectView(R.id.ll_step_container) LinearLayout stepContainer;
	@InjectView(R.id.bc_coupon_bonus) private BonusAndCouponView couponView;
	/**
	 * Built in onCreate with trackingParams; bindBankCard gives it the first chance to handle a
	 * failed bind response before generic alerts or messages.
	 */
	private BankcardValidError bankcardValidError;

	/**
	 * Set from the card picker result, and copied onto the cards returned by binding and account
	 * opening; updateBuyButtonState requires it while the card has no open fund account.
	 */
	private BranchBankInfo branchBankInfo;
	@InjectView(R.id.linear_disclaimer_container) LinearLayout disclaimerContainer;
	/**
	 * Index into the user's success_pay_bank_cards chosen by loadDefaultBankCard, or -1 when no
	 * card is available; it is left unchanged when an asset-bound card is selected.
	 */
	int cardIndex = 0;
	
	/**
	 * Empty means the card still has to be bound before paying; once the fund account SMS dialog
	 * fills it, the buy button skips binding. Any change to amount, card, phone or coupon clears
	 * it.
	 */
	private String smsCode = "";
	
	// 是否使用默认的开户支行
	private boolean useDefaultBranch = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so onEvent only receives events while the
		// activity exists.
		EventBus.getDefault().register(this);
		bankcardValidError = new BankcardValidError(FirstBuyFundActivity.this, trackingParams);
		setupToolbarWithIcon(R.drawable.icon_action_close);
		bindBonusListener(couponView);
		// initViews wires the fee view, listeners and coupon view before loadDefaultBankCard runs,
		// so the selectPayCard calls made there reach views that are already bound.
		initViews();
		loadDefaultBankCard();
	} 

	@Override
	public String getPageTitle() {
		// Appends a fixed suffix to the product name, so a product named A gives the title
		// A-基金首次购买.
		return StringUtil.concatNonEmpty(product.name, "-基金首次购买");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every return to the foreground, such as after a picker screen, so interest
		// and card input reflect the current amount and toolbar title.
		refreshInterestDisplay(amountEdit.getText().toString().trim(), false);
		bankCardView.setupCardInput(this, amountEdit, getToolbarTitleText().toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow records a click and a purchase cancel, then asks for confirmation instead
		// of closing; returning true consumes the event.
		if(item.getItemId()==android.R.id.home){
			TrackingUtil.trackClick(this,"返回");
			showCancelDialog();
			ContextUtil.trackPurchaseCancel(FirstBuyFundActivity.this, getToolbarTitleText().toString());
			return true;
		}else
			return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of zero means holding the key down triggers the dialog once, not once per
		// repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 与左上角 home icon 事件相同
			ContextUtil.trackPurchaseCancel(FirstBuyFundActivity.this,
					getToolbarTitleText().toString());
			showCancelDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showCancelDialog() {
		// Dialog texts come from shared preferences; each falls back to a string resource when it
		// is absent or empty.
		String tip = SharedPrefsUtil.getString("cancel_action_tip");
		String cancel = SharedPrefsUtil.getString("cancel_action_cancel");
		String confirm = SharedPrefsUtil.getString("cancel_action_confirm");

		if (TextUtils.isEmpty(tip)) {
			tip = getString(R.string.pursuit_wealth_hint);
		}
		if (TextUtils.isEmpty(cancel)) {
			cancel = getString(R.string.give_up);
		}
		if (TextUtils.isEmpty(confirm)) {
			confirm = getString(R.string.pursuit_wealth);
		}

		// Final copies are needed because the button lambdas capture these values.
		final String finalCancel = cancel;
		final String finalConfirm = confirm;
		showManagedDialog(DialogUtil
				.createAlertBuilder(this)
				.setMessage(tip)
				.setNegativeButton(cancel, (dialog, which) -> {
					Map<String, String> m = getPageParams();
					m.put("status", finalCancel);
					m.put("process", "首次购买");
					TrackingUtil.trackEventWithCategory(this,
							"recheck", "", m);
					// Only the negative button closes the page; the positive button just records
					// the choice and leaves the user on the purchase.
					supportFinishAfterTransition();
				})
				.setPositiveButton(confirm, (dialog, which) -> {
					Map<String, String> m = getPageParams();
					m.put("process", "首次购买");
					m.put("status", finalConfirm);
					TrackingUtil.trackEventWithCategory(this,
							"recheck", "", m);
				})
				.create()
		);
	}
	

	private void initViews() {
		showGuaranteeTip(disclaimerContainer, product.disclaimer);
		// Marks the risk navigation at step 2.
		riskTestNav.setCurrentProgress(false, 2);
		buyButton.setOnClickListener(this);
		if (!TextUtils.isEmpty(product.buy_warn)) {
			tvWarning.setVisibility(View.VISIBLE);
			tvWarning.setText(product.buy_warn);
		} else {
			tvWarning.setVisibility(View.GONE);
		}
		// The hint shows the product's input_amount value only when the product supplies one.
		if(product.input_amount!=null)
			amountEdit.setHint(product.input_amount.value);
		protocolView
				.setOnCheckedChangeListener((view, checked) -> updateBuyButtonState());
		bindProtocol(product.protocol_entity, protocolView);
		amountEdit.addTextChangedListener(new DecimalTextWatcher());
		// Every amount edit flows through InputAmountWatcher, which recalculates fees, interest
		// and button state.
		amountEdit.addTextChangedListener(new InputAmountWatcher());
		// Whenever the fee view reports new procedure steps, the step list below it is rebuilt.
		feeView.setOnProcedureChangedListener(values -> showFundHints(values));
		feeView.bindProduct(product, payBankCard);
		feeView.refreshFees(getTrimmedText(amountEdit));
		
		User user = QxfApplication.getCurrentUser();
		if (user != null) {
			bankCardView.setBankCardPhone(user.mobile_phone);
		}
		// Card number or phone edits clear smsCode, because a code sent for the old values no
		// longer applies, and record the new values in trackingParams for bindSavedBankCard and
		// submitFundOrder.
		bankCardView.setBankCardListener(new BankCardView.BankCardListener() {
			@Override
			public void onCardNumChanged() {
				updateBuyButtonState();
				smsCode = "";
				trackingParams.put("bank_card_number", bankCardView.getBankCardNum());
			}

			@Override
			public void onPhoneChanged() {
				updateBuyButtonState();
				smsCode = "";
				trackingParams.put("phone", bankCardView.getBankCardPhone());
			}
		});
		couponView.bind(coupons, bonuses, null, "0", "", false);
		couponView.setOnCouponClickListener(this);
		
		// A default coupon is preselected only when there is at least one suitable coupon and the
		// server marked a default.
		if (coupons != null && coupons.suitable_coupons != null
				&& coupons.suitable_coupons.length > 0) {
			if (coupons.default_coupon != null) {
				selectedCoupon = coupons.default_coupon;
				couponView.selectCoupon(selectedCoupon);
			}
		}
	}

	/**
	 * 根据返回的数据，动态构建购买步骤说明
	 */
	private void showFundHints(KeyValue[] values) {
		// Clearing first means a null array leaves the step area empty rather than showing stale
		// rows.
		stepContainer.removeAllViews();
		if (null == values) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < values.length; i++) {
			View view = inflater.inflate(R.layout.layout_fund_hint_items, stepContainer, false);
			TextView tvDesc = (TextView) view.findViewById(R.id.tv_status_desc);
			// Color tags in each key are rendered in red.
			tvDesc.setText(StringFormatUtil.applyColorTags(values[i].key,
					Util.getColorSafe(this, R.color.g_red)));
			TextView tvNum = (TextView) view.findViewById(R.id.tv_status_ic);
			tvNum.setText(String.valueOf(i + 1));
			// 如果遍历到最后一个，就去掉向下的箭头
			if (i == values.length - 1) {
				view.findViewById(R.id.iv_status_arrow).setVisibility(View.GONE);
			}

			stepContainer.addView(view);
		}
	}
	
	private void selectPayCard(BankCard bankCard) {
		BankCard oldCard = this.payBankCard;
		payBankCard = bankCard;
		// The code is cleared only when both cards exist and their bank ids differ; going from no
		// card to a card keeps it.
		if (oldCard != null && payBankCard != null && oldCard.bank_id != payBankCard.bank_id) {
			smsCode = "";
		}
		if (payBankCard != null) {
			// The bank id is stored in trackingParams because bindSavedBankCard and
			// submitFundOrder read it from there.
			trackingParams.put("bank_id", StringUtil.longToString(payBankCard.bank_id));
		}
		// A null card is allowed; it skips only the tracking entry and is still passed to the
		// views.
		bankCardView.setBankCard(payBankCard, useDefaultBranch);
		feeView.setBankCard(payBankCard);
		feeView.refreshFees(getTrimmedText(amountEdit));
		updateBuyButtonState();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Resending the SMS code repeats the card payment call with empty values and restarts the
		// dialog countdown if the dialog exists.
		case R.id.bt_get_sms_code:
			payWithBankCard("", 0, "", getTrimmedText(amountEdit));
			if(smsCodeDialog != null) {
				smsCodeDialog.startCountDown();
			}
			TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
			break;
		case R.id.bt_buy:
			TrackingUtil.onEvent(this, "Click", "开通账户并购买", TrackingUtil
					.productParams(product));
			// Given to checkPayAmount as its alternative action; it replaces the amount with the
			// bank's per-payment maximum divided by 100 (5000000 becomes 50000) and then continues
			// the purchase.
			Callable<Void> submitMaxAmountCallable = () -> {
				// 先填入最大金额，再获取短信验证码
				amountEdit.setText(String.valueOf(payBankCard.bank.max_amount_per_pay / 100));
				// Moves the cursor to the end of the text just written.
				amountEdit.setSelection(amountEdit.getText().toString().length());
				if (TextUtils.isEmpty(smsCode)) {
					bindSavedBankCard();
				} else {
					submitFundOrder();
				}
				return null;
			};
			// Given to the coupon view; it holds the same bind-or-submit choice as the direct path
			// below.
			Callable<Void> submitCallable = () -> {
				// 如果 smsCode 已经填入，不需要再次绑卡
				if (TextUtils.isEmpty(smsCode)) {
					bindSavedBankCard();
				} else {
					submitFundOrder();
				}
				return null;
			};

			// Nothing happens unless the amount check passes. When confirmCouponBeforePay returns
			// false, the choice is made immediately; otherwise the step is left to submitCallable.
			if (checkPayAmount(getTrimmedText(amountEdit),
					BuyUtil.parseAmount(getTrimmedText(amountEdit)),
					this.payBankCard.bank, submitMaxAmountCallable)) {
				if (!couponView.confirmCouponBeforePay(submitCallable)) {
					if (TextUtils.isEmpty(smsCode)) {
						bindSavedBankCard();
					} else {
						submitFundOrder();
					}
				}
			}
			break;
		default:
			super.onClick(v);
			break;
		}

	}
	
	// 获取之前保存的银行卡数据
	private void bindSavedBankCard() {
		// Rebuilds the bind request from trackingParams; missing entries become 0 for the bank id
		// and empty strings for phone, province and city.
		bindBankCard(
				trackingParams.containsKey("bank_id") ? StringUtil
						.parseLongOrZero(trackingParams.get("bank_id")) : 0,
				trackingParams.containsKey("phone") ? trackingParams
						.get("phone") : "",
				trackingParams.containsKey("province") ? trackingParams
						.get("province") : "",
				trackingParams.containsKey("city") ? trackingParams.get("city")
						: "");
	}
	
	private void bindBankCard(long bankId, String bankCardPhone, String province, String city) {
		final ProgressDialog progressDlg = DialogUtil.showProgressDialog(this);
		// The card number is read from the input view, not from trackingParams, and is also handed
		// to the validation error handler.
		final String cardNumber = bankCardView.getBankCardNum();
		// Without a product the request uses the product id "0".
		BankCardHttper.bindBankCard(product == null ? "0" : product.product_id
				+ "", cardNumber, bankId, bankCardPhone, province, city,
				new BaseQxfResponseListener(this, progressDlg) {
			@Override
			public void onSuccessResponse(JSONObject response) {
				super.onSuccessResponse(response);
				int returnCode = response.optInt("return_code", -1);
				// Codes 0 and 420 count as bound only when add_card parses into a card; otherwise
				// the response falls through to the error handling below.
				if (returnCode == 0 || returnCode == 420) {
					BankCard newCard = GsonUtil.getGson().fromJson(
							response.optString("add_card", ""), BankCard.class);
					if (newCard != null) {
						BankCard[] cards = GsonUtil.getGson().fromJson(
								response.optString("success_pay_bank_cards", ""),
								BankCard[].class);
						if (cards == null) {
							cards = new BankCard[0];
						}
						if (payBankCard != null) {
							// The chosen branch is copied onto the new card only when a pay card
							// was already selected.
							newCard.branch_bank = branchBankInfo;
						}
						// 把当前绑定的卡，放到数组第一位
						BankCard[] newCards = new BankCard[cards.length + 1];
						newCards[0] = newCard;
						System.arraycopy(cards, 0, newCards, 1, cards.length);
						selectPayCard(newCard);
						
						User user = QxfApplication.getCurrentUser();
						// Storing the list on the global user keeps the bound card available to
						// later screens.
						user.success_pay_bank_cards = newCards;
						QxfApplication.setCurrentUser(user);
						// Binding succeeded, so the flow moves on to opening the fund account.
						openFundAccount();
						return;
					}
				}
				if (bankcardValidError.handleValidError(response, cardNumber)) {
					return;
				}
				// Order of handling: validation errors, then a server alert, then the plain
				// message. Code 31415 shows the message as a short toast, and any other code shows
				// it in a dialog.
				String msg = response.optString("return_message");
				if (!response.isNull("alert")) {
					showAlertFromResponse(response, -1, null);
				} else if (!TextUtils.isEmpty(msg)) {
					if(31415 == returnCode){
						showToast(msg, Toast.LENGTH_SHORT);
					}else{
						showManagedDialog(DialogUtil
								.createAlertBuilder(FirstBuyFundActivity.this)
								.setMessage(msg)
								.setPositiveButton(R.string.bt_confirm, null)
								.create());
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored entirely.
		if (resultCode != RESULT_OK)
			return;
		// 返回成功时短信验证码置空
		if (requestCode == requestCodeCoupon) {
			// A new coupon changes the payment, so an earlier code is discarded.
			smsCode = "";
			if (data.getExtras() != null
					&& data.getExtras().containsKey(
							"selected_coupon")) {
				Coupon coupon = (Coupon) data.getExtras().get(
						"selected_coupon");
				selectedCoupon = coupon;
				couponView.selectCoupon(coupon);
			}
		} else if (requestCode == 3001) {
			smsCode = "";
			// 选择银行
			long bankId = data.getLongExtra("bank_id", 0);
			if (payBankCard == null) {
				payBankCard = new BankCard();
				payBankCard.bank_id = bankId;
			} else {
				if (payBankCard.bank_id != bankId) {
					smsCode = "";
				}
				payBankCard.bank_id = bankId;
			}
			// Bank, name and current branch are written onto the card before it is selected.
			payBankCard.bank = (Bank) data.getSerializableExtra("bank");
			payBankCard.bank_name = data.getStringExtra("bank_name");
			payBankCard.branch_bank = branchBankInfo;
			// Focuses the card number field 500 ms after the bank is chosen, separately from the
			// immediate selectPayCard call.
			handler.postDelayed(() -> {
                        bankCardView.focusCardNum();

            }, 500);
			// selectPayCard receives the same object here, so its bank-change test sees equal ids;
			// the resets above are what invalidate the code.
			selectPayCard(payBankCard);
		} else if (requestCode == 3006) {
			smsCode = "";
			// 选择卡
			payBankCard = (BankCard) data.getSerializableExtra("bank_card");
			// The picker reports whether the default branch is used, with a default of true, and
			// which branch was chosen.
			useDefaultBranch = data.getBooleanExtra("use_default_branch_bank",
					true);
			branchBankInfo = (BranchBankInfo) data
					.getSerializableExtra("branch_bank");
			selectPayCard(payBankCard);
		} else if (requestCode == 3004) {
			smsCode = "";
			// 添加银行卡，开通账户
			Bank payBank = (Bank) data.getSerializableExtra("bank");
			String bankCardPhone = data.getStringExtra("phone");
			String bankCardNumber = data.getStringExtra("bank_card_number");
			trackingParams.put("phone", bankCardPhone);
			trackingParams.put("bank_card_number", bankCardNumber);
			payBankCard.bank_name = payBank.bank_name;
			payBankCard.bank_id = payBank.bank_id;
			payBankCard.bank_card_mask_number = bankCardNumber;
			selectPayCard(payBankCard);
			
			if (!TextUtils.isEmpty(trackingParams.get("bank_card_number"))) {
				bankCardView.setBankCardNum(trackingParams.get("bank_card_number"));
			}
			if (!TextUtils.isEmpty(bankCardPhone)) {
				bankCardView.setBankCardPhone(bankCardPhone);
			}

			// A card that already has a fund account skips binding and goes straight to the order.
			if (payBankCard.has_open_fund_acco) {
				submitFundOrder();
			}
		} else if (requestCode == 3005) {
			smsCode = "";
			// 增加银行卡
			// 交易、开通账户
			Bank payBank = (Bank) data.getSerializableExtra("bank");
			String bankCardPhone = data.getStringExtra("phone");
			String bankCardNumber = data.getStringExtra("bank_card_number");
			String province = data.getStringExtra("province");
			String city = data.getStringExtra("city");
			trackingParams.put("phone", bankCardPhone);
			trackingParams.put("bank_card_number", bankCardNumber);
			payBankCard.bank_name = payBank.bank_name;
			payBankCard.bank_id = payBank.bank_id;
			payBankCard.bank_card_mask_number = bankCardNumber;
			// A branch object is created if absent so province and city can be written onto it.
			if (payBankCard.branch_bank == null) {
				payBankCard.branch_bank = new BranchBankInfo();
			}
			// An empty province or city leaves the earlier value untouched.
			if (!TextUtils.isEmpty(province)) {
				trackingParams.put("province", province);
				payBankCard.branch_bank.province = province;
			}
			if (!TextUtils.isEmpty(city)) {
				trackingParams.put("city", city);
				payBankCard.branch_bank.city = city;
			}
			selectPayCard(payBankCard);
			if (!TextUtils.isEmpty(bankCardNumber)) {
				bankCardView.setBankCardNum(bankCardNumber);
			}
			if (!TextUtils.isEmpty(bankCardPhone)) {
				bankCardView.setBankCardPhone(bankCardPhone);
			}
			if (payBankCard.has_open_fund_acco) {
				submitFundOrder();
			}
		} else if(requestCode == 7308){
			// Reached when the alert shown for a failed account opening returns OK, so the opening
			// is attempted again.
			openFundAccount();
		}
	}

	private void submitFundOrder() {
		// Order fields come from trackingParams with defaults of 0 and empty strings; the account
		// id comes from the current pay card.
		long bank_id = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
		String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
		String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
		String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
		String bankCardNumber = trackingParams.containsKey("bank_card_number") ? trackingParams
				.get("bank_card_number") : "";
		long user_bank_account_id = payBankCard.user_bank_account_id;
		// Sends the trimmed amount text together with the fee discount type chosen in the fee
		// view.
		requestPay(getTrimmedText(amountEdit), bankCardNumber, "",
				user_bank_account_id, bank_id, phone, province, city, 0, 0,
				product.name, false,feeView.getFeeDiscountType());
	}
	
	private void updateBuyButtonState() {
		// All three checks are evaluated; the amount must match the "string" rule, the protocol
		// must be ticked and the card input must be valid.
		boolean enabled = RuleUtil.matchRule("string", amountEdit
				.getText().toString().trim())
				& protocolView.isChecked()
				& bankCardView.isInputValid();
		if (!enabled) {
			setButtonEnabled(false, buyButton);
			return;
		}
		// Branch checks apply only when there is no card or the card has no open fund account.
		if (useDefaultBranch) {
			if (payBankCard == null || !payBankCard.has_open_fund_acco) {
				if (branchBankInfo == null
						|| TextUtils.isEmpty(amountEdit.getText().toString())) {
					setButtonEnabled(false, buyButton);
					return;
				}
			}
		} else {
			// Without the default branch a chosen branch name is also required; for example, a
			// branch with an empty branch_name keeps the button disabled.
			if (payBankCard == null || !payBankCard.has_open_fund_acco) {
				if (branchBankInfo == null
						|| TextUtils.isEmpty(branchBankInfo.branch_name)
						|| TextUtils.isEmpty(amountEdit.getText().toString())) {
					setButtonEnabled(false, buyButton);
					return;
				}
			}
		}

		setButtonEnabled(true, buyButton);
	}
	
	private class InputAmountWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Order per edit: button state, fees, recommended amount check, interest, coupon
			// product code, then clearing smsCode so a changed amount needs a fresh code.
			updateBuyButtonState();
			String amount = getTrimmedText(amountEdit);
			feeView.refreshFees(amount);
			checkRecommendAmount(feeView, amount);
			refreshInterestDisplay(amount, false);
			couponView.setProductCode(amount);
			smsCode = "";
		}

	}
	
	private void loadDefaultBankCard() {
		User user = QxfApplication.getCurrentUser();
    	// A missing card list is replaced by an empty one, so the loop and later array copies
    	// never see null.
    	if (user.success_pay_bank_cards == null) {
    		user.success_pay_bank_cards = new BankCard[0];
    	}
    	boolean hasBound = false;
    	int firstAvailableIndex = -1;
    	for (int i = 0; i < user.success_pay_bank_cards.length; i++) {
    		BankCard cur = user.success_pay_bank_cards[i];
    		// The first card bound to an asset is selected; hasBound stops later bound cards from
    		// overriding it.
    		if (cur.is_bound_to_asset && !hasBound) {
    			selectPayCard(cur);
    			hasBound = true;
    		}
    		if (firstAvailableIndex < 0 && cur.is_available) {
    			firstAvailableIndex = i;
    		}
    	}
        if(hasBound)
            return;
    	// With no bound card the first available one wins; for cards [unavailable, available,
    	// available] the index is 1. With none available, no card is selected.
    	if (firstAvailableIndex >= 0) {
    		cardIndex = firstAvailableIndex;
	        selectPayCard(user.success_pay_bank_cards[cardIndex]);
    	} else {
    		cardIndex = -1;
	        selectPayCard(null);
    	}
    }
	
	protected void openFundAccount() {
		// The amount is sent as a cents string built from the input text.
		String amount = DecimalUtil.toCentsString(getTrimmedText(amountEdit));
		final ProgressDialog progressDlg = DialogUtil.showProgressDialog(this);
		BaseQxfResponseListener listener = new BaseQxfResponseListener(this,
				progressDlg) {
			@Override
			public void onSuccessResponse(JSONObject response) {
				super.onSuccessResponse(response);
				int returnCode = response.optInt("return_code", -1);
				// On success the order id, pay amount, pay code and the returned account card are
				// kept for the confirmation dialog and later payment.
				if (returnCode == 0) {
					payAmount = response.optLong("pay_amount");
					orderId = response.optLong("order_id");
					payCode = response.optString("pay_code");
					BankCard payBankCard = GsonUtil.getGson().fromJson(
							response.optString("user_bank_account"),
							BankCard.class);
					// The local variable shadows the field, so the outer field is named explicitly
					// to test whether a card was selected before.
					if (FirstBuyFundActivity.this.payBankCard != null) {
						payBankCard.branch_bank = branchBankInfo;
					}
					updateBankCard(payBankCard);
					selectPayCard(payBankCard);
					String message = response.optString("return_message", "");
					showFundAccountConfirm(message);
					return;
				} else {
					// Passing 7308 makes the alert's result come back through onActivityResult,
					// which restarts openFundAccount.
					if (response.has("alert")) {
						showAlertFromResponse(response,
								7308, null);
					} else {
						handlePayResponse(response);
					}
				}
			}

			@Override
			public void onVolleyError(VolleyError error) {
				super.onVolleyError(error);
			}

		};
		CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
		// The phone stored in trackingParams and the fee discount type are added to the account
		// request.
		builder.phone(trackingParams.containsKey("phone") ? trackingParams.get("phone") : "").layerFareType(feeView.getFeeDiscountType());
		requestFundAccountSms(amount, builder, listener);
	}
	
	private void showFundAccountConfirm(String message) {
		// The title combines bank name, masked card number, product name and the formatted pay
		// amount returned by account opening.
		final String amount = DecimalUtil.toCentsString(getTrimmedText(amountEdit));
		final String payAmount = DecimalUtil.formatCents(this.payAmount);
		final String messageTitle = StringUtil.concatNonEmpty("开通基金账户，并使用",
				payBankCard.bank_name, payBankCard.formatMaskNumber(),
				" 购买", product.name, ",支付", payAmount, "元");
		CreateFundAccountBean.Builder builder = buildFundAccountBuilder();
		builder.amount(amount).layerFareType(feeView.getFeeDiscountType());
		if (product != null) {
			builder.productId(product.product_id);
		}
		showFundAccountSmsDialog(messageTitle, message, builder, new OnCreateFundAccountCallback() {

			@Override
			public void onSuccess(Bundle data) {
				// Storing the code makes later buy clicks skip binding and submit the order
				// directly.
				smsCode = data.getString("fund_sms_code");
				requestPayWithCard("", smsCode, getTrimmedText(amountEdit));//手机验证码
			}

			@Override
			public void onFailure(Bundle data) {
				String result;
	            try {
					result = data.getString("result");
					JSONObject resp = new JSONObject(result);
					handlePayResponse(resp);
	            } catch (JSONException e) {
		            e.printStackTrace();
	            }
			}
			
		});
	}
	
	private void handlePayResponse(JSONObject response) {
		int returnCode = response.optInt("return_code", -1);
        String returnMessage = response.optString("return_message", "");
        switch (returnCode) {
		// Codes 1601 and 1606 carry order details and an account card; the card replaces
		// payBankCard directly, without selectPayCard, and the order is submitted.
		case 1601: 
		case 1606:
			payAmount = response.optLong("pay_amount");
			orderId = response.optLong("order_id");
			payCode = response.optString("pay_code");
			BankCard returnBankCard = new Gson().fromJson(
					response.optString("user_bank_account"),
					BankCard.class);
			updateBankCard(returnBankCard);
			payBankCard = returnBankCard;
			submitFundOrder();
			break;
		// Code 1611 turns off the default branch, so updateBuyButtonState then needs a named
		// branch, and the branch picker opens after the message is confirmed.
		case 1611:
			useDefaultBranch = false;
			DialogUtil.buildMessageDialogRes(this, returnMessage,
					R.string.bt_confirm, (dia, which) -> {
						openChooseBranchBank(product.disclaimer);
					});
			break;
		default:
			// The masked number is passed only when it is longer than four characters; "6222"
			// becomes an empty string.
			String bankCardNumber = payBankCard.bank_card_mask_number
					.length() > 4 ? payBankCard.bank_card_mask_number : "";
			handleBankCardError(response, bankCardNumber);
			break;
		}
	}
	
	@Override 
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onEvent(RefreshBankCardEvent event) {
		// Events without a card are ignored; any other card is selected, with the same code reset
		// and view updates as a manual choice.
		if (null != event.bankCard) {
			selectPayCard(event.bankCard);
		}
	}
}
