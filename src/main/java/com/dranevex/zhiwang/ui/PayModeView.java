/*
 * A LinearLayout that lets the buyer pay from either a bank card or an account balance
 * ("virtual_account"). When paying from balance it also shows how much is still missing and a card
 * to top up with. bindProduct reads the product's pay_account entries and sets balanceOnly and
 * hideRecharge first, because showBankCard, showVirtualAccount and the recharge methods all read
 * those flags. showVirtualAccount stores the balance and recharge tip, then setAmount and
 * updateRechargeCard work out the shortfall through calculatePayAmount. Coupon and bonus changes
 * arrive through DiscountObserver and redo that step with the stored amount text. The getters
 * report the mode, card and account id the order should use.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.listener.DiscountObserver;
import com.dranevex.zhiwang.ui.buy.ProductDescriptionElementView;
import com.dranevex.zhiwang.ui.buy.ProductSelectElementView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class PayModeView extends LinearLayout implements View.OnClickListener, DiscountObserver {
	private ProductSelectElementView payModeSelectView;
	private ProductDescriptionElementView rechargeHintView;
	private ProductSelectElementView rechargeCardSelectView;
	private ProductDescriptionElementView defaultCardHintView;
	private KeyValue[] virtualAccountValues;
	private BankCard bankCard;
	private KeyValue rechargeTip;
	/**
	 * Holds "bank_card" or "virtual_account"; every check on it uses equalsIgnoreCase.
	 */
	private String payMode = "bank_card";
	/**
	 * Parsed from the virtual_account entry's extra and subtracted from cent amounts in
	 * calculatePayAmount, so it is read in the same unit.
	 */
	private long balance = 0;
	private OnClickListener payModeListener;
	private OnClickListener rechargeCardListener;
	private BankCard rechargeCard;
	/**
	 * Last amount passed to setAmount, kept so coupon and bonus callbacks can recompute the
	 * shortfall without a new amount.
	 */
	private String amountText;

	private Product product;
	private Coupon coupon;
	private Bonus bonus;
	/**
	 * When true, the recharge row and hint stay hidden and calculatePayAmount returns 0; when
	 * balanceOnly is true, the pay-mode row cannot be switched.
	 */
	private boolean hideRecharge = false;
	private boolean balanceOnly = false;
	private boolean rechargeLinkShown = false;

	public PayModeView(Context context) {
		this(context, null);
	}

	public PayModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@TargetApi(11)
	public PayModeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	@TargetApi(21)
	public PayModeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	private void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_pay_mode, this);
		payModeSelectView = view.findViewById(R.id.view_select_pay_mode);
		rechargeCardSelectView = view.findViewById(R.id.view_recharge_card);
		rechargeHintView = view.findViewById(R.id.view_recharge_hint);
		defaultCardHintView = view.findViewById(R.id.view_default_card_hint);
		payModeSelectView.setOnClickListener(this);
		rechargeCardSelectView.setOnClickListener(this);
	}

	public void setProduct(Product product, BankCard defaultCard) {
		// An amount of "0" means the balance path starts with nothing to top up unless the balance
		// is negative.
		bindProduct(product, defaultCard, "0");
	}

	public void bindProduct(Product product, BankCard defaultCard, String amount) {
		this.product = product;
		if (product == null) {
			// 没有产品时默认使用银行卡
			balanceOnly = false;
			hideRecharge = true;
			showBankCard(defaultCard);
			return;
		}

		// With no pay_account list, bank card is the only option and recharge is hidden.
		if (product.pay_account == null) {
			balanceOnly = false;
			hideRecharge = true;
			showBankCard(defaultCard);
			return;
		}

		KeyValue bankCard = KeyValueUtil.findById(product.pay_account, "bank_card");
		KeyValue mode = KeyValueUtil.findById(product.pay_account, "mode");

		// A missing mode entry is treated as "0", the plain bank-card case.
		if (mode == null) {
			mode = new KeyValue();
			mode.value = "0";
		}

		// Modes "1" and "2" force the balance view, with recharge hidden or allowed. Mode "0"
		// forces the bank card. Modes "4" and "3" fall through with recharge allowed or hidden.
		// Any other value keeps the flags from the previous call and also falls through.
		if ("1".equalsIgnoreCase(mode.value)) {
			balanceOnly = true;
			hideRecharge = true;
			showVirtualAccount(product.pay_account, defaultCard, amount);
			return;
		} else if ("0".equalsIgnoreCase(mode.value)) {
			balanceOnly = false;
			hideRecharge = true;
			showBankCard(defaultCard);
			return;
		} else if ("2".equalsIgnoreCase(mode.value)) {
			balanceOnly = true;
			hideRecharge = false;
			showVirtualAccount(product.pay_account, defaultCard, amount);
			return;
		} else if ("4".equalsIgnoreCase(mode.value)) {
			balanceOnly = false;
			hideRecharge = false;
		}  else if("3".equalsIgnoreCase(mode.value)) {
			balanceOnly = false;
			hideRecharge =true;
		}

		// For the fall-through modes, a bank_card entry whose extra is "1" picks the card;
		// otherwise the balance view is shown.
		if (bankCard != null && "1".equalsIgnoreCase(bankCard.extra))
			showBankCard(defaultCard);
		else
			showVirtualAccount(product.pay_account, defaultCard, amount);
	}

	/**
	 * Clears the balance-side fields so getPayCard, isPayCardSelected and getUserBankAccountID
	 * answer for the card alone.
	 */
	public void showBankCard(final BankCard bankCard) {
		this.bankCard = bankCard;
		payMode = "bank_card";
		virtualAccountValues = null;
		rechargeCard = null;

		if (bankCard != null) {
			payModeSelectView.setContent(
					getContext().getString(R.string.pay_mode_bankcard),
					StringUtil.concatNonEmpty(new CharSequence[]{bankCard.bank_name, bankCard.formatMaskNumber()}),
					bankCard.tip);
		} else {
			// With no card, the row prompts the user to add a bank instead of showing a masked
			// number.
			payModeSelectView.setContent(
					getContext().getString(R.string.pay_mode_bankcard),
					getContext().getString(R.string.add_bank));
		}

		// A card_tip gets a help icon whose tap opens showExclusiveCardHelp, which reads the
		// bankCard field set above.
		if (bankCard != null && !TextUtils.isEmpty(bankCard.card_tip)) {
			SpannableStringBuilder title = new SpannableStringBuilder(bankCard.card_tip);
			defaultCardHintView.setMovementMethod(ClickableMovementMethod.getInstance());
			StringFormatUtil.appendHelpIcon(getContext(), title,
					new OnClickListener() {
				@Override
				public void onClick(View v) {
					showExclusiveCardHelp();
				}
			});
			defaultCardHintView.setDescription(title);
			defaultCardHintView.setVisibility(View.VISIBLE);
		} else {
			defaultCardHintView.setVisibility(View.GONE);
		}

		hideRechargeViews();

		// The arrow is hidden in balance-only mode, where onClick also ignores taps on this row.
		payModeSelectView.setSelectIconVisible(!balanceOnly);
		if (bankCard != null && bankCard.is_bound_to_asset && payModeListener == null) {
			// 绑定到资产时，如果没有传入点击监听，则隐藏箭头
			payModeSelectView.setSelectIconVisible(false);
		}
	}

	/**
	 * Clears bankCard so card-side getters do not report a card left over from an earlier
	 * showBankCard call.
	 */
	public void showVirtualAccount(KeyValue[] virtualAccountValues, final BankCard rechargeBank, String amount) {
		this.virtualAccountValues = virtualAccountValues;
		payMode = "virtual_account";

		bankCard = null;
		defaultCardHintView.setVisibility(View.GONE);

		KeyValue values = KeyValueUtil.findById(this.virtualAccountValues, "virtual_account");
		// Without a virtual_account entry this returns with payMode already switched but the row,
		// balance and recharge views left as they were.
		if (values == null)
			return;

		KeyValue rechargeTip = KeyValueUtil.findById(this.virtualAccountValues, "recharge_tip");
		// A missing or non-numeric extra leaves the balance at 0.
		balance = StringUtil.parseLongOrZero(values.extra);
		this.rechargeTip = rechargeTip;
		payModeSelectView.setContent(getContext().getString(R.string.pay_mode_balance), values.value);

		// The recharge card must be set before setAmount, which reads the balance and rechargeTip
		// stored just above.
		setRechargeCard(rechargeBank);
		setAmount(amount);

		payModeSelectView.setSelectIconVisible(!balanceOnly);
	}

	/**
	 * When recharge is hidden, the rechargeCard field is not updated; getPayCard and
	 * getUserBankAccountID ignore it in that case anyway.
	 */
	public void setRechargeCard(final BankCard rechargeBank) {
		if (hideRecharge) {
			rechargeCardSelectView.setEnableSelect(false);
			rechargeCardSelectView.setVisibility(View.GONE);
			return;
		}

		this.rechargeCard = rechargeBank;
		rechargeCardSelectView.setVisibility(View.VISIBLE);
		if (rechargeBank == null) {
			rechargeCardSelectView.setContent(getContext().getString(R.string.balance_charge),
			                                  getContext().getString(R.string.please_choose));
		} else {
			rechargeCardSelectView.setContent(
					getContext().getString(R.string.balance_charge),
					StringUtil.concatNonEmpty(new CharSequence[]{rechargeCard.bank_name, rechargeCard.formatMaskNumber()}),
					rechargeBank.tip);
		}
	}

	public void setAmount(String amount) {
		amountText = amount;
		updateRechargeCard(amount);
	}

	/**
	 * Recomputes the shortfall and shows either a recharge hint and card selector or nothing;
	 * onBonusUpdated and onCouponUpdated also call it.
	 */
	private void updateRechargeCard(String amount) {
		if (hideRecharge) {
			rechargeCardSelectView.setEnableSelect(false);
			rechargeCardSelectView.setVisibility(View.GONE);
			rechargeHintView.setVisibility(View.GONE);
			return;
		}

		// In bank-card mode the recharge views keep the hidden state set by hideRechargeViews.
		if ("bank_card".equalsIgnoreCase(payMode))
			return;

		rechargeHintView.setVisibility(View.VISIBLE);
		final long amountCents = DecimalUtil.parseCents(amount);
		// For example, with amountCents 100000, a balance of 30000, a coupon of 5000 and no bonus,
		// leftAmount is 65000, so the selector is enabled and the hint names that amount.
		long leftAmount = calculatePayAmount(amountCents);

		if (leftAmount > 0) {
			setRechargeCardEnable(true);
			if (rechargeTip == null) {
				rechargeHintView.setVisibility(View.GONE);
			} else {
				rechargeHintView.setVisibility(View.VISIBLE);
				// rechargeTip.key is used as a format pattern, and the bracketed amount it
				// receives is passed through applyColorTags with red.
				String hint = String.format(rechargeTip.key, "[" + DecimalUtil.formatCents(leftAmount) + "]");
				final SpanStringBuilder builder = new SpanStringBuilder();
				int red = Util.getColorSafe(getContext(), R.color.g_red);
				builder.append(StringFormatUtil.applyColorTags(hint, red));
				// While rechargeLinkShown is false, a clickable "去充值" span is appended; tapping it
				// logs a tracking event and starts the recharge screen.
				if (!rechargeLinkShown) {
					// This requires the view's context to be a BaseActivity; any other context
					// fails the cast.
					final BaseActivity activity = (BaseActivity) getContext();
					String text = "[去充值]";
					int color = R.color.f_link;
					boolean underline = true;
					builder.append(StringFormatUtil.buildClickableSpans(text, color, underline, activity,
	                        new OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
			                        TrackingUtil.onEvent(getContext(),
			                                             "Click",
			                                             "点击去充值",
			                                             TrackingUtil.productParams(product));
			                        activity.startRecharge();
		                        }
	                        }));
				}
				// LinkMovementMethod is needed for the clickable span to receive taps.
				rechargeHintView.setMovementMethod(LinkMovementMethod.getInstance());
				rechargeHintView.setDescription(builder.getBuilder());
			}
			rechargeCardSelectView.setVisibility(View.VISIBLE);
		} else {
			// The balance plus discounts cover the amount, so the selector is disabled;
			// isPayCardSelected then counts the order as ready.
			setRechargeCardEnable(false);
			rechargeHintView.setVisibility(View.GONE);
			rechargeCardSelectView.setVisibility(View.GONE);
		}
	}

	private void setRechargeCardEnable(boolean enable) {
		rechargeCardSelectView.setEnableSelect(enable);
	}

	public void setChoosePayModeListener(OnClickListener listener) {
		this.payModeListener = listener;
	}

	public void setChooseRechargeCard(OnClickListener listener) {
		this.rechargeCardListener = listener;
	}

	/**
	 * Taps on the pay-mode row reach the outer listener only when switching is allowed; taps on
	 * the recharge row are always forwarded.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_select_pay_mode:
				if (payModeListener != null && !balanceOnly)
					payModeListener.onClick(v);
				break;
			case R.id.view_recharge_card:
				if (rechargeCardListener != null)
					rechargeCardListener.onClick(v);
				break;
			default:
		}
	}

	private void showExclusiveCardHelp() {
		// The dialog is shown only for a card that carries a help text; the tracking call runs
		// after it.
		if (bankCard == null || TextUtils.isEmpty(bankCard.card_help_tip))
			return;
		Context context = getContext();
		DialogUtil.buildTextDialog(context,
		                           context.getString(R.string.exclusive_card_intro_title),
		                           bankCard.card_help_tip,
		                           context.getString(R.string.bt_confirm),
		                           null);

		TrackingUtil.trackClick(context, context.getString(R.string.personal_bank_card));
	}

	/**
	 * In balance mode a disabled recharge selector, which happens when recharge is hidden or
	 * nothing is missing, counts as selected; otherwise a recharge card must have been chosen.
	 */
	public boolean isPayCardSelected() {
		if ("virtual_account".equalsIgnoreCase(payMode)) {
			if (!rechargeCardSelectView.isSelectEnabled())
				return true;
			return rechargeCard != null;
		} else {
			return bankCard != null;
		}
	}

	private void hideRechargeViews() {
		rechargeCardSelectView.setVisibility(View.GONE);
		rechargeHintView.setVisibility(View.GONE);
	}

	public String getPayMode() {
		return payMode;
	}

	public long getBalance() {
		return balance;
	}

	public BankCard getPayCard() {
		if ("virtual_account".equalsIgnoreCase(payMode)) {
			// Recharge hidden means no card is charged; in bank-card mode, balance-only yields
			// null as well.
			return hideRecharge ? null : rechargeCard;
		} else {
			return balanceOnly ? null : bankCard;
		}
	}

	public long getUserBankAccountID() {
		if ("bank_card".equalsIgnoreCase(payMode)) {
			// -1 stands for no account in both branches.
			return bankCard != null ? bankCard.user_bank_account_id : -1;
		} else {
			return !hideRecharge && rechargeCard != null ? rechargeCard.user_bank_account_id : -1;
		}
	}

	public boolean getAllowRecharge() {
		return !hideRecharge;
	}

	/**
	 * 计算支付金额, 也就是需要银行卡充值的金额，注意：返回值有可能为负数, 例如有余额的情况
	 */
	public long calculatePayAmount(long amount) {
		// With recharge hidden there is never anything to top up, whatever the balance. Otherwise,
		// with an amount of 10000 and a balance of 30000, the result is -20000.
		if (hideRecharge)
			return 0;

		return amount - balance - getCouponDiscount() - getBonusDiscount();
	}

	@Override
	public void onBonusUpdated(Bonus bonus) {
		this.bonus = bonus;
		// Recomputes with the stored amount text, so the hint follows the new bonus without a new
		// setAmount call.
		updateRechargeCard(amountText);
	}

	@Override
	public void onCouponUpdated(Coupon coupon) {
		this.coupon = coupon;
		updateRechargeCard(amountText);
	}

	private long getBonusDiscount() {
		if (this.bonus == null)
			return 0;

		// How much of the bonus applies is decided by the bonus itself from the current amount
		// text.
		return bonus.getActualUseAmount(amountText);
	}

	private long getCouponDiscount() {
		if (this.coupon == null)
			return 0;

		// The coupon counts in full only when BuyUtil accepts it for the current amount; otherwise
		// it counts as 0.
		return BuyUtil.isCouponApplicable(this.coupon, amountText) ? this.coupon.amount : 0;
	}
}
