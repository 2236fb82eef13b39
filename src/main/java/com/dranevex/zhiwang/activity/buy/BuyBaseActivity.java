/*
 * Drives the shared checkout flow for the purchase screens: it checks an entered amount against
 * product, balance and bank limits, applies the chosen coupon and bonus, and builds the order
 * request. requestPay or sendPayRequest posts to paySmsUrl. A code 0 reply stores orderId, payCode
 * and payAmount, then either opens a trusteeship web page or shows the SMS dialog. Confirming that
 * dialog calls requestPurchaseWithSms, whose reply reaches openResultPage, which starts a result
 * screen and finishes this one. Failed replies go through showUnsupportedBankDialog. For card
 * binding, dialogSelection remembers which picker was open so onActivityResult and
 * reloadCardsAfterBind can hand the new card to onBankCardPicked or onBankCardAdded. The same
 * fields are written by one reply and read by the next request, so steps must run in this order.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.balance.BalanceChargeActivity;
import com.dranevex.zhiwang.activity.bankcard.AddBankCardActivity;
import com.dranevex.zhiwang.activity.bankcard.SupportBankListActivity;
import com.dranevex.zhiwang.activity.product.ProductDisclaimerInflater;
import com.dranevex.zhiwang.activity.result.BuyPendingActivity;
import com.dranevex.zhiwang.activity.result.BuySuccessActivity;
import com.dranevex.zhiwang.activity.result.FundAutoInvestBuyResultActivity;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.activity.result.InsuranceBuyResultActivity;
import com.dranevex.zhiwang.activity.result.PortfolioPlanFailActivity;
import com.dranevex.zhiwang.activity.result.PortfolioPlanPendingActivity;
import com.dranevex.zhiwang.activity.result.PortfolioPlanResultActivity;
import com.dranevex.zhiwang.activity.result.SuiXBResultActivity;
import com.dranevex.zhiwang.activity.result.ZanqianbaoBuyResultActivity;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.Coupons;
import com.dranevex.zhiwang.bean.CreateFundAccountBean;
import com.dranevex.zhiwang.bean.FangDaiBaoDetail;
import com.dranevex.zhiwang.bean.InterestStep;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.AnnualRateDetailDialog;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.PayProgressDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.dialog.SelectBankCardDialog;
import com.dranevex.zhiwang.dialog.SelectCouponDialog;
import com.dranevex.zhiwang.dialog.SelectPayModeDialog;
import com.dranevex.zhiwang.event.OnModifyAutoInvestEvent;
import com.dranevex.zhiwang.event.RefreshAlertEvent;
import com.dranevex.zhiwang.event.RefreshBankCardEvent;
import com.dranevex.zhiwang.event.RefreshProductEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.listener.BankCardListener;
import com.dranevex.zhiwang.ui.ClickableImageSpan;
import com.dranevex.zhiwang.ui.ClickableMovementMethod;
import com.dranevex.zhiwang.ui.PayModeView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.BonusListener;
import com.dranevex.zhiwang.ui.buy.FundFeeView;
import com.dranevex.zhiwang.ui.buy.PaybackInfoView;
import com.dranevex.zhiwang.ui.inflater.impl.CreditAdditionBottomTipsInflater;
import com.dranevex.zhiwang.util.BankUtil;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.MsgAlertHandle;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base that subclasses extend through hooks: onBankCardAdded, onBankCardPicked,
 * putsProductInResult and getExtraParams. It reads product, coupons, bonuses, tradePasswordDialog
 * and subTitleView from BaseActivity. As the View, bank-card and bonus listener, it routes those
 * callbacks into the shared fields declared below.
 */
public abstract class BuyBaseActivity extends BaseActivity implements
		View.OnClickListener, BankCardListener, BonusListener {
	/**
	 * The trusteeship URL, warning tip, close icon and customer-service entry are filled from a
	 * code 0 pay-SMS reply only when product.need_trusteeship is set. They are passed straight to
	 * the web page opened with request code 9101.
	 */
	protected String trusteeshipWarnTip;
	protected KeyValue trusteeshipCloseIcon;
	protected KeyValue customerService;
	/**
	 * Amount the server returned for the current order. It is shown through
	 * DecimalUtil.formatCents, so it is held in cents. The pay-SMS, auto-invest and fund-account
	 * replies overwrite it.
	 */
	protected long payAmount;
	/**
	 * Server code for the pending order. Every successful order or resend reply replaces it, and
	 * the confirm, fund-account and SMS-dialog steps send the latest value back.
	 */
	protected String payCode;
	protected String trusteeshipUrl;
	protected SelectPayModeDialog payModeDialog;
	protected InputSmsCodeDialog smsCodeDialog;
	protected SelectBankCardDialog bankCardDialog;
	protected SelectCouponDialog couponDialog;
	protected FangDaiBaoDetail fangDaiBaoDetail;
	/**
	 * Card used for the current payment. It is replaced from the pay-SMS reply when parseBankCard
	 * is true. The bank-card message text, showAutoInvestSmsDialog, payWithBankCard and the
	 * trade-password branch of handleBankCardError read it without a null check, so those paths
	 * need it set.
	 */
	protected BankCard payBankCard;
	protected Coupon selectedCoupon;
	protected Bonus selectedBonus;
	/**
	 * Built in onCreate with trackingParams, and used by handleBankCardError for the 412, 418 and
	 * 1854 replies.
	 */
	protected BankcardValidError bankcardValidError;
	/**
	 * Shared with bankcardValidError at construction. getTrackingMap builds its own separate local
	 * map under the same name.
	 */
	protected HashMap<String, String> trackingParams = new HashMap<>();
	/**
	 * Called after a confirmation reply is accepted (code 0, 510 or 511, or 0 and 510 for
	 * auto-invest). It runs before the result page opens.
	 */
	private OnPayDoCallback payDoCallback;
	/**
	 * Uses -1 for no picker, 0 for the pay-mode dialog and 1 for the bank-card dialog. The value
	 * selects request code 3020 or 3021 and whether onBankCardPicked or onBankCardAdded gets the
	 * new card.
	 */
	private int dialogSelection = -1;
	/**
	 * Stays -1 when no product exists. onCreate sets it to 0 when a product is present, and a code
	 * 0 confirmation raises it to 1. onDestroy reports a Buy success or failure event from it.
	 */
	private int buyResult = -1;
	/**
	 * Order id from the last successful order reply. confirmPayOrder, payWithBankCard and the SMS
	 * dialogs send it back.
	 */
	protected long orderId;
	/**
	 * Receives onCouponsReloaded after refreshCoupons replaces coupons and bonuses, so the
	 * subclass can redraw its coupon views.
	 */
	private IUIChainReaction uiReaction;
	/**
	 * Set once in onCreate. When true, onDestroy skips its Buy event.
	 */
	private boolean isFirstBuy;

	@Override
	public void onBonusChanged(Bonus bonus) {
		// This bonus is the source for getBonusId, which becomes order_deduct_id in the order
		// requests and is read by calcDiscountAmount callers.
		selectedBonus = bonus;
	}

	protected void setPayDoCallback(OnPayDoCallback payDoCallback) {
		this.payDoCallback = payDoCallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readFangDaiBaoDetail and preselectDefaultCoupon must run before redrawInterestDisplay.
		// For FangDaiBao products, refreshInterestDisplay reads fangDaiBaoDetail, and the
		// preselected coupon's add-interest step is looked up with amount "0".
		readFangDaiBaoDetail();
		preselectDefaultCoupon();
		// Created after super.onCreate so the activity context and trackingParams exist before any
		// card error can be handled.
		bankcardValidError = new BankcardValidError(this, trackingParams);
		redrawInterestDisplay("0");
		// Setting 0 here means that leaving without a code 0 confirmation is reported as a failed
		// Buy in onDestroy.
		if (product != null) {
			buyResult = 0;
		}
		// True only when a user is logged in and still needs real-name verification. The flag
		// decides both the firstbuy event below and whether onDestroy reports anything.
		isFirstBuy = QxfApplication.isLogin() && QxfApplication.getCurrentUser().need_realname_verify;
		// isBuyFlowActivity already returns false when product is null, so product.product_id is
		// safe to read in this branch.
		if (isBuyFlowActivity() && isFirstBuy) {
			Map<String, String> params = new HashMap<>();
			params.put("product", String.valueOf(product.product_id));
			params.put("origin", SharedPrefsUtil.getString("buy_origin"));
			TrackingUtil.trackEvent(this, "firstbuy", params);
		}
		// Runs last, so the cached user's cards and card alert are refreshed after the screen
		// state above is set up. requestAssetParams and assetParams come from BaseActivity.
		fetchAssetParams();
	}

	/**
	 * Fetches asset params and on code 0 replaces the cached user's cards
	 * and card alert. Other codes show return_message when it is present.
	 */
	private void fetchAssetParams() {
		requestAssetParams(assetParams,
				new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
					@Override
					protected void onSuccess(JSONObject response) {
						if (response.optInt("return_code") == 0) {
							User currentUser = QxfApplication.getCurrentUser();
							// Both the card list and ubaAlert are overwritten with whatever the
							// reply holds. A missing field parses to whatever GsonUtil returns for
							// it, which replaces the old value.
							currentUser.success_pay_bank_cards = GsonUtil.fromJson(response.optString("user_bank_accounts"), BankCard[].class);
							currentUser.ubaAlert = GsonUtil.fromJson(response.optString("alert"), MsgAlert.class);
						} else {
							String return_message = response.optString("return_message");
							if (!TextUtils.isEmpty(return_message)) {
								DialogUtil.buildMessageDialogRes(BuyBaseActivity.this, return_message ,R.string.get_it, null);
							}
						}
					}

					@Override
					protected boolean interceptError(VolleyError error) {
						// Returning false leaves network errors to ResponseListener's own handling
						// instead of consuming them here.
						return false;
					}
				});
	}

	/**
	 * Only reads fang_dai_bao_detail from the extras for FangDaiBao
	 * products. Without extras or a product, fangDaiBaoDetail stays null.
	 */
	private void readFangDaiBaoDetail() {
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras == null)
			return;
		if (product == null)
			return;
		// The extra is read only for FangDaiBao products. Other product types leave
		// fangDaiBaoDetail null, which is fine because only FangDaiBao branches read it.
		if (product.isFangDaiBao()) {
			if (intentExtras.containsKey("fang_dai_bao_detail")) {
				fangDaiBaoDetail = (FangDaiBaoDetail) intentExtras.get("fang_dai_bao_detail");
			}
		}
	}

	/**
	 * Shows the pay-mode picker with preselected index 0. Only the first call creates and shows
	 * it. Later calls do nothing because payModeDialog stays non-null, and nothing returns early
	 * when product is null.
	 */
	protected void showPayModeDialog(SelectPayModeDialog.OnPayModeSelectListener listener) {
		if (product == null)
			return;
		if (payModeDialog == null) {
			payModeDialog = new SelectPayModeDialog(this);
			payModeDialog.show(BuyUtil.getVirtualAccount(product), 0, listener);
		}
	}

 	/**
 	 * Creates the bank-card picker once and asks it to select index 0. Later calls do nothing
 	 * while bankCardDialog is non-null.
 	 */
 	protected void showBankCardDialog(SelectBankCardDialog.OnBankCardSelectListener listener) {
		if (bankCardDialog == null) {
			bankCardDialog = new SelectBankCardDialog(this);
			bankCardDialog.selectCard(0, listener);
		}
	}

	/**
	 * Builds the coupon picker on first use with the current selection and the coupons list.
	 * onClick reopens an existing picker through markSelected and show instead of calling this
	 * again.
	 */
	protected void showCouponDialog(SelectCouponDialog.OnCouponSelectListener listener) {
		if (couponDialog == null) {
			couponDialog = new SelectCouponDialog(this);
			couponDialog.show(selectedCoupon, coupons, listener);
		}
	}

	/**
	 * Returns true only when pay_account holds a "virtual_account" entry and a "mode" entry whose
	 * value is not "0" (case-insensitive). For example, mode "1" with an account gives true, while
	 * a missing mode or mode "0" gives false.
	 */
	protected boolean hasVirtualAccount() {
		if (product == null)
			return false;
		KeyValue account = KeyValueUtil.findById(product.pay_account, "virtual_account");
		KeyValue mode = KeyValueUtil.findById(product.pay_account, "mode");
		if (mode == null || "0".equalsIgnoreCase(mode.value)) {
			account = null;
		}
		return account != null;
	}

	/**
	 * Walks the cached successful-pay cards in order. When the product needs no trusteeship it
	 * returns the first card. Otherwise it returns the first card with has_open_trusteeship. With
	 * no user, no cards, or no match it returns null. Product must be non-null once a card exists,
	 * because it is read inside the loop.
	 */
	protected BankCard getPayableBankCard() {
		User user = QxfApplication.getCurrentUser();
		if (user == null || user.success_pay_bank_cards == null)
			return null;
		for (BankCard card : user.success_pay_bank_cards) {
			if (!product.need_trusteeship) {
				return card;
			} if (card.has_open_trusteeship) {
				return card;
			}
		}
		return null;
	}

	@Override
	public void onBankCardsLoaded() {
		// Records which picker was showing when the cards finished loading, so a later bind can
		// return the card to the same place.
		if (payModeDialog != null && payModeDialog.isShowing())
			dialogSelection = 0;
		else if (bankCardDialog != null && bankCardDialog.isShowing()) {
			dialogSelection = 1;
		}else
			dialogSelection = -1;
		// Page-start tracking takes the purchase_type extra when present, plus any subclass
		// extras. A key in getExtraParams overrides purchase_type because putAll runs second.
		HashMap<String, String> params = new HashMap<>();
		if (getIntent().hasExtra("purchase_type")) {
			params.put("purchase_type",getIntent().getStringExtra("purchase_type"));
		}
		Map<String, String> extra = getExtraParams();
		if (extra != null) {
			params.putAll(extra);
		}
		TrackingUtil.trackPageStartWithParams(this, getPageTitle(), params);
	}

	@Override
	public boolean filterBankCard(BankCard card) {
		// Every card passes when there is no product or the product needs no trusteeship.
		// Otherwise a card passes only if its id is -12665678L or it has opened trusteeship.
		if (product == null || !product.need_trusteeship) {
			return true;
		}
		if (card.user_bank_account_id == -12665678L) {
			return true;
		}
		if (card.has_open_trusteeship) {
			return true;
		}
		return false;
	}

	@Override
	public void onBankCardChanged(BankCard card) {
		// Only the cached ubaAlert is shown. When it is null, changing cards does nothing more,
		// and getCurrentUser must be non-null here.
		MsgAlert alert = QxfApplication.getCurrentUser().ubaAlert;
		if (alert == null)
			return;
		DialogUtil.buildConfirmDialog(this, alert.message, alert.more_action_tip, alert.close_tip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the bind page with request code 9102. onActivityResult then calls
				// reloadCardsAfterBind whatever the result code is.
				ContextUtil.openWebWithTitle(BuyBaseActivity.this, getString(R.string.bind_bank_card), alert.more_action_target, 9102);
				// Dismisses whichever picker is open and remembers it in dialogSelection, so the
				// card found after binding goes to the matching hook.
				if (payModeDialog != null && payModeDialog.isShowing()) {
					dialogSelection = 0;
					payModeDialog.dismiss();
				} else if (bankCardDialog != null && bankCardDialog.isShowing()) {
					dialogSelection = 1;
					bankCardDialog.dismiss();
				} else
					dialogSelection = -1;
			}
		},null);
	}

	@Override
	protected void onCgbBindResult(String error_message, String error_title, KeyValue main_menu, KeyValue close_tip) {
		// A non-empty error_message is opened as a web page with request code 9102, which leads to
		// the same card reload. Otherwise AddBankCardActivity starts with 3020 or 3021 according
		// to dialogSelection, and when dialogSelection is -1 nothing starts.
		if (!TextUtils.isEmpty(error_message)) {
			ContextUtil.openWebFull(this, getString(R.string.add_bank),error_message, error_title, 9102, main_menu, close_tip);
		} else {
			Intent intent = createIntentFor(AddBankCardActivity.class);
			if (dialogSelection == 0)
				startActivityForResult(intent, 3020);
			else if (dialogSelection == 1)
				startActivityForResult(intent, 3021);
		}
	}

	private void dispatchDialogCard(BankCard card) {
		// The card reaches a hook only if filterBankCard accepts it. dialogSelection is reset to
		// -1 in every case, so one bind result is dispatched at most once.
		if (filterBankCard(card)) {
			if (dialogSelection == 0)
				onBankCardPicked(card);
			else if (dialogSelection == 1)
				onBankCardAdded(card);
		}
		dialogSelection = -1;
	}


	/**
	 * Refetches the user's cards after the bind page (9102) and updates the
	 * cached user. It looks first for a card that was not in oldCards, then for a trusteeship
	 * card, and picks that one.
	 */
	private void reloadCardsAfterBind() {
		if (!QxfApplication.isLogin())
			return;
		// The card list is captured before the request so the reply can be compared with it to
		// find the newly bound card.
		final BankCard[] oldCards = QxfApplication.getCurrentUser().success_pay_bank_cards;
		HashMap<String, String> params = new HashMap<>();
		if (product != null)
			params.put("product_id", StringUtil.longToString(product.product_id));
		// getStringExtra gives null when purchase_type is absent, and the null value is put into
		// the request map as is.
		params.put("purchase_type", getIntent().getStringExtra("purchase_type"));
		Map<String, String> extra = getExtraParams();
		if (extra != null) {
			params.putAll(extra);
		}
		CommonHttper.requestWithParams(URLConfig.userBankCardsUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
			@Override
			protected void onSuccess(JSONObject response) {
				String message = response.optString("return_message");
				int code = response.optInt("return_code", -1);
				if (code != 0) {
					DialogUtil.buildMessageDialogRes(BuyBaseActivity.this, message, R.string.bt_confirm, null);
					return;
				}
				User currentUser = QxfApplication.getCurrentUser();
				currentUser.success_pay_bank_cards = GsonUtil.fromJson(response.optString("user_bank_accounts"), BankCard[].class);
				currentUser.ubaAlert = GsonUtil.fromJson(response.optString("alert"), MsgAlert.class);
				// A brand-new card is preferred. If none is found, the trusteeship lookup over
				// both lists is tried. Either card is then passed through dispatchDialogCard,
				// which still applies filterBankCard.
				BankCard bankCard = BankUtil.findUnusedCard(oldCards, currentUser.success_pay_bank_cards);
				if (bankCard == null) {
					bankCard = BankUtil.findTrusteeshipCard(oldCards, currentUser.success_pay_bank_cards);
				}
				if (bankCard != null)
					dispatchDialogCard(bankCard);
			}

			@Override
			protected boolean interceptError(VolleyError error) {
				return false;
			}
		});
	}
	protected void bindBonusListener(BonusAndCouponView view) {
		// A null view is ignored. Otherwise this activity becomes the bonus listener, so
		// onBonusChanged keeps selectedBonus in step with the view.
		if (view == null)
			return;
		view.setBonusListener(this);
	}
	protected int getBonusId() {
		// A result of 0 means no bonus. The request builders treat 0 as absent and leave
		// order_deduct_id out.
		return selectedBonus != null ? selectedBonus.bonus_id : 0;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every WebActivity launch that passes through this override gets flag_web_activity set to
		// 1. Other components are started unchanged.
		if (intent != null && intent.getComponent() != null) {
			String className = intent.getComponent().getClassName();
			if (TextUtils.equals(className, WebActivity.class.getName())) {
				intent.putExtra("flag_web_activity", 1);
			}
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 9102 is handled before the RESULT_OK check, so the cards are reloaded even when
		// the user backs out of the bind page.
		if (requestCode == 9102) {
			reloadCardsAfterBind();
			return;
		}
		if (resultCode != RESULT_OK)
			return;
		// For 3020 and 3021, data is read without a null check, so the add-card screen must return
		// an intent carrying a Serializable "bank_card" along with RESULT_OK.
		if (requestCode == 3020) {
			BankCard bankCard = (BankCard) data.getSerializableExtra("bank_card");
			onBankCardPicked(bankCard);
			dialogSelection = -1;
		} else if (requestCode == 3021) {
			BankCard bankCard = (BankCard)data.getSerializableExtra("bank_card");
			onBankCardAdded(bankCard);
			dialogSelection = -1;
		}
	}

	/**
	 * Preselects the server's default coupon, but only when suitable
	 * coupons exist.
	 */
	private void preselectDefaultCoupon() {
		if (!hasSuitableCoupons())
			return;
		// Leaves selectedCoupon unchanged when the server sent no default_coupon.
		if (coupons.default_coupon != null)
			selectedCoupon = coupons.default_coupon;
	}

	protected boolean hasSuitableCoupons() {
		// False when coupons is null, when suitable_coupons is null, or when it is empty.
		return coupons != null && coupons.suitable_coupons != null
				&& coupons.suitable_coupons.length > 0;
	}

	/**
	 * 初始化购买金额输入框
	 */
	protected void setupAmountField(EditText etAmount, TextView tvAllInAmount) {
		if (product == null)
			return;
		// An "all_in" intro item fixes the amount. Its key is read as cents through
		// parseLongOrZero, so a key that fails to parse becomes 0.
		KeyValue allIn = KeyValueUtil.findById(product.product_intro_items,
				"all_in");
		if (allIn != null) {
			etAmount.setVisibility(View.GONE);
			tvAllInAmount.setVisibility(View.VISIBLE);
			long amountValue = StringUtil.parseLongOrZero(allIn.key);
			String amount = DecimalUtil.formatCents(amountValue);
			// The fixed amount is written into the hidden field as well, so code that reads
			// etAmount still gets the all-in value. The visible text prefers product.input_amount
			// when present.
			etAmount.setText(amount);
			if (product.input_amount != null)
				tvAllInAmount.setText(product.input_amount.value);
			else
				tvAllInAmount.setText(amount);
		} else {
			etAmount.setVisibility(View.VISIBLE);
			tvAllInAmount.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar home button asks for confirmation instead of leaving at once, and returns
		// true so the default up action is skipped.
		case android.R.id.home:
			TrackingUtil.trackClick(this, "返回");
			confirmGiveUp();
			TrackingUtil.trackClick(this, "返回");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onNavigateBack() {
		confirmGiveUp();
		TrackingUtil.trackClick(this, "返回");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a held key opens the dialog, because repeats are passed on.
		// Returning true stops the default finish, so leaving happens only through the dialog's
		// positive button.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			confirmGiveUp();
			TrackingUtil.trackClick(this, "返回");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void showConfirmDialog(CharSequence message) {
		// The positive button closes the screen with supportFinishAfterTransition. The negative
		// button only records a tracking event.
		showManagedDialog(DialogUtil.createAlertBuilder(this)
				.setMessage(message)
				.setNegativeButton("取消", (dialog1, which) -> TrackingUtil.onEvent(this, "Click", "返回弹窗-否", TrackingUtil.productParams(product)))
				.setPositiveButton("确定", (dialog1, which) -> {
                    supportFinishAfterTransition();
                    TrackingUtil.onEvent(this, "Click", "返回弹窗-是", TrackingUtil.productParams(product));
                }).create());
	}

	protected void confirmGiveUp() {
		showConfirmDialog(getString(R.string.is_give_up_pay));
	}

	protected long calcDiscountAmount(Coupon coupon, String amount, Bonus bonus) {
		// The coupon's amount counts only when BuyUtil.isCouponApplicable accepts the entered
		// amount. The bonus counts only when the amount is numeric, using
		// Bonus.getActualUseAmount. For example, an applicable coupon of 500 and a bonus usage of
		// 200 give 700. A null coupon or bonus adds nothing.
		long discountAmount = 0;
		if (coupon != null) {
			boolean isApplicable = BuyUtil.isCouponApplicable(coupon, amount);
			if (isApplicable) {
				discountAmount += coupon.amount;
			}
		}
		if (bonus != null && BuyUtil.isNumeric(amount)) {
			discountAmount += bonus.getActualUseAmount(amount);
		}
		return discountAmount;
	}

	protected boolean checkPayAmount(String amount, long maxPayAmount, Bank payBank, Callable callback) {
		// Passing -1 as fundAvailable turns off the balance check, leaving the product limits and
		// the bank limit.
		return checkPayAmountWithLimit(amount, maxPayAmount, payBank, -1, callback);
	}

	protected boolean checkPayAmountWithLimit(String amount, long maxPayAmount, Bank payBank, long fundAvailable, Callable callback) {
		// needSubtractBalanceAmount false and totalAmount 0 mean the bank-limit check compares
		// maxPayAmount.
		return checkPayAmountDetailed(amount, maxPayAmount, payBank, fundAvailable, false, 0, callback);
	}

	protected boolean checkPayAmountDetailed(String amount, long maxPayAmount,
											 Bank payBank, long fundAvailable,
											 boolean needSubtractBalanceAmount, long totalAmount, Callable callback) {
		// The amount is parsed to cents. Text that fails to parse returns false without any
		// dialog, so callers see a silent rejection.
		long amountValue;
		try {
			amountValue = DecimalUtil.parseCents(amount);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

		// 优先检查产品限额
		if (product != null) {
			// Product limits are compared in cents. For example, with min_amount 100000 and input
			// "500", 50000 is below the minimum, and formatCentsAsYuanOrWan("100000") renders the
			// limit as "1000元".
			if (amountValue < product.min_amount) {
				String message = StringUtil.concatNonEmpty(new CharSequence[]{
						String.format("单笔%s金额不能低于", getMinMaxLimitName())
						, formatCentsAsYuanOrWan(StringUtil.longToString(product.min_amount))});
				showErrorDialog(message);
				TrackingUtil.onEvent(this, "Click", "出借金额低于限额-知道了", TrackingUtil.productParams(product));
				return false;
			} else if (amountValue > product.max_amount) {
				String message = StringUtil.concatNonEmpty(new CharSequence[]{
						String.format("单笔%s金额不能超过", getMinMaxLimitName())
						, formatCentsAsYuanOrWan(StringUtil.longToString(product.max_amount))});
				// Liquidate and HJS-liquidate products replace the formatted maximum with a fixed
				// message.
				if (product.isLiquidate() || product.isHjsLiquidate()) {
					message = "支付金额不能超过最高出借金额";
				}
				showErrorDialog(message);
				TrackingUtil.onEvent(this, "Click", "出借金额高于限额-知道了", TrackingUtil.productParams(product));
				return false;
			}
			// When a non-negative balance is given and the balance is not being split off, the
			// balance check alone decides, and the bank limit is never checked. For example,
			// fundAvailable 20000 with input "300" gives 30000 > 20000 and shows the
			// insufficient-balance dialog.
			if (!needSubtractBalanceAmount && fundAvailable >= 0) {
				if (amountValue > fundAvailable) {
					showErrorDialog("您的账户余额不足");
					return false;
				}
				return true;
			}
		}

		// 再检查银行限额
		if (payBank != null && payBank.max_amount_per_pay > 0) {
			boolean isOverLimit;
			// With a balance split, totalAmount is compared with the bank limit. Otherwise the
			// caller's maxPayAmount is. The entered amount itself is not compared.
			if (needSubtractBalanceAmount && fundAvailable >= 0) {
				isOverLimit = totalAmount > payBank.max_amount_per_pay;
			} else {
				isOverLimit = maxPayAmount > payBank.max_amount_per_pay;
			}
			if (isOverLimit) {
				// 提示超限额，支付按最大限额提交
				showOverLimitDialog(amount, payBank, callback);
				return false;
			}
		}
		return true;
	}

	protected String getMinMaxLimitName() {
		// Fund and fund-combination products use the R.string.buy label in the limit messages,
		// while other products use "出借".
		if (product != null && (product.isFund() || product.isFundCombination())) {
			return getString(R.string.buy);
		}
		return "出借";
	}

	/**
	 * centsText is in cents. Below 10000 yuan the exact yuan value is kept, e.g. "50050" gives "500.5元".
	 * From 10000 yuan up it is rounded to whole 万 with half-even rounding, e.g. "1500000" is 15000
	 * yuan, which gives "2万元".
	 */
	private String formatCentsAsYuanOrWan(String centsText){
		DecimalFormat numberFormat = new DecimalFormat("0");
		BigDecimal cents = new BigDecimal(centsText);
		// Dividing by 100 and then by 10000 always terminates in decimal, so BigDecimal.divide
		// without a MathContext cannot throw here. A non-numeric centsText still throws
		// NumberFormatException from the constructor.
		BigDecimal yuan = cents.divide(new BigDecimal(100));
		int comparison = yuan.compareTo(new BigDecimal(10000));
		return (comparison >= 0) ? numberFormat.format((yuan.divide(new BigDecimal(10000))).doubleValue()) + "万元" : yuan + "元";
	}

	protected void showOverLimitDialog(String amount, Bank payBank, final Callable callback) {
		// The bank limit is formatted with DecimalUtil.formatCents, while the user's amount is
		// inserted as the raw text passed in.
		String message = payBank.bank_name + "单笔限额" + DecimalUtil.formatCents(payBank.max_amount_per_pay)
				+ "元，您的支付金额" + amount + "超出了上限，将按最大金额"
				+ DecimalUtil.formatCents(payBank.max_amount_per_pay) + "提交。";
		showManagedDialog(DialogUtil.createAlertBuilder(this)
				.setMessage(message)
				.setPositiveButton(R.string.string_confirm,(dialog1, which) -> {
                    // Any exception thrown by the callback is printed and swallowed, so the dialog
                    // still closes and the confirm click is still tracked.
                    if (callback != null) {
                        try {
                            callback.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    TrackingUtil.onEvent(BuyBaseActivity.this, "Click", "超额弹窗-确认", TrackingUtil.productParams(product));
                })
				.setNegativeButton(R.string.bt_cancel, (dialog12, which) ->
						TrackingUtil.onEvent(BuyBaseActivity.this, "Click", "超额弹窗-取消", TrackingUtil.productParams(product)))
				.create());
		// The show event is tracked right after the dialog is handed to showManagedDialog.
		TrackingUtil.onEvent(this, "Show", "超额弹窗", TrackingUtil.productParams(product));
	}

	protected void showErrorDialog(String message) {
		// A single R.string.get_it button with no action, shown through showManagedDialog like the
		// other dialogs here.
		showManagedDialog(DialogUtil.createAlertBuilder(this)
				.setMessage(message)
				.setPositiveButton(R.string.get_it, null)
				.create());
	}

	protected void setUIChainReaction(IUIChainReaction uiReaction) {
		// Set by a subclass before refreshCoupons can run. With no reaction set, reloaded coupons
		// are stored but nothing redraws.
		this.uiReaction = uiReaction;
	}

	protected void requestPay(String amount, String bankCardNumber, String password, long userBankAccountId, long bankId,
							  String reservePhone, String province, String city, int planId, long assetId, String productName, boolean parseBankCard) {
		// Passes a null layer_fare_type, so buildPayParams leaves that parameter out.
		buildPayParams(amount, bankCardNumber, password, userBankAccountId, bankId, reservePhone, province, city, planId, assetId, productName, parseBankCard, null);
	}

	protected void requestPay(String amount, String bankCardNumber, String password, long userBankAccountId, long bankId,
							  String reservePhone, String province, String city, int planId, long assetId, String productName, boolean parseBankCard, String layer_fare_type) {
		buildPayParams(amount, bankCardNumber, password, userBankAccountId, bankId, reservePhone, province, city, planId, assetId, productName, parseBankCard, layer_fare_type);
	}

	private void buildPayParams(String amount, String bankCardNumber, String password, long userBankAccountId, long bankId, String reservePhone, String province, String city, int planId, long assetId, String productName, boolean parseBankCard, String layer_fare_type) {
		// amount is text that toCentsString converts to cents for the request. The raw text is
		// still passed on for coupon checks and the SMS flow.
		String amountCents = DecimalUtil.toCentsString(amount);
		int bonusId = getBonusId();
		long coupon_id = 0;
		int coupon_type = 0;
		if (selectedCoupon != null) {
			// Minus and fanxian (cashback) coupons are sent only when isCouponApplicable accepts
			// the amount. Every other coupon type is sent whenever one is selected.
			if (selectedCoupon.coupon_type == Coupon.COUPON_TYPE_MINUS || selectedCoupon.coupon_type== Coupon.COUPON_TYPE_FANXIAN) {
				if (BuyUtil.isCouponApplicable(selectedCoupon, amount)) {
					coupon_id = selectedCoupon.coupon_id;
					coupon_type = selectedCoupon.coupon_type;
				}
			} else {
				coupon_id = selectedCoupon.coupon_id;
				coupon_type = selectedCoupon.coupon_type;
			}
		}
		String selected_due_date = "";
		// FangDaiBao orders take selected_due_date from fangDaiBaoDetail, so that detail must have
		// arrived in the intent extras.
		if (product.isFangDaiBao()) {
			selected_due_date = fangDaiBaoDetail.selected_due_date;
		}
		Map<String, String> params = new HashMap<>();
		// Zero ids and empty strings are left out, so the server sees the key as absent rather
		// than as 0 or "".
		if(product.product_id != 0) params.put("product_id", String.valueOf(product.product_id));
		if(product.deliver_address_id != 0) params.put("deliver_address_id", StringUtil.longToString(product.deliver_address_id));
		if(product.free_goods_id != 0)  params.put("free_goods_id", StringUtil.longToString(product.free_goods_id));
		if(!TextUtils.isEmpty(amountCents)) params.put("amount", amountCents);
		// bank_card_number and trade_password are always put, even when null or empty.
		// Virtual-account payments can therefore carry an empty card number.
		params.put("bank_card_number", bankCardNumber);
		if(bankId != 0) params.put("bank_id", String.valueOf(bankId));
		if(userBankAccountId != 0) params.put("user_bank_account_id", String.valueOf(userBankAccountId));
		params.put("trade_password", password);
		if(!TextUtils.isEmpty(reservePhone)) params.put("reserve_phone", reservePhone);
		if(!TextUtils.isEmpty(province)) params.put("province", province);
		if(!TextUtils.isEmpty(city)) params.put("city", city);
		if(bonusId != 0) params.put("order_deduct_id", StringUtil.intToString(bonusId));
		if(!TextUtils.isEmpty(selected_due_date)) params.put("selected_due_date", selected_due_date);
		if(coupon_id != 0) params.put("coupon_id",String.valueOf(coupon_id));
		if(coupon_type != 0) params.put("coupon_type",String.valueOf(coupon_type));
		if(assetId != 0) params.put("asset_id",String.valueOf(assetId));
		if(planId != 0) params.put("plan_id",String.valueOf(planId));
		if (!TextUtils.isEmpty(layer_fare_type)) params.put("layer_fare_type", layer_fare_type);
		// The map has no pay_account key, so requestPay's method text always takes the bank-card
		// form on this path.
		requestPay(amount, bankCardNumber, password, productName, parseBankCard, params, 60000);
	}

	public void sendPayRequest(String amount, String bankCardNumber, String password, String productName, boolean parseBankCard, final Map<String,String> params) {
		// Writes into the caller's map, so keys the caller already set, such as pay_account or
		// balance_account_amount, are kept unless overwritten below.
		String amountCents = DecimalUtil.toCentsString(amount);
		int bonusId = getBonusId();
		long coupon_id = 0;
		int coupon_type = 0;
		if (selectedCoupon != null) {
			if (selectedCoupon.coupon_type == Coupon.COUPON_TYPE_MINUS || selectedCoupon.coupon_type== Coupon.COUPON_TYPE_FANXIAN) {
				if (BuyUtil.isCouponApplicable(selectedCoupon, amount)) {
					coupon_id = selectedCoupon.coupon_id;
					coupon_type = selectedCoupon.coupon_type;
				}
			} else {
				coupon_id = selectedCoupon.coupon_id;
				coupon_type = selectedCoupon.coupon_type;
			}
		}

		// Unlike buildPayParams, product_id, amount and selected_due_date are put even when empty,
		// with selected_due_date as "" for products that are not FangDaiBao.
		params.put("product_id", String.valueOf(product.product_id));
		params.put("amount", amountCents);
		params.put("bank_card_number", bankCardNumber);
		params.put("trade_password", password);
		if(coupon_id != 0) params.put("coupon_id",String.valueOf(coupon_id));
		if(coupon_type != 0) params.put("coupon_type",String.valueOf(coupon_type));
		if(bonusId != 0) params.put("order_deduct_id", StringUtil.intToString(bonusId));
		params.put("selected_due_date", product.isFangDaiBao() ? fangDaiBaoDetail.selected_due_date : "");
		if(product.deliver_address_id != 0) params.put("deliver_address_id", StringUtil.longToString(product.deliver_address_id));
		if(product.free_goods_id != 0)  params.put("free_goods_id", StringUtil.longToString(product.free_goods_id));
		// This path passes 60 as the timeout value to requestWithTimeout.
		requestPay(amount, bankCardNumber, password, productName, parseBankCard, params, 60);
	}
	private void requestPay(final String amount, final String bankCardNumber, final String password,
							final String productName, final boolean parseBankCard, final Map<String, String> params, int timeout) {
		// The pay progress dialog is owned by BaseQxfResponseListener, which receives it as an
		// argument.
		final PayProgressDialog progressDialog = DialogUtil.showPayProgressDialog(this);
		DecimalUtil.toCentsString(amount);
		// pay_account decides the text shown in the SMS dialog. Only "virtual_account" avoids
		// reading payBankCard.
		final String pay_account = params.get("pay_account");
		CommonHttper.requestWithTimeout(URLConfig.paySmsUrl, params, new BaseQxfResponseListener(this, progressDialog) {
			@Override
			public void onSuccessResponse(JSONObject response) {
				super.onSuccessResponse(response);
				int code = response.optInt("return_code", -1);

				// getTrackingMap supplies user, product, origin and card. The result code, product
				// class and name are added here. Users who need no trade password are reported as
				// FirstBuy, the others as Buy.
				Map<String, String> map = getTrackingMap();
				map.put("result", String.valueOf(code));
				if (product != null) {
					if (product.isGroupPrivilege()) {
						map.put("class", "福卡");
					} else {
						map.put("class", "普通");
					}
					map.put("product_name", product.name);
				}
				if (!QxfApplication.getCurrentUser().need_trade_password) {
					TrackingUtil.trackEvent(BuyBaseActivity.this, "FirstBuy", map);
				} else {
					TrackingUtil.trackEvent(BuyBaseActivity.this, "Buy", map);
				}
				if (code == 0) {
					// These three values must be stored before the SMS dialog opens, because its
					// confirm button and resend path read them later.
					orderId = response.optLong("order_id");
					payCode = response.optString("pay_code");
					payAmount = response.optLong("pay_amount");
					boolean is_integrated = response.optBoolean("is_integrated",false);
					// is_integrated is stored under a per-user key. is_balance_account is written
					// only when is_integrated is true, so otherwise the earlier value is left in
					// place.
					SharedPrefsUtil.putBoolean(Util.md5WithUserId("is_integrated"),is_integrated);
					if (is_integrated){
						boolean is_balance_account = response.optBoolean("is_balance_account",false);
						SharedPrefsUtil.putBoolean(Util.md5WithUserId("is_balance_account"),is_balance_account);
					}
					// With parseBankCard set, the reply must include user_bank_account. The card
					// it carries replaces payBankCard before the method text is built.
					if (parseBankCard) {
						JSONObject userBankCardObj = response.optJSONObject("user_bank_account");
						payBankCard = GsonUtil.fromJson(userBankCardObj.toString(), BankCard.class);
					}
					String message = response.optString("return_message", "");
					// 虚拟账户支付时，提示语有所不同
					String payMethodText;
					if ("virtual_account".equalsIgnoreCase(pay_account)) {
						payMethodText = "使用" + getString(R.string.virtual_account);
					} else {
						payMethodText = "使用" + payBankCard.bank_name + payBankCard.formatMaskNumber();
					}
					// Trusteeship products leave for the verification web page with request code
					// 9101 and return early. The SMS dialog is not shown and the trade-password
					// dialog stays open.
					if (product.need_trusteeship) {
						trusteeshipUrl = response.optString("trusteeship_url");
						trusteeshipWarnTip = response.optString("trusteeship_url_warn_tip");
						trusteeshipCloseIcon = GsonUtil.fromJson(response.optString("trusteeship_url_close_icon"),KeyValue.class);
						customerService = GsonUtil.fromJson(response.optString("customer_service"),KeyValue.class);
						ContextUtil.openWebFull(BuyBaseActivity.this, getString(R.string.trusteeship_pwd_verify), trusteeshipUrl, trusteeshipWarnTip, 9101, customerService, trusteeshipCloseIcon);
						return;
					}
					// balance_account_amount and purchase_type come from the request map and are
					// null when the caller did not set them. requestPurchaseWithSms later turns an
					// empty balance into "0".
					requestPayWithCard(payMethodText, message, productName,
							orderId, payCode, password
							, String.valueOf(payAmount), amount
							, params.get("balance_account_amount")
							, params.get("purchase_type")
					);
					if (tradePasswordDialog != null) {
						tradePasswordDialog.dismiss();
					}
				} else {
					// Any non-zero code goes to the shared error mapper together with the entered
					// card number, which the card-validation codes use.
					showUnsupportedBankDialog(response, bankCardNumber);
				}
			}

			@Override
			public void onVolleyError(VolleyError error) {
				super.onVolleyError(error);
			}
		}, timeout);
	}

	protected void confirmPayOrder() {
		// Sends the stored orderId, payCode and payAmount, so a successful order reply must come
		// before this call.
		Map<String, String> params = new HashMap<>();
		params.put("order_id", StringUtil.longToString(orderId));
		params.put("pay_code", payCode);
		params.put("amount", StringUtil.longToString(payAmount));
		CommonHttper.requestWithParams(URLConfig.payDoUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
			@Override
			protected void onSuccess(JSONObject response) {
				Log.debug("request_info", response.toString());
				int code = response.optInt("return_code", -1);
				// Codes 0, 510 and 511 all count as accepted and lead to a result page. Anything
				// else stays on this screen with an error.
				if (code != 0 && 510 != code && 511 != code) {
					showUnsupportedBankDialog(response, null);
					return;
				}
				if (payDoCallback != null) {
					payDoCallback.onPayDone();
				}
				if (code == 0) {
					// Only code 0 marks success for onDestroy. Codes 510 and 511 leave buyResult
					// at 0.
					buyResult = 1;
				}
				EventBus.getDefault().post(new RefreshAlertEvent());
				PayResult result = GsonUtil.fromJson(response.toString(), PayResult.class);
				// openResultPage calls finish, but the rest of this method still runs, so the user
				// refresh below happens after the result screen starts.
				openResultPage(code, result, false);
				// When the reply holds a user, it replaces the cached one, default data is
				// prefetched again, and RefreshProductEvent tells other screens to reload.
				if (!response.isNull("user")) {
					QxfApplication.setCurrentUser(GsonUtil.fromJson(response.optJSONObject("user").toString(), User.class));
					ProductHttper.prefetchDefaultData();
					EventBus.getDefault().post(new RefreshProductEvent());
				}
			}

			@Override
			protected boolean interceptError(VolleyError error) {
				// A timeout is treated as code 510 with an empty PayResult, which opens the
				// pending page. Returning true stops the listener's own error handling. Other
				// errors return false.
				if (error != null && error instanceof TimeoutError) {
					PayResult result = new PayResult();
					result.camp_popup = null;
					openResultPage(510, result, false);
					return true;
				}
				return false;
			}
		});
	}

	protected void requestAutoInvestOrder(final long assetId, final String amount, final String bankCardNumber,
										  final String payAccount, final long userBankAccountId, final long bankId, final int planId,
										  final String periodText, final String period, final String periodDay, final int autoInvestType,
										  final String fundName, final String purchaseType) {
		PayProgressDialog progressDialog = DialogUtil.showPayProgressDialog(this);
		// Submits an auto-invest purchase through ProductHttper.submitPurchaseOrder. A code 0
		// reply stores the order fields and opens the auto-invest SMS dialog. Any other code goes
		// to showUnsupportedBankDialog.
		ProductHttper.submitPurchaseOrder(assetId, product.product_id, amount, bankCardNumber, bankId, userBankAccountId,
				payAccount, planId, period, periodDay, autoInvestType, purchaseType, new BaseQxfResponseListener(this, progressDialog) {
			@Override
			public void onSuccessResponse(JSONObject response) {
				super.onSuccessResponse(response);
				int code = response.optInt("return_code", -1);
				Map<String, String> map = getTrackingMap();
				map.put("result", String.valueOf(code));
				// Here the event name depends on the activity class: BuyActivity gives "Buy" and
				// every other subclass gives "FirstBuy".
				if (BuyBaseActivity.this instanceof BuyActivity) {
					TrackingUtil.trackEvent(BuyBaseActivity.this, "Buy", map);
				} else {
					TrackingUtil.trackEvent(BuyBaseActivity.this, "FirstBuy", map);
				}
				if (code == 0) {
					orderId = response.optLong("order_id");
					payCode = response.optString("pay_code");
					payAmount = response.optLong("pay_amount");
					// payBankCard must be set by this point, because showAutoInvestSmsDialog
					// builds its text from it.
					showAutoInvestSmsDialog(assetId, product.product_id, amount, bankId,
							userBankAccountId, payAccount, planId, periodText, period, periodDay, autoInvestType,
							payCode, fundName, response.optString("return_message", ""), purchaseType);
					if (tradePasswordDialog != null) {
						tradePasswordDialog.dismiss();
					}
					return;
				}
				showUnsupportedBankDialog(response, bankCardNumber);
			}

			@Override
			public void onVolleyError(VolleyError error) {
				super.onVolleyError(error);
			}
		});
	}

	protected void requestPayWithCard(String password, String smsCode, String amount) {
		// Shortcut confirmation that reuses the stored order, with an empty balance amount and a
		// null purchase type.
		String payAmountText = String.valueOf(payAmount);
		requestPurchaseWithSms(orderId, payCode, smsCode, password, payAmountText, amount, "", null);
	}

	protected void requestPayWithCard(final String payMethodText, String message,
									  final String productName, final long orderId, String orderPayCode, final String password,
									  final String payAmountText, final String amount, final String balanceAmount, final String purchaseType) {
		// The heading shows the stored payAmount in cents through formatCents, not the amountText
		// argument.
		String payText = "支付¥" + DecimalUtil.formatCents(payAmount);
		// The SMS dialog is created once and reused. Its title, message, hint and button listener
		// are reset on each call.
		if (smsCodeDialog == null) {
			smsCodeDialog = new InputSmsCodeDialog(this);
		}
		smsCodeDialog.setTitle(R.string.input_sms_code_dialog_title);
		smsCodeDialog.setMessage(payMethodText + payText);
		smsCodeDialog.setPhoneHint(message);
		smsCodeDialog.smsButton.setOnClickListener(this);
		smsCodeDialog.setOnButtonClickListener((dialog, which) -> {
			// Cancel also cancels the order on the server, without waiting for a reply.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The confirm button reads the payCode field at click time rather than the
				// orderPayCode argument, so a payWithBankCard resend that replaces payCode is
				// used. orderId comes from the captured argument.
				requestPurchaseWithSms(orderId, payCode, smsCodeDialog.getInputCode(), password, payAmountText, amount, balanceAmount, purchaseType);
				TrackingUtil.onEvent(this, "Popup", "Confirm", "确认", "短信验证码", null);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				ProductHttper.fetchOrderStatus(orderId, null);
				smsCodeDialog.dismiss();
			}
		});
		smsCodeDialog.show();
		TrackingUtil.onEvent(this, "Show", "短信验证码");
	}

	protected void showFundAccountSmsDialog(String content, String tip, final CreateFundAccountBean.Builder builder,
											final OnCreateFundAccountCallback callback) {
		// A new dialog is built on every call, replacing any earlier smsCodeDialog reference.
		smsCodeDialog = new InputSmsCodeDialog(this);
		smsCodeDialog.setTitle(R.string.input_sms_code_dialog_title);
		smsCodeDialog.setMessage(content);
		smsCodeDialog.setPhoneHint(tip);
		smsCodeDialog.setOnButtonClickListener((dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The product id is set on the builder only when both the builder and product
				// exist. createFundAccount then passes the builder on together with the stored
				// payCode.
				if (builder != null && product != null) {
					builder.productId(product.product_id);
				}
				createFundAccount(smsCodeDialog.getInputCode(), builder, callback);
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				// The neutral button asks resendFundAccountSms to send a new code.
				resendFundAccountSms(builder, callback);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				smsCodeDialog.dismiss();
			}
		});
		smsCodeDialog.show();
		TrackingUtil.onEvent(this, "Show", "短信验证码");
	}

	protected void createFundAccount(final String smsCode, CreateFundAccountBean.Builder builder,
									 final OnCreateFundAccountCallback callback) {
		ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
		// Confirms the fund account with the SMS code and the stored payCode, then reports back
		// through the callback: a Bundle with fund_sms_code and, when returned, bank_card on
		// success, or the raw reply under "result" on failure.
		ProductHttper.confirmFundAccount(smsCode, payCode, builder, new BaseQxfResponseListener(this, progressDialog) {
			@Override
			public void onSuccessResponse(JSONObject response) {
				super.onSuccessResponse(response);
				if (response.optInt("return_code", -1) == 0) {
					BankCard card;
					// When the reply carries a card, that card is used. Otherwise the existing
					// payBankCard is marked as bound to the asset with a fund account opened, and
					// bank_card is left out of the bundle.
					if (!TextUtils.isEmpty(response.optString("user_bank_account"))) {
						card = GsonUtil.fromJson(response.optString("user_bank_account"), BankCard.class);
						updateBankCard(card);
					} else {
						payBankCard.is_bound_to_asset = true;
						payBankCard.has_open_fund_acco = true;
						updateBankCard(payBankCard);
						card = null;
					}
					// Both the SMS and trade-password dialogs close before the success callback,
					// so the callback starts with no dialog open.
					dismissDialogs();
					Bundle bundle = new Bundle();
					bundle.putString("fund_sms_code", smsCode);
					if (card != null) {
						bundle.putSerializable("bank_card", card);
					}
					if (callback != null) {
						callback.onSuccess(bundle);
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("result", response.toString());
					if (callback != null) {
						callback.onFailure(bundle);
					}
				}
			}

			@Override
			public void onVolleyError(VolleyError error) {
				super.onVolleyError(error);
			}
		});
	}

	private void resendFundAccountSms(CreateFundAccountBean.Builder builder, final OnCreateFundAccountCallback callback) {
		// Without a pay card the resend does nothing, and the callback is not called.
		if (payBankCard == null) {
			return;
		}
		long coupon_id = 0;
		int coupon_type = 0;
		// && binds tighter than ||, so the coupon is sent when it exists and is either not a minus
		// or fanxian type, or is applicable to the stored payAmount formatted back from cents.
		if (selectedCoupon != null && (selectedCoupon.coupon_type != Coupon.COUPON_TYPE_MINUS
				&& selectedCoupon.coupon_type != Coupon.COUPON_TYPE_FANXIAN
				|| BuyUtil.isCouponApplicable(selectedCoupon, DecimalUtil.formatCents(payAmount)))) {
			coupon_id = selectedCoupon.coupon_id;
			coupon_type = selectedCoupon.coupon_type;
		}
		if (product != null) {
			builder.productId(product.product_id);
		}
		builder.couponId(coupon_id).couponType(coupon_type).bonusId(getBonusId());
		ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
		// A successful resend replaces payCode, orderId, payAmount and the card, but does not call
		// the callback. Only a failure reaches callback.onFailure.
		CommonQxfResponseListener listener = new CommonQxfResponseListener(this, progressDialog) {
			@Override
			public void onResult(JSONObject response) {
				if (response.optInt("return_code", -1) == 0) {
					payCode = response.optString("pay_code");
					orderId = response.optLong("order_id");
					payAmount = response.optLong("pay_amount");
					BankCard card = GsonUtil.fromJson(response.optString("user_bank_account"), BankCard.class);
					updateBankCard(card);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("result", response.toString());
					if (callback != null) {
						callback.onFailure(bundle);
					}
				}
			}
		};
		ProductHttper.createFundAccount(builder.build(), listener);
	}

	protected void showAutoInvestSmsDialog(final long assetId, final long productId, final String amount, final long bankId,
										   final long userBankAccountId, final String payAccount, final int planId, String periodText,
										   final String period, final String periodDay, final int autoInvestType, final String orderPayCode,
										   String fundName, String smsTip, final String purchaseType) {
		// amount must be whole cents as text, because Long.parseLong is used. For example, "50000"
		// is formatted by formatCents for the message. payBankCard must be non-null.
		String content = "确认使用" + payBankCard.bank_name + payBankCard.formatMaskNumber() + "\n" + periodText + periodDay
				+ "定投" + fundName + ", 金额" + DecimalUtil.formatCents(Long.parseLong(amount)) + "元";
		smsCodeDialog = new InputSmsCodeDialog(this);
		smsCodeDialog.setTitle(R.string.input_sms_code_dialog_title);
		smsCodeDialog.setMessage(content);
		smsCodeDialog.setPhoneHint(smsTip);
		// The SMS button's clicks go to this activity's onClick.
		smsCodeDialog.smsButton.setOnClickListener(this);
		smsCodeDialog.setOnButtonClickListener((dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Confirmation forwards every order field unchanged, plus the code typed into the
				// dialog.
				confirmAutoInvestOrder(assetId, productId, amount, bankId, userBankAccountId, payAccount, planId, period,
						periodDay, autoInvestType, orderPayCode, smsCodeDialog.getInputCode(), purchaseType);
				TrackingUtil.onEvent(this, "Popup", "Confirm", "确认", "短信验证码", null);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				smsCodeDialog.dismiss();
			}
		});
		smsCodeDialog.show();
		TrackingUtil.onEvent(this, "Show", "短信验证码");
	}

	protected CreateFundAccountBean.Builder buildFundAccountBuilder() {
		// With no pay card, an empty builder is returned and no card fields are set.
		if (payBankCard == null) {
			return new CreateFundAccountBean.Builder();
		}
		CreateFundAccountBean.Builder builder = new CreateFundAccountBean.Builder();
		builder.userBankAccountId("" + payBankCard.user_bank_account_id).bankId("" + payBankCard.bank_id)
				.cardNum(payBankCard.bank_card_mask_number.length() > 4 ? payBankCard.bank_card_mask_number : "");
		// Province, city and branch id are added only when the card has branch_bank data.
		if (payBankCard.branch_bank != null) {
			builder.province(payBankCard.branch_bank.province).city(payBankCard.branch_bank.city)
					.branchBankId(payBankCard.branch_bank.branch_bank_id);
		}
		return builder;
	}

	protected void requestFundAccountSms(String amount, CreateFundAccountBean.Builder builder, BaseQxfResponseListener listener) {
		int bonusId = getBonusId();
		long coupon_id;
		int coupon_type;
		// Uses the same coupon rule as buildPayParams, but checks applicability against the amount
		// text passed in here.
		if (selectedCoupon != null && (selectedCoupon.coupon_type != Coupon.COUPON_TYPE_MINUS
				&& selectedCoupon.coupon_type != Coupon.COUPON_TYPE_FANXIAN || BuyUtil.isCouponApplicable(selectedCoupon, amount))) {
			coupon_id = selectedCoupon.coupon_id;
			coupon_type = selectedCoupon.coupon_type;
		} else {
			coupon_id = 0;
			coupon_type = 0;
		}
		if (product != null) {
			builder.productId(product.product_id);
		}
		// Amount, coupon and bonus are written onto the caller's builder before build(), so the
		// builder keeps these values afterwards.
		ProductHttper.createFundAccount(builder.amount(amount).couponId(coupon_id).couponType(coupon_type).bonusId(bonusId).build(),
				listener);
	}

	protected void openChooseBranchBank(String disclaimer) {
		// Opens the branch picker with the current pay card and disclaimer text, under request
		// code 3006.
		Intent intent = createIntentFor(ChooseBranchBankActivity.class);
		intent.putExtra("bank_card", payBankCard);
		intent.putExtra("disclaimer", disclaimer);
		startActivityForResult(intent, 3006);
	}

	protected boolean showUnsupportedBankDialog(JSONObject response, String bankCardNumber) {
		// Maps a failed reply to a UI response. It returns true in every case except 412, 418 and
		// 1854, where it returns handleBankCardError's result. A missing return_code reads as -1
		// and a missing message as "".
		int code = response.optInt("return_code", -1);
		String message = response.optString("return_message", "");
		switch (code) {
			case 411:
				showConfirmMessage(getString(R.string.does_not_support_credit_card));
				return true;
			case 412:
			case 418:
			case 1854:
				return handleBankCardError(response, bankCardNumber);
			case 413:
				showSupportBankListDialog(response);
				return true;
			case 415:
			case 416:
			case 417:
			case 421:
			case 513:
			case 1603:
			case 1604:
			case 1623:
				showConfirmMessage(message);
				return true;
			case 500:
				showSmsCodeError(message);
				return true;
			// 506 clears the trade password and shows a snackbar, so the user can try again
			// without leaving the dialog.
			case 506:
				showSnackbarError(message);
				return true;
			// 512 closes the SMS and password dialogs before showing the message, ending the
			// current attempt.
			case 512:
				dismissDialogs();
				showConfirmMessage(message);
				return true;
			case 1606: {
				// The returned card is applied and announced with RefreshBankCardEvent before the
				// message is shown.
				BankCard card = GsonUtil.fromJson(response.optString("user_bank_account"), BankCard.class);
				updateBankCard(card);
				showBankCardUpdatedDialog(message, card);
				return true;
			}
			default:
				// Any other code that carries an alert object closes the dialogs and hands the
				// alert to MsgAlertHandle. Its "h5" action opens a non-empty URL, and its
				// "refresh" action reloads coupons when MsgAlert.needRefresh accepts the action.
				if (response.has("alert")) {
					dismissDialogs();
					MsgAlert alert = GsonUtil.fromJson(response.optJSONObject("alert").toString(), MsgAlert.class);
					TrackingUtil.onEvent(this, "Show", message);
					new MsgAlertHandle(this, alert, message).addCallback("h5", action -> {
						TrackingUtil.trackClick(this, message + "-" + alert.more_action_tip);
						if (TextUtils.isEmpty(action)) {
							return;
						}
						ContextUtil.openUrl(this, action);
					}).addCallback("refresh", action -> {
						TrackingUtil.trackClick(this, message + "-" + alert.close_tip);
						if (MsgAlert.needRefresh(action)) {
							refreshCoupons();
						}
					}).show();
					return true;
				}
				// Without an alert, a non-empty message becomes a dialog, except code 31415, which
				// shows a toast instead. An empty message shows nothing but still returns true.
				if (!TextUtils.isEmpty(message)) {
					if (31415 == code) {
						showToast(message, 0);
					} else {
						TrackingUtil.onEvent(this, "Show", message);
						showManagedDialog(DialogUtil.createAlertBuilder(this)
								.setMessage(message)
								.setPositiveButton(R.string.bt_confirm,
										(dialog, which) -> TrackingUtil.trackClick(this, message + "-" + getString(R.string.bt_confirm)))
								.create());
					}
				}
				return true;
		}
	}

	private void refreshCoupons() {
		// Reloads bonuses and coupons through ProductHttper.buyProduct. Only a code 0 reply
		// changes anything, and selectedCoupon keeps its current object.
		ProductHttper.buyProduct(product.product_id,
				new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
					@Override
					public void onResult(JSONObject response) {
						if (response.optInt("return_code", -1) == 0) {
							BuyBaseActivity.this.bonuses = GsonUtil.fromJson(response.optString("bonuses"), Bonus[].class);
							// Coupons is parsed from the whole reply. default_coupon is then
							// parsed on its own and set when the parsed object is non-null.
							BuyBaseActivity.this.coupons = GsonUtil.fromJson(response.toString(), Coupons.class);
							if (BuyBaseActivity.this.coupons != null) {
								BuyBaseActivity.this.coupons.default_coupon = GsonUtil.fromJson(response.optString("default_coupon"),
										Coupon.class);
							}
							if (uiReaction != null) {
								uiReaction.onCouponsReloaded();
							}
						}
					}
				});
	}

	private void dismissDialogs() {
		// Closes the SMS and trade-password dialogs if they exist. Pickers and managed dialogs are
		// left open.
		if (smsCodeDialog != null) {
			smsCodeDialog.dismiss();
		}
		if (tradePasswordDialog != null) {
			tradePasswordDialog.dismiss();
		}
	}

	private void showSmsCodeError(String message) {
		// The error appears inside the SMS dialog with the entered code cleared. If no SMS dialog
		// exists, the message is dropped.
		if (smsCodeDialog != null) {
			smsCodeDialog.clearInputs();
			smsCodeDialog.showError(message);
		}
	}

	protected boolean handleBankCardError(JSONObject response, String bankCardNumber) {
		dismissDialogs();
		// Users who need a trade password get the pay card's masked number instead of the passed
		// number, except in the balance-charge, pension-plan and house-plan screens. The confirm
		// paths pass null as the number, so this branch then relies on payBankCard.
		if (QxfApplication.getCurrentUser().need_trade_password && !(this instanceof BalanceChargeActivity)
				&& !(this instanceof SetPensionPlanActivity) && !(this instanceof SetHousePlanActivity)) {
			return bankcardValidError.handleValidError(response, payBankCard.bank_card_mask_number);
		}
		return bankcardValidError.handleValidError(response, bankCardNumber);
	}

	private void showSnackbarError(String message) {
		// The typed trade password is cleared so the user can enter it again after reading the
		// snackbar.
		if (tradePasswordDialog != null) {
			tradePasswordDialog.clearPassword();
		}
		TopSnackbarUtil.show(this, message);
	}

	private void showBankCardUpdatedDialog(String message, BankCard card) {
		updateBankCard(card);
		EventBus.getDefault().post(new RefreshBankCardEvent(card));
		showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(message).setPositiveButton(R.string.bt_confirm, null).create());
	}

	private void showSupportBankListDialog(final JSONObject response) {
		showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(R.string.does_not_support_this_bank)
				.setNegativeButton(R.string.bt_cancel, null).setPositiveButton(R.string.go_to_support_bank_list, (dialog, which) -> {
					Intent intent = createIntentFor(SupportBankListActivity.class);
					if (!response.isNull("support_banks")) {
						JSONArray array = response.optJSONArray("support_banks");
						if (array != null) {
							Bank[] banks = GsonUtil.fromJson(array.toString(), Bank[].class);
							if (banks != null) {
								intent.putExtra("support_banks", banks);
							}
						}
					}
					startActivity(intent);
				}).create());
	}

	private void showConfirmMessage(String message) {
		// An empty message shows nothing.
		if (TextUtils.isEmpty(message)) {
			return;
		}
		showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(message).setPositiveButton(R.string.bt_confirm, null).create());
	}

 	protected void requestPurchaseWithSms(long orderId, String orderPayCode, String smsCode,
										  String password, String payAmountText, final String amount, String balanceAmount, final String purchaseType) {
		// An empty balanceAmount is sent as "0". orderPayCode is sent as passed.
		ProductHttper.confirmPayment(orderId, orderPayCode, smsCode, password, payAmountText,
				TextUtils.isEmpty(balanceAmount) ? "0" : balanceAmount, purchaseType,
				new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
			@Override
			protected void onSuccess(JSONObject response) {
				Log.debug("request_info", response.toString());
				int code = response.optInt("return_code", -1);
				// The amount is parsed as a whole number with parseLongOrZero and formatted by
				// formatCents only for trackBuyResult. Text with a decimal point therefore parses
				// as 0.
				trackBuyResult(code == 0, DecimalUtil.formatCents(StringUtil.parseLongOrZero(amount)), purchaseType);
				// Uses the same rules as confirmPayOrder: codes 0, 510 and 511 move on to a result
				// page, code 0 alone marks success, and a timeout is shown as 510.
				if (code != 0 && 510 != code && 511 != code) {
					showUnsupportedBankDialog(response, null);
					return;
				}
				if (payDoCallback != null) {
					payDoCallback.onPayDone();
				}
				if (code == 0) {
					buyResult = 1;
				}
				EventBus.getDefault().post(new RefreshAlertEvent());
				PayResult result = GsonUtil.fromJson(response.toString(), PayResult.class);
				openResultPage(code, result, false);
				if (!response.isNull("user")) {
					QxfApplication.setCurrentUser(GsonUtil.fromJson(response.optJSONObject("user").toString(), User.class));
					ProductHttper.prefetchDefaultData();
					EventBus.getDefault().post(new RefreshProductEvent());
				}
			}

			@Override
			protected boolean interceptError(VolleyError error) {
				if (error != null && error instanceof TimeoutError) {
					PayResult result = new PayResult();
					result.camp_popup = null;
					openResultPage(510, result, false);
					return true;
				}
				return false;
			}
		});
	}

	public boolean isBuyFlowActivity() {
		if (product == null) {
			return false;
		}
		// True only for these seven subclasses, and only when a product exists. It controls the
		// first-buy and result tracking.
		return this instanceof BuyActivity || this instanceof BuyPortfolioPlanActivity
				|| this instanceof LiquidateBuyActivity || this instanceof BuyHJSActivity
				|| this instanceof FirstBuyHJSActivity || this instanceof FirstBuyLiquidateActivity
				|| this instanceof FirstBuyActivity;
	}

	private void trackBuyResult(boolean success, String amount, String purchaseType) {
		// Reports nothing outside the buy-flow subclasses or when no user is logged in.
		if (!isBuyFlowActivity()) {
			return;
		}
		if (QxfApplication.isLogin()) {
			Map<String, String> map = new HashMap<>();
			if (payBankCard != null) {
				map.put("bank_card",
						StringUtil.concatNonEmpty(new CharSequence[]{payBankCard.bank_name, payBankCard.formatMaskNumber()}));
			}
			if (product != null) {
				map.put("product", String.valueOf(product.product_id));
				map.put("product_name", product.name);
				if (product.isGroupPrivilege()) {
					map.put("class", "福卡");
				} else {
					map.put("class", "普通");
				}
			}
			if (success) {
				map.put("buy_result", "成功");
			} else {
				map.put("buy_result", "失败");
			}
			map.put("amount", amount);
			if (!TextUtils.isEmpty(purchaseType)) {
				map.put("purchase_type", purchaseType);
			}
			map.put("origin", SharedPrefsUtil.getString("buy_origin"));
			// Users who still need real-name verification report firstbuy_result instead of
			// buy_result.
			if (!QxfApplication.getCurrentUser().need_realname_verify) {
				TrackingUtil.trackEvent(this, "buy_result", map);
			} else {
				TrackingUtil.trackEvent(this, "firstbuy_result", map);
			}
		}
	}

	protected void confirmAutoInvestOrder(long assetId, long productId, final String amount, long bankId, long userBankAccountId,
										  String payAccount, final int planId, String period, String periodDay, int autoInvestType,
										  String orderPayCode, String smsCode, String purchaseType) {
		String couponType;
		String couponId;
		// Unlike the one-off order paths, the selected coupon is sent with no applicability check.
		// Without a coupon, both values are null.
		if (selectedCoupon != null) {
			couponId = StringUtil.longToString(selectedCoupon.coupon_id);
			couponType = StringUtil.intToString(selectedCoupon.coupon_type);
		} else {
			couponId = null;
			couponType = null;
		}
		ProductHttper.submitCouponOrder(assetId, productId, amount, bankId, userBankAccountId, payAccount, planId, period,
				periodDay, autoInvestType, orderPayCode, smsCode, couponId, couponType, purchaseType, getBonusId(),
				new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
			@Override
			protected void onSuccess(JSONObject response) {
				Log.debug("request_info", response.toString());
				int code = response.optInt("return_code", -1);
				Map<String, String> map = getTrackingMap();
				map.put("result", String.valueOf(code));
				// amount is cents as text, divided by 100 for tracking. For example, "50000"
				// becomes "500.0".
				map.put("amount", String.valueOf(Double.valueOf(amount).doubleValue() / 100.0));
				if (BuyBaseActivity.this instanceof BuyActivity) {
					TrackingUtil.trackEvent(BuyBaseActivity.this, "BuySMS", map);
				} else {
					TrackingUtil.trackEvent(BuyBaseActivity.this, "FirstBuy_SMS", map);
				}
				// Auto-invest accepts only 0 and 510. Code 511 goes to the error mapper here.
				if (code != 0 && 510 != code) {
					showUnsupportedBankDialog(response, null);
					return;
				}
				if (payDoCallback != null) {
					payDoCallback.onPayDone();
				}
				PayResult result = GsonUtil.fromJson(response.toString(), PayResult.class);
				// 修改已有定投计划时，通知刷新后直接关闭页面
				if (planId > 0 && result != null) {
					// For an existing plan (planId > 0), an "asset" entry with a non-empty unit
					// makes the screen post OnModifyAutoInvestEvent and finish without a result
					// page. The unit is parsed as the auto-invest type, with 0 when it is not
					// numeric.
					KeyValue asset = KeyValueUtil.findById(result.asset_info, "asset");
					if (asset != null && !TextUtils.isEmpty(asset.unit)) {
						OnModifyAutoInvestEvent event = new OnModifyAutoInvestEvent();
						event.autoInvestType = StringUtil.parseIntOrZero(asset.unit);
						EventBus.getDefault().post(event);
						finish();
						return;
					}
				}
				// The true flag sends fund successes to FundAutoInvestBuyResultActivity.
				openResultPage(code, result, true);
				if (!response.isNull("user")) {
					QxfApplication.setCurrentUser(GsonUtil.fromJson(response.optJSONObject("user").toString(), User.class));
					ProductHttper.prefetchDefaultData();
					EventBus.getDefault().post(new RefreshProductEvent());
				}
			}

			@Override
			protected boolean interceptError(VolleyError error) {
				if (error != null && error instanceof TimeoutError) {
					PayResult result = new PayResult();
					result.camp_popup = null;
					openResultPage(510, result, true);
					return true;
				}
				return false;
			}
		});
	}

	protected void payWithBankCard(String bankCardNumber, long bankId, String password, String amount) {
		// Short form for paying by bank card: pay_account is "bank_card" and the id comes from
		// payBankCard, which must be set.
		payWithBankCard(bankCardNumber, bankId, "bank_card", payBankCard.user_bank_account_id, password, amount);
	}

	protected void payWithBankCard(final String bankCardNumber, long bankId, final String payAccount, long userBankAccountId,
								   final String password, final String amount) {
		ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
		String amountCents = DecimalUtil.toCentsString(amount);
		final Map<String, String> params = new HashMap<>();
		// Resends the SMS for the stored orderId. A successful reply replaces payCode only.
		// orderId and payAmount are kept.
		params.put("order_id", String.valueOf(orderId));
		params.put("amount", amountCents);
		params.put("bank_card_number", bankCardNumber);
		params.put("bank_id", String.valueOf(bankId));
		params.put("pay_account", payAccount);
		// The account id is sent only when positive. 0 or a negative value leaves it out.
		if (userBankAccountId > 0) {
			params.put("user_bank_account_id", String.valueOf(userBankAccountId));
		}
		params.put("trade_password", password);
		ProductHttper.requestWithTimeout(URLConfig.paySmsResendUrl, params, new ResponseListener(this, progressDialog) {
			@Override
			protected void onSuccess(JSONObject response) {
				int code = response.optInt("return_code", -1);
				Map<String, String> map = new HashMap<>();
				// The tracking map reads payBankCard on every reply, including virtual-account
				// payments.
				map.put("bank_card",
						StringUtil.concatNonEmpty(new CharSequence[]{payBankCard.bank_name,
								payBankCard.formatMaskNumber()}));
				if (product != null) {
					map.put("product", String.valueOf(product.product_id));
					map.put("product_name", product.name);
				}
				map.put("amount", amount);
				map.put("origin", SharedPrefsUtil.getString("buy_origin"));
				if (code == 0) {
					map.put("result", getString(R.string.string_success));
					payCode = response.optString("pay_code");
					String message = response.optString("return_message");
					String payMethodText = "virtual_account".equalsIgnoreCase(payAccount)
							? "使用" + getString(R.string.virtual_account)
							: "使用" + payBankCard.bank_name + payBankCard.formatMaskNumber();
					// This map never holds balance_account_amount or purchase_type, so both are
					// passed as null and the confirmation later sends balance "0".
					requestPayWithCard(payMethodText, message, product.name,
							orderId, payCode, password,
							String.valueOf(payAmount), amount,
							params.get("balance_account_amount"), params.get("purchase_type"));
				} else {
					map.put("result", getString(R.string.string_fail));
					showUnsupportedBankDialog(response, bankCardNumber);
				}
				// Only the buy-flow subclasses report. Users needing real-name verification send
				// FirstBuy_SMS, the others BuySMS.
				if (isBuyFlowActivity()) {
					if (product.isGroupPrivilege()) {
						map.put("class", "福卡");
					} else {
						map.put("class", "普通");
					}
					if (QxfApplication.getCurrentUser().need_realname_verify) {
						TrackingUtil.trackEvent(BuyBaseActivity.this, "FirstBuy_SMS", map);
					} else {
						TrackingUtil.trackEvent(BuyBaseActivity.this, "BuySMS", map);
					}
				}
			}

			@Override
			protected boolean interceptError(VolleyError error) {
				return false;
			}
		}, 60);
	}

	/**
	 * Sends the auto-invest SMS again (ProductHttper.submitBalanceOrder); a new payCode replaces
	 * the old one, and the message shows as a snackbar.
	 */
	protected void requestPayRetry(long userId, long productId, String tradePassword, long userBankAccountId, String amount) {
		ProductHttper.submitBalanceOrder(userId, productId, tradePassword, userBankAccountId, amount, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
			@Override
			protected void onSuccess(JSONObject response) {
				// dialog is the listener's own field. It is dismissed before the reply is handled,
				// whatever the code.
				if (dialog != null) {
					dialog.dismiss();
				}
				Log.debug("request_info", response.toString());
				int code = response.optInt("return_code", -1);
				if (code == 0) {
					payCode = response.optString("pay_code");
					String message = response.optString("return_message");
					TopSnackbarUtil.show(BuyBaseActivity.this,message);
				} else {
					showUnsupportedBankDialog(response, "");
				}
			}

			@Override
			protected boolean interceptError(VolleyError error) {
				return false;
			}
		});
	}

	protected void openResultPage(int code, PayResult result, boolean y_pay_auto_renew) {
		// Clears stored real-name info first, whatever code arrives, before picking the result
		// screen.
		SharedPrefsUtil.clearRealNameInfo();
		Intent intent = new Intent();
		Class<?> clazz;
		// Code 0 picks a success screen by product type, checked in the order written. Code 511
		// opens PortfolioPlanFailActivity. Any other code, including 510 from a timeout, opens a
		// pending screen, either the portfolio one for pension or house plans or
		// BuyPendingActivity. product must be non-null.
		if (code == 0) { // 购买成功
			if (product.isFund() || product.isFundCombination()) {
				if (y_pay_auto_renew) {
					clazz = FundAutoInvestBuyResultActivity.class;
				} else {
					clazz = FundHandleResultActivity.class;
					// Only this branch builds its own intent through newIntent. The setClass call
					// below keeps its extras and sets the same class again.
					intent = FundHandleResultActivity.newIntent(this, null,
							getString(R.string.title_fund_buy_result), false,
							getString(R.string.pay_success));
				}
			} else if (product.isZanqianbao()) {
				clazz = ZanqianbaoBuyResultActivity.class;
			} else if (product.isInsurance()) {
				clazz = InsuranceBuyResultActivity.class;
			} else if(product.isSuixinbao()) {
				clazz = SuiXBResultActivity.class;
			} else if(product.isPortfolioPension() || product.isPortfolioHouse()) {
				clazz = PortfolioPlanResultActivity.class;
			} else {
				clazz = BuySuccessActivity.class;
			}
		} else if (code == 511) {
			clazz = PortfolioPlanFailActivity.class;
		}else {
			if(product.isPortfolioPension() || product.isPortfolioHouse()) {
				clazz = PortfolioPlanPendingActivity.class;
			} else {
				clazz = BuyPendingActivity.class;
			}
		}

		intent.setClass(this, clazz);
		// The product goes into the intent only when a subclass turns on putsProductInResult; the
		// default returns false.
		if (putsProductInResult() && product != null) {
			intent.putExtra("product", product);
		}
		// pay_result is attached even when parsing gave null, and the timeout path passes an empty
		// PayResult.
		intent.putExtra("pay_result", result);
		startActivity(intent);
		// The SMS dialog is dismissed before finish so it is not left attached to a finishing
		// activity.
		if (smsCodeDialog != null) {
			smsCodeDialog.dismiss();
		}
		finish();
	}

	protected Map<String, String> getTrackingMap() {
		// Builds a fresh map on each call. If any step throws, for example when no user is cached,
		// the exception is printed and the map holds only what was put before it, which is empty
		// in that case.
		User user = QxfApplication.getCurrentUser();
		Map<String, String> trackingParams = new HashMap<>();
		try {
			trackingParams.put("user_id", String.valueOf(user.user_id));
			if (product != null) {
				trackingParams.put("product", String.valueOf(product.product_id));
			}
			trackingParams.put("origin", SharedPrefsUtil.getString("buy_origin"));
			if (payBankCard != null) {
				// The card entry joins the bank name and the raw masked number directly. The other
				// tracking paths use formatMaskNumber instead.
				trackingParams.put("bank_card", payBankCard.bank_name + payBankCard.bank_card_mask_number);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.debug("TA tracking:" + trackingParams.toString());
		return trackingParams;
	}

	@Override
	public String getPageTitle() {
		// The seven buy-flow subclasses share one page title for tracking. Other subclasses fall
		// back to BaseActivity's title.
		if (this instanceof BuyActivity
				|| this instanceof LiquidateBuyActivity
				|| this instanceof BuyPortfolioPlanActivity
				|| this instanceof BuyHJSActivity
				|| this instanceof FirstBuyActivity
				|| this instanceof FirstBuyHJSActivity
				|| this instanceof FirstBuyLiquidateActivity) {
			return "支付页";
		}
		return super.getPageTitle();
	}

	protected Map<String, String> getPageParams() {
		Map<String, String> map = new HashMap<>();
		// getToolbarTitleText must return non-null text, because toString is called on it.
		map.put("page", getToolbarTitleText().toString());
		return map;
	}

	@Override
	public void onClick(View v) {
		// 选择优惠券
		if (v.getId() == R.id.view_select_coupon) {
			if (couponDialog != null) {
				couponDialog.markSelected(selectedCoupon);
				couponDialog.show();
			} else {
				Intent intent = createIntentFor(CouponListActivity.class);
				if (selectedCoupon != null) {
					intent.putExtra("selected_coupon", selectedCoupon);
				}
				startActivityForResult(intent, requestCodeCoupon);
				TrackingUtil.trackClick(this, "选择优惠券");
			}
		}
	}

	/**
	 * Redraws the title and rate subtitle with the "支付" prefix, for a zero
	 * amount.
	 */
	protected void redrawInterestDisplay(String iAmount) {
		refreshInterestDisplay(iAmount, true);
	}

	protected void refreshInterestDisplay(String iAmount, boolean isRedrawTitle) {
		if (product == null)
			return;
		// isRedrawTitle true gives the "支付" prefix and false gives "购买". The title is set even for
		// the product types that return early below.
		setTitle((isRedrawTitle ?  "支付":"购买") + product.name);
		// Fund, fund-combination and portfolio products keep whatever subtitle they already have.
		if (product.isFund() || product.isFundCombination()
				|| product.isPortfolioHouse() || product.isPortfolioPension()) {
			return;
		} else if (product.isFangDaiBao()) {
			// FangDaiBao uses the expected payback text from fangDaiBaoDetail, which
			// readFangDaiBaoDetail must have filled.
			setSubTitle(fangDaiBaoDetail.expect_payback_date_desc);
		} else {
			StringBuilder annualRateStr = new StringBuilder();
			if (!TextUtils.isEmpty(product.annual_rate_tip)) {
				// The last two characters of annual_rate_tip are dropped before the rate. For
				// example, a 6-character tip keeps its first 4.
				annualRateStr.append(product.annual_rate_tip.substring(0, product.annual_rate_tip.length() - 2));
			}
			annualRateStr.append(product.annual_rate_str);
			// A selected coupon adds its add-rate text for the step matching iAmount, if that step
			// has non-empty text.
			if (selectedCoupon != null) {
				Coupon.AddUnitInterestStep step = BuyUtil.findAddInterestStep(iAmount, selectedCoupon.add_unit_interest_steps);
				if (step != null && !TextUtils.isEmpty(step.add_annual_rate_str)) {
					annualRateStr.append(step.add_annual_rate_str);
				}
			}
			setSubTitle(annualRateStr.toString());
			// The help icon and click listener are set only when the QA text exists and a subtitle
			// view is present. Clicking shows interest_banner_tip_qa in a dialog.
			if (!TextUtils.isEmpty(product.interest_banner_tip_qa) && subTitleView != null) {
				Drawable drawable = Util.getDrawableCompat(this, R.drawable.ic_explain);
				subTitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				subTitleView.setCompoundDrawablePadding(Util.getDimensionPixels(R.dimen.margin_5));
				subTitleView.setOnClickListener((view) -> {
                    DialogUtil.buildMessageDialogRes(BuyBaseActivity.this, product.interest_banner_tip_qa,R.string.bt_confirm, null);
                });
			}
		}
	}

	protected CharSequence buildAnnualRateText(String amount) {
		if (product == null)
			return "";
		SpannableStringBuilder builder = new SpannableStringBuilder("");
		builder.append(product.annual_rate_tip);
		// The red span starts after the tip, so only the rate and any coupon add-rate are
		// coloured.
		int start = builder.length();
		builder.append(product.annual_rate_str);
		if (selectedCoupon != null) {
			Coupon.AddUnitInterestStep step = BuyUtil.findAddInterestStep(amount, selectedCoupon.add_unit_interest_steps);
			if (step != null && !TextUtils.isEmpty(step.add_annual_rate_str)) {
				builder.append(step.add_annual_rate_str);
			}
		}
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Util.getColorSafe(this, R.color.g_red));
		builder.setSpan(colorSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	protected CharSequence buildInterestText(String amountText, double oldInterest) {
		// Suixinbao products get an empty label, as does a missing product.
		if (product == null || product.isSuixinbao()) {
			return "";
		}
		SpannableStringBuilder builder = new SpannableStringBuilder("");
		if (!TextUtils.isEmpty(product.interest_tip)) {
            builder.append(product.interest_tip);
		} else {
            builder.append("参考回报");
		}
		// Ensures exactly one separating space when the tip does not already end with one.
		if (!builder.toString().endsWith(" ")) {
			builder.append(" ");
		}
		int start = builder.length();
		CharSequence rateText = buildRateText(amountText, oldInterest);
		builder.append(rateText);
		// The rate is red when the amount parses above 0 and grey otherwise. An empty or
		// non-numeric amount counts as 0.
		if (StringUtil.parseDoubleOrZero(amountText) > 0) {
			builder.setSpan(new ForegroundColorSpan(Util.getColorSafe(this, R.color.g_red)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			builder.setSpan(new ForegroundColorSpan(Util.getColorSafe(this, R.color.color_aaaaaa)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// A "look detail" link is added only when annual_rate intro items exist. Clicking it opens
		// AnnualRateDetailDialog with those items, and the link is drawn without an underline.
		final List<KeyValue> rateItems = KeyValueUtil.filterById(product.product_intro_items, "annual_rate");
		if (rateItems != null && rateItems.size() > 0) {
			start = builder.length();
			builder.append(getString(R.string.look_detail));
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					AnnualRateDetailDialog rateDetailDialog = new AnnualRateDetailDialog(BuyBaseActivity.this);
					rateDetailDialog.populate(rateItems);
					rateDetailDialog.show();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			};
			builder.setSpan(clickableSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(Util.getColorSafe(this, R.color.f_link)),
					start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// A help icon is appended only when interest_tip_qa is set. Clicking it shows that text in
		// a dialog.
		if (!TextUtils.isEmpty(product.interest_tip_qa)) {
			StringFormatUtil.appendHelpIcon(this, builder, view -> {
				DialogUtil.buildMessageDialogRes(BuyBaseActivity.this, product.interest_tip_qa,
						R.string.bt_confirm, null);
			});
		}
		return builder;
	}

	private CharSequence buildRateText(String amountText, double oldInterest) {
		// Empty input gives the fixed "¥ 0.00" with no product lookup.
		if (product == null || TextUtils.isEmpty(amountText))
			return "¥ 0.00";
		double unit_interest = product.unit_interest;
		double add_unit_interest = 0;
		CharSequence add_interest = "";
		if (selectedCoupon != null) {
			// Coupon extra interest is the add_unit_interest of the step matching the amount. It
			// is formatted on its own and appended after "+" only when above 0.
			Coupon.AddUnitInterestStep step = BuyUtil.findAddInterestStep(amountText, selectedCoupon.add_unit_interest_steps);
			if (step != null) {
				add_unit_interest = step.add_unit_interest;
			}
		}
		if (add_unit_interest > 0) {
			add_interest = formatInterest(amountText, add_unit_interest);
		}
		// YueXiTong and YueYingBao products use the caller's oldInterest instead of any product
		// rate, and they return before the step and range checks below.
		if (product.isYueXiTong() || product.isYueYingBao()) {
            CharSequence interestStr = formatInterest(amountText, oldInterest);
            if (TextUtils.isEmpty(add_interest)) {
                return "¥ " + interestStr;
            } else {
                return "¥ " + interestStr + "+" + add_interest;
            }
		}
		// Tiered products use the step matching the amount, falling back to unit_interest. For
		// example, amountText "10000" with unit 0.05 gives 500 cents, which formatYuanAmount shows
		// as 5 yuan.
		if (product.unit_interest_steps != null) {
			InterestStep step = BuyUtil.findInterestStep(amountText, product);
			if (step != null) {
				unit_interest = step.unit_interest;
			}
			CharSequence interestStr = formatInterest(amountText, unit_interest);
			if (!TextUtils.isEmpty(add_interest)) {
				return "¥ " + interestStr + "+" + add_interest;
			} else {
				return "¥ " + interestStr;
			}
		} else if (product.max_unit_interest > 0) {
			CharSequence minInterest = formatInterest(amountText, product.min_unit_interest);
			CharSequence maxInterest = formatInterest(amountText, product.max_unit_interest);
			if (!TextUtils.isEmpty(add_interest)) {
				return "¥ " + minInterest + "+" + add_interest + "~¥ " + maxInterest + "+" + add_interest;
			} else {
				return "¥ " + minInterest + "~" + maxInterest;
			}
		}
		CharSequence interestStr = formatInterest(amountText, unit_interest);
		if (!TextUtils.isEmpty(add_interest)) {
			return "¥ " + interestStr + "+" + add_interest;
		} else {
			return "¥ " + interestStr;
		}
	}

	protected CharSequence formatInterest(String amountText, double unitInterest) {
		if (product == null || TextUtils.isEmpty(amountText))
			return "0.00";
		// amountText is cents as text and must be numeric, or the BigDecimal constructor throws.
		// new BigDecimal(double) keeps the rate's exact binary value, and the product is turned
		// back into a double before formatting.
		BigDecimal interestDecimal = new BigDecimal(amountText);
		BigDecimal unit_interest = new BigDecimal(unitInterest);
		return formatYuanAmount(interestDecimal.multiply(unit_interest).doubleValue());
	}

	protected void bindPaybackInfo(TextView tvInterest, String amount, PaybackInfoView view) {
		if (product == null) {
            return;
        }
		SpannableStringBuilder builder = new SpannableStringBuilder("");
		boolean appended = false;
		// YueXiTong and YueYingBao show the extra text of the payback step for the amount, falling
		// back to the smallest step. Tiered products show the matching step's annual_rate_str, or
		// the minimum step's.
		if ((product.isYueXiTong() || product.isYueYingBao()) && product.yuexitong_payback_info != null) {
			KeyValue keyValue = BuyUtil.findKeyValueByAmount(amount, product.yuexitong_payback_info.unit_interest_steps);
			if (keyValue == null) {
				keyValue = BuyUtil.findMinKeyValue(product.yuexitong_payback_info.unit_interest_steps);
			}
			if (keyValue != null && !TextUtils.isEmpty(keyValue.extra)) {
				builder.append(keyValue.extra);
				appended = true;
			}
		} else if (product.unit_interest_steps != null) {
			InterestStep interestStep = BuyUtil.findInterestStep(amount, product);
			if (interestStep == null) {
				interestStep = BuyUtil.findMinInterestStep(product);
			}
			if (interestStep != null) {
				builder.append(interestStep.annual_rate_str);
				appended = true;
			}
		}
		// The coupon add-rate and the prefix are added only if a rate was appended. The prefix is
		// inserted in front after the rate is built, so the red span starts at prefix.length() and
		// covers the rate and the add-rate.
		if (appended) {
			if (selectedCoupon != null) {
				Coupon.AddUnitInterestStep step = BuyUtil.findAddInterestStep(amount, selectedCoupon.add_unit_interest_steps);
				if (step != null && !TextUtils.isEmpty(step.add_annual_rate_str)) {
					builder.append(step.add_annual_rate_str);
				}
			}
			String prefix = getString(R.string.current_refer_annual_rate);
			builder.insert(0, prefix);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Util.getColorSafe(this, R.color.g_red));
			builder.setSpan(colorSpan, prefix.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append("，");
		}
		// With interest_tip, the computed interest from calcInterestText is coloured red and
		// followed by "元。".
		if (!TextUtils.isEmpty(product.interest_tip)) {
			builder.append(product.interest_tip);
			int start = builder.length();
			builder.append(calcInterestText(amount, view));
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Util.getColorSafe(this, R.color.g_red));
			builder.setSpan(colorSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append("元。");
		}
		// When no interest tip followed, the trailing "，" added after the rate is removed.
		if (builder.toString().endsWith("，"))
			builder.delete(builder.length() - 1, builder.length());
		boolean flag = false;
		final List<KeyValue> rateItems = KeyValueUtil.filterById(product.product_intro_items, "annual_rate");
		if (rateItems != null && rateItems.size() > 0) {
			int start = builder.length();
			builder.append(getString(R.string.look_detail));
			ClickableSpan clickableSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					AnnualRateDetailDialog rateDetailDialog = new AnnualRateDetailDialog(BuyBaseActivity.this);
					rateDetailDialog.populate(rateItems);
					rateDetailDialog.show();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			};
			builder.setSpan(clickableSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(Util.getColorSafe(this, R.color.f_link)), start,
					builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (!TextUtils.isEmpty(product.interest_tip_qa)) {
			flag = true;
			builder.append(" ");
			final int start = builder.length();
			// "[imageSpan]" is placeholder text that the ClickableImageSpan draws over with the
			// explain icon. Its span covers exactly those characters.
			builder.append("[imageSpan]");
			Drawable drawable = Util.getDrawableCompat(this, R.drawable.ic_explain);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ClickableImageSpan span = new ClickableImageSpan(drawable) {

				@Override
				public void onClick(View widget) {
					DialogUtil.buildMessageDialogRes(BuyBaseActivity.this, product.interest_tip_qa
							, R.string.bt_confirm, null);
				}
			};
			builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tvInterest.setText(builder);
		// ClickableMovementMethod is set only when the help icon was added, so that icon receives
		// taps.
		if (flag) {
			tvInterest.setMovementMethod(ClickableMovementMethod.getInstance());
		}
	}

	protected String calcInterestText(String amount, PaybackInfoView view) {
		if (product == null)
			return "";
		// An empty amount gives "0.00". A missing product gives "".
		if(TextUtils.isEmpty(amount)) {
			return "0.00";
		}
		double add_unit_interest = 0;
		if (selectedCoupon != null) {
			Coupon.AddUnitInterestStep step = BuyUtil.findAddInterestStep(amount, selectedCoupon.add_unit_interest_steps);
			if (step != null) {
			 	add_unit_interest = step.add_unit_interest;
			}
		}
		StringBuilder interestText = new StringBuilder();
		// Every branch multiplies the amount in cents by a unit rate plus the coupon's
		// add_unit_interest. YueYingBao and YueXiTong take the rate from the PaybackInfoView
		// selection, and only when a view is passed. For example, amount "100000" with rate 0.02
		// and add 0.01 gives about 3000 cents, shown as 30.
		if ((product.isYueYingBao() || product.isYueXiTong()) && view != null) {
			double unit_interest = view.getSelectedInterest();
			unit_interest += add_unit_interest;
			interestText.append(formatYuanAmount(new BigDecimal(amount).multiply(new BigDecimal(unit_interest)).doubleValue()));
		} else if (product.unit_interest_steps != null) {
			double userInterest;
			InterestStep interestStep = BuyUtil.findInterestStep(amount, product);
			// With no step matching the amount, the product's base unit_interest is used.
			if (interestStep != null) {
				userInterest = interestStep.unit_interest + add_unit_interest;
			} else {
				userInterest = product.unit_interest + add_unit_interest;
			}
			interestText.append(formatYuanAmount(new BigDecimal(amount).multiply(new BigDecimal(userInterest)).doubleValue()));
		} else if (product.isFangDaiBao()) {
			// FangDaiBao takes its rate from fangDaiBaoDetail, which must be non-null.
			double userInterest = fangDaiBaoDetail.unit_interest + add_unit_interest;
			interestText.append(formatYuanAmount(new BigDecimal(amount).multiply(new BigDecimal(userInterest)).doubleValue()));
		} else {
			double unit_interest = product.unit_interest + add_unit_interest;
			double max_unit_interest = product.max_unit_interest;
			// A positive max rate produces "min~max", with the coupon add applied to both ends.
			if (max_unit_interest > 0) {
				double min_unit_interest = product.min_unit_interest + add_unit_interest;
				max_unit_interest = product.max_unit_interest + add_unit_interest;
				interestText.append(formatYuanAmount(new BigDecimal(amount).multiply(new BigDecimal(min_unit_interest)).doubleValue()));
				interestText.append("~");
				interestText.append(formatYuanAmount(new BigDecimal(amount).multiply(new BigDecimal(max_unit_interest)).doubleValue()));
			} else {
				interestText.append(formatYuanAmount(new BigDecimal(amount).multiply(new BigDecimal(unit_interest)).doubleValue()));
			}
		}
		return interestText.toString();
	}

	public String formatYuanAmount(double amountCents) {
		String amount = "0.00";
		// The input is in cents and divided by 100 before DecimalUtil.formatAmount. Zero, negative
		// and NaN inputs give "0.00", as does a NumberFormatException from formatting.
		if (amountCents > 0) {
			try {
				amount = DecimalUtil.formatAmount(amountCents / 100);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return amount;
	}

	protected String getPayPassword() {
		String password = "";
		// Returns the encrypted password only when the user needs a trade password and the dialog
		// exists. Otherwise it returns "", which the request builders still send.
		if (QxfApplication.getCurrentUser().need_trade_password && tradePasswordDialog != null) {
			password = tradePasswordDialog.getEncryptedPassword();
		}
		return password;
	}

	protected void showUpgradeTip(TextView upgradeTipView, BankCard card) {
		if (upgradeTipView == null)
			return;
		// The tip row is hidden when there is no card or no upgrade_tip. Otherwise colour tags in
		// the tip are rendered in g_red.
		if (card == null || TextUtils.isEmpty(card.upgrade_tip)) {
			upgradeTipView.setVisibility(View.GONE);
		} else {
			upgradeTipView.setVisibility(View.VISIBLE);
			CharSequence tip = StringFormatUtil.applyColorTags(card.upgrade_tip, Util.getColorSafe(upgradeTipView.getContext(), R.color.g_red));
			upgradeTipView.setText(tip);
		}
	}

	protected void bindProtocol(final ProtocolEntity protocol, ProtocolView protocolView) {
		// The contract URL is cleared first so a URL from an earlier protocol does not carry over.
		protocolView.setContractUrl(null);
		if (protocol == null) {
			// With no protocol, the row is hidden but marked checked, so agreement checks pass.
			protocolView.setChecked(true);
			protocolView.setVisibility(View.GONE);
			return;
		}

		// A contract URL makes both the linked text and the contract control open WebActivity
		// under request code 7315, sliding in from the bottom.
		if (!TextUtils.isEmpty(protocol.contract_url)) {
			protocolView.setContractUrl(protocol.contract_url);
			protocolView.setChecked(protocol.is_selected);
			protocolView.setText(StringFormatUtil.linkify(protocolView.getTextView(), protocol.protocol_content, R.color.f_link, this, v -> {
				startActivityForResult(new Intent(BuyBaseActivity.this, WebActivity.class).putExtra("url", protocol.contract_url), 7315);
				overridePendingTransition(R.anim.in_from_bottom, 0);
				TrackingUtil.trackClick(this, "服务协议");
			}));
			protocolView.setContractClickListener(v -> {
				startActivityForResult(new Intent(BuyBaseActivity.this, WebActivity.class).putExtra("url", protocol.contract_url), 7315);
				overridePendingTransition(R.anim.in_from_bottom, 0);
				TrackingUtil.trackClick(this, "服务协议");
			});
		} else if (protocol.contents != null && protocol.contents.length >= 2) {
			protocolView.setText(StringFormatUtil.applyColorTags(protocol.protocol_content, Util.getColorSafe(this, R.color.f_link)));
			protocolView.setProtocolList(protocol.contents);
			protocolView.setChecked(protocol.is_selected);
		} else {
			protocolView.setText(StringFormatUtil.setServiceProtocolLink(protocolView.getTextView(), protocol.protocol_content, protocol.h5, R.color.f_link, this));
			protocolView.setChecked(protocol.is_selected);
		}
	}

	/**
	 * True when the agreement must be read first and is not yet checked,
	 * which is when paying should stop.
	 */
	protected boolean mustReadProtocolFirst(ProtocolView protocolView) {
		return protocolView != null && !protocolView.isChecked() && protocolView.isNeedReadBeforeAgree();
	}

	protected void openProtocolPage(ProtocolView protocolView) {
		if (protocolView == null)
			return;
		// Opens the contract only when it must be read first. next_step=pay is appended to the
		// URL, and request code 7316 lets the caller tell this launch apart from 7315.
		if (protocolView.isNeedReadBeforeAgree()) {
			startActivityForResult(new Intent(BuyBaseActivity.this, WebActivity.class).putExtra("url", UrlUtil.appendQueryParam(protocolView.getContractUrl(), "next_step", "pay")), 7316);
			overridePendingTransition(R.anim.in_from_bottom, 0);
		}
	}

	protected int getSelectedPayIndex(PayModeView payModeView, boolean hasVirtualAccountOption) {
		// Virtual account takes index 0. Otherwise the index is the position of the selected card
		// in the cached list, plus one when a virtual-account row comes first. For example, with
		// cards [A, B, C], card B and a virtual row, the index is 2. An unmatched card gives 0, or
		// 1 with the virtual row.
		if("virtual_account".equalsIgnoreCase(payModeView.getPayMode())) {
			return 0;
		}
		long payCardBankCardId = payModeView.getPayCard() != null ? payModeView.getPayCard().user_bank_account_id : 0;
		BankCard[] bankCards = QxfApplication.getCurrentUser().success_pay_bank_cards;
		if (bankCards == null) {
			return 0;
		}
		int selection = 0;
		for (int i = 0; i < bankCards.length; i++) {
			if (bankCards[i].user_bank_account_id == payCardBankCardId) {
				selection = i;
				break;
			}
		}
		if (hasVirtualAccountOption) {
			selection++;
		}
		return selection;
	}

	protected String getTrimmedText(EditText editText) {
		// A null EditText passes null to ensureLeadingZero. Otherwise the text is trimmed first.
		String text = editText != null ? editText.getText().toString().trim() : null;
		return StringUtil.ensureLeadingZero(text);
	}

	/**
	 * 风险揭示
	 */
	protected void showDisclaimer(LinearLayout disclaimerView, Product product) {
		// 风险揭示展示
		if (disclaimerView == null || product == null) {
			// The product parameter hides the product field, so the disclaimer is built for the
			// product passed in.
			return;
		}
		// Clears the container on every call so repeated calls do not stack disclaimers. Nothing
		// is added when the inflater returns null.
		disclaimerView.removeAllViews();
		ProductDisclaimerInflater disclaimerInflater = new ProductDisclaimerInflater();
		View inflatedDisclaimer = disclaimerInflater.inflateView(this, disclaimerView, product);
		if (inflatedDisclaimer != null) {
			disclaimerView.addView(inflatedDisclaimer);
		}
    }

	/**
	 * 底部保障
	 */
	protected void showGuaranteeTip(LinearLayout flGuarantee, String guaranteeText) {
		if(flGuarantee == null) {
			return;
		}
		// Empty text hides the container. Otherwise it is shown and its contents are replaced with
		// one inflated guarantee row.
		if(TextUtils.isEmpty(guaranteeText)) {
			flGuarantee.setVisibility(View.GONE);
			return;
		}

		flGuarantee.setVisibility(View.VISIBLE);
		flGuarantee.removeAllViews();
		View view = LayoutInflater.from(this).inflate(R.layout.layout_guarantee_below, flGuarantee, false);
		TextView tvInterest = (TextView) view.findViewById(R.id.tv_fund_inc_explain);
		tvInterest.setText(guaranteeText);
		flGuarantee.addView(view);
	}

	/**
	 * 推荐投资金额
	 */
	protected void checkRecommendAmount(FundFeeView feeView, String amount) {
		if (product == null) {
			return;
		}

		KeyValue recommendAmount = product.recommend_amount;
		if (recommendAmount == null) {
			return;
		}

		if (TextUtils.isEmpty(amount)) {
			return;
		}

		try {
			long amountCents = DecimalUtil.parseCents(amount);
			// recommend_amount.extra is read as cents. For example, extra "100000" with input
			// "500" gives 50000 < 100000, so the fee view shows recommend_amount.value. A
			// NumberFormatException from either value is printed and ignored.
			if (amountCents < Double.valueOf(recommendAmount.extra)) {
				feeView.setSingleFeeText(recommendAmount.value);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	protected long getPayableAmount(EditText amountEditText, BonusAndCouponView bcView) {
		Bonus bonus = null;
		if(bcView != null) {
			bonus = bcView.getBonus();
		}
		// The bonus comes from the view, which may differ from selectedBonus. The coupon always
		// comes from selectedCoupon.
		String amount = getTrimmedText(amountEditText);
		return calcPayableAmount(amount, bonus);
	}

	protected long calcPayableAmount(String amount, Bonus bonus) {
		// Subtracts calcDiscountAmount from the parsed amount with no floor. For example, 100000
		// with an applicable coupon of 1000 and a bonus of 500 gives 98500, and a discount larger
		// than the amount gives a negative result.
		long amountValue = BuyUtil.parseAmount(amount);
		long discountAmount = calcDiscountAmount(selectedCoupon, amount, bonus);
		return amountValue - discountAmount;
	}

	public void addBottomTips(ViewGroup container) {
		if (container == null) {
			return;
		}
		// Adds one inflated credit tips view to the container. Nothing is added when the container
		// is null or the inflater returns no view.
		CreditAdditionBottomTipsInflater additionBottomTipsInflater = new CreditAdditionBottomTipsInflater();
		View additionView = additionBottomTipsInflater.inflateView(this, container, null);
		if (additionView== null) {
			return;
		}
		container.addView(additionView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// First-time buyers are skipped. Otherwise buyResult 1 reports success, 0 reports failure,
		// and -1 (no product) reports nothing.
		if (!isFirstBuy) {
			if (buyResult == 1) {
				Log.debug("buy", "success");
				Map<String, String> params = new HashMap<>();
				params.put("result", getString(R.string.string_success));
				TrackingUtil.trackEvent(this, "Buy", params);
			} else if (buyResult == 0) {
				Log.debug("buy", "fail");
				Map<String, String> params = new HashMap<>();
				params.put("result", getString(R.string.string_fail));
				TrackingUtil.trackEvent(this, "Buy", params);
			}
		}
	}

	/**
	 * Hook that receives a card bound from the bank-card picker path (dialogSelection 1 or request
	 * 3021). It does nothing by default.
	 */
	protected void onBankCardAdded(BankCard card) {}

	/**
	 * Hook that receives a card bound from the pay-mode picker path (dialogSelection 0 or request
	 * 3020). It does nothing by default.
	 */
	protected void onBankCardPicked(BankCard card) {}

	protected boolean putsProductInResult() {
		return false;
	}

	/**
	 * Result of the fund-account SMS steps. onSuccess gets fund_sms_code and an optional
	 * bank_card, and onFailure gets the raw reply under "result".
	 */
	public interface OnCreateFundAccountCallback {
		void onSuccess(Bundle args);
		void onFailure(Bundle args);
	}

	/**
	 * Extra key-value pairs a subclass wants in page tracking and in the card-reload request. null
	 * means none.
	 */
	protected Map<String, String> getExtraParams() {
		return null;
	}

	/**
	 * Lets a subclass redraw after refreshCoupons has replaced coupons and bonuses.
	 */
	public interface IUIChainReaction {
		void onCouponsReloaded();
	}

	/**
	 * Runs once a confirmation reply is accepted and before the result page starts, giving a
	 * subclass a chance to react while the activity is still open.
	 */
	public interface OnPayDoCallback {
		void onPayDone();
	}
}
