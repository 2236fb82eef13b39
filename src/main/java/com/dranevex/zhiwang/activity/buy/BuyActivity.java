/*
 * Runs the buy screen for one product. It fills the amount, rate, coupon and bonus, payback-day,
 * pay-mode and protocol widgets from the inherited product and coupon data, then turns a tap on
 * the buy button into an order. Each amount change goes through onAmountChanged, which pushes the
 * amount into every dependent widget and recomputes the button state and expected interest. Card,
 * coupon and date callbacks from the dialogs feed the same refresh methods. Paying runs
 * proceedToPayment and then startPayment, which submits directly for trusteeship products or first
 * asks for the trade password; submitOrder gathers the tracked bank data and payback day and calls
 * sendPayRequest.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.dialog.SelectBankCardDialog;
import com.dranevex.zhiwang.dialog.SelectCouponDialog;
import com.dranevex.zhiwang.dialog.SelectPayModeDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ClickableMovementMethod;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.PayModeView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.PaybackInfoView;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;
import com.dranevex.zhiwang.ui.buy.ProductDescriptionElementView;
import com.dranevex.zhiwang.ui.buy.ProductInfoElementView;
import com.dranevex.zhiwang.ui.buy.ProductPurchaseAwardView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements the listener interfaces itself, so the coupon, pay-mode, bank-card, payback-date and
 * amount widgets and dialogs call straight back into this activity.
 */
@Layout(value = R.layout.activity_buy)
public class BuyActivity extends BuyBaseActivity implements BuyBaseActivity.IUIChainReaction,
        SelectBankCardDialog.OnBankCardSelectListener, SelectCouponDialog.OnCouponSelectListener,
        SelectPayModeDialog.OnPayModeSelectListener, PaybackInfoView.OnDateChangedListener, ProductAmountElementView.OnAmountChangedListener {


    @InjectView(value = R.id.tv_warning)
    private TextView warningText;

    /**
     * Kept as a field because the confirm lambda of the trade-password dialog reads it again after
     * showTradePasswordDialog has returned, to log the shown message text.
     */
    SpanStringBuilder spanBuilder;

    @InjectView(value = R.id.tv_toolbar_menu)
    private TextView toolbarMenu;

    @InjectView(value = R.id.tv_new_user_task)
    private TextView newUserTask;

    @InjectView(value = R.id.view_input_amount)
    private ProductAmountElementView amountView;

    @InjectView(value = R.id.view_product_interest_rate)
    private ProductInfoElementView productInfoView;

    @InjectView(value = R.id.view_product_interest)
    private ProductDescriptionElementView productInterestView;

    @InjectView(value = R.id.divider_above_coupon)
    private View dividerAboveCoupon;

    @InjectView(value = R.id.view_payback_info)
    private PaybackInfoView paybackInfoView;

    @InjectView(value = R.id.divider_above_payback)
    private View dividerAbovePayback;

    @InjectView(value = R.id.view_pay_mode)
    private PayModeView payModeView;

    @InjectView(value = R.id.protocol_view)
    private ProtocolView protocolView;

    @InjectView(value = R.id.bt_buy)
    @Column(name = "立即出借")
    private Button buyButton;

    @InjectView(value = R.id.ll_container_buy)
    private LinearLayout containerLayout;

    @InjectView(value = R.id.view_vip_award)
    private ProductPurchaseAwardView vipAwardView;

    // 输入金额
    private String amountInput;
    @InjectView(value = R.id.tv_bankcard_tip)
    private TextView bankCardTipView;
    @InjectView(value = R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusCouponView;

    /**
     * Index into the current user's success_pay_bank_cards. It starts at the first card, is
     * updated by onBankCardAdded, preselects the recharge-card dialog, and picks the paired card
     * in the virtual-account branch of applyBankCard.
     */
    private int selectedCardIndex = 0;
    /**
     * Yuan amount string used for every calculation and request; unlike amountInput, which keeps
     * the raw and possibly empty input for the rule check, it is never empty because
     * onAmountChanged maps empty input to "0".
     */
    private String investAmount = "0";


    /**
     * 初始化页面UI
     */
    private void initViews() {
        // 初始化公告信息
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(product.buy_warn);
        } else {
            warningText.setVisibility(View.GONE);
        }

        // Puts the phone icon to the right of the toolbar menu text; taps go through
        // clickListener, which dials the service number and logs the event.
        toolbarMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone_contact, 0);
        toolbarMenu.setOnClickListener(clickListener);
        // 初始化产品信息
        productInfoView.setProductInfo(product.name, buildAnnualRateText(investAmount));

        // Group-privilege products get a dedicated icon; other products keep the icon the view
        // already has.
        if (product.isGroupPrivilege()) {
            productInfoView.setProductIcon(R.drawable.ic_fuka);
        }

        setupAmountView();
        // The protocol checkbox is one of the conditions in updateBuyButtonState, so every toggle
        // re-evaluates whether the buy button is enabled.
        protocolView.setOnCheckedChangeListener(((buttonView, isChecked) -> updateBuyButtonState()));
        // Starts with the product's protocol; onBankCardPicked and onBankCardAdded later rebind
        // with the bank's own protocol when the chosen card's bank supplies one.
        bindProtocol(product.protocol_entity, protocolView);

        // Runs before updatePaybackVisibility because that method hands selectedCoupon to the
        // payback view, and this step may replace selectedCoupon with the default coupon.
        setupCouponSection();
        vipAwardView.setVipAwardData(product.vip_purchase_award);
        // investAmount is still "0" here, so the award text starts from zero; onAmountChanged
        // rewrites it for each new amount.
        vipAwardView.setAwardText(investAmount);
        updatePaybackVisibility();
        // Initial expected-interest text for amount "0" and the interest of whichever payback day
        // the payback view has selected.
        productInterestView.setDescription(buildInterestText(investAmount, paybackInfoView.getSelectedInterest()));
        productInterestView.setMovementMethod(ClickableMovementMethod.getInstance());
        setupPayModeListeners();
        refreshPayCard();
        // Must stay after refreshPayCard: the all-in path calls onAmountChanged, which pushes
        // the amount into payModeView and re-evaluates the buy button, and both need the pay card
        // already bound.
        applyAllInAmount();

    }

    /**
     * Sets the product's default amount only as a hint, so amountInput stays unset until the user
     * types or the all-in path fills it. It registers this activity for amount changes, and for
     * logged-in users it adds input tracking tagged as first or repeat purchase according to
     * need_realname_verify.
     */
    private void setupAmountView() {
        // 有产品投资金额默认值则设为提示文字
        if (product.input_amount != null) {
            amountView.setHint(product.input_amount.value);
        }
        amountView.setOnAmountChangedListener(this);
        // 金额输入埋点
        if (QxfApplication.isLogin()) {
            Map<String, String> map = TrackingUtil.productParams(product);
            // The two branches differ only in the process tag stored in the tracking map.
            if (QxfApplication.getCurrentUser().need_realname_verify) {
                map.put("process", "首购p2p");
                ContextUtil.trackTextInput(this, amountView.getAmountInputView(), "input", "金额", map);
            } else {
                map.put("process", "复购p2p");
                ContextUtil.trackTextInput(this, amountView.getAmountInputView(), "input", "金额", map);
            }
        }

    }

    // 全投
    private void applyAllInAmount() {
        // The intro item with id all_in decides whether the amount is fixed; when it is absent,
        // the input stays editable.
        KeyValue keyValue = KeyValueUtil.findById(product.product_intro_items, "all_in");
        if (keyValue != null) {   //全投：输入框不可编辑，金额固定为全投金额
            amountView.setHintTextColor(Util.getColorSafe(this, R.color.color_363636));
            amountView.setInputAmountEnabled(false);
            // 不弹输入键盘
            try {
                Window window = this.getWindow();
                if (window != null) {
                    window.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The item's key is read as a whole number and formatted with formatCents; a missing
            // or non-numeric key yields 0 through parseLongOrZero.
            long allInAmount = StringUtil.parseLongOrZero(keyValue.key);
            investAmount = DecimalUtil.formatCents(allInAmount);
            // amountInput is set as well, so the rule check in updateBuyButtonState sees the fixed
            // amount instead of an empty input.
            amountInput = investAmount;
            // The product's own default hint wins; the fixed amount becomes the hint only when the
            // product has no default text.
            if (product.input_amount == null || TextUtils.isEmpty(product.input_amount.value)) {
                amountView.setHint(investAmount);
            }
            // Called directly so every amount-dependent widget, the button state and the interest
            // text pick up the fixed amount, just as they would after typing.
            onAmountChanged(investAmount);
        } else {
            amountView.setInputAmountEnabled(true);
        }

    }

    /**
     * Hides the payback section for every product that is neither YueXiTong nor YueYingBao. For
     * such a product with null payback info, neither branch runs and both views keep the
     * visibility they already have.
     */
    private void updatePaybackVisibility() {
        if (!product.isYueXiTong() && !product.isYueYingBao()) {
            dividerAbovePayback.setVisibility(View.GONE);
            paybackInfoView.setVisibility(View.GONE);
        } else if (product.yuexitong_payback_info != null) {
            dividerAbovePayback.setVisibility(View.VISIBLE);
            paybackInfoView.setVisibility(View.VISIBLE);
            paybackInfoView.bindPaybackInfo(product.yuexitong_payback_info);
            // Passes the coupon chosen during setup so the payback figures include it;
            // onCouponSelected updates it on later changes.
            paybackInfoView.setCoupon(selectedCoupon);
            paybackInfoView.setOnDateChangedListener(this);
        }
    }

    private void setupCouponSection() {

        showCouponDialog(this);
        // payModeView is registered as the discount observer of bonusCouponView.
        bonusCouponView.setDiscountObserver(payModeView);
        // The first bind uses amount "0". onCouponsReloaded rebinds with the current amount.
        bonusCouponView.bind(coupons, bonuses, buyButton, "0", payModeView.getPayMode(), true);
        // 设置优惠券点击事件
        bonusCouponView.setOnCouponClickListener(this);
        // 默认选中默认优惠券
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0) {
            if (coupons.default_coupon != null) {
                selectedCoupon = coupons.default_coupon;
                bonusCouponView.selectCoupon(selectedCoupon);
            }
        }
        updateBonusDividerVisibility();
    }

    /**
     * The divider above the coupon row is shown when the coupon view reports suitable coupons or a
     * bonus, and hidden when it has neither.
     */
    private void updateBonusDividerVisibility() {
        boolean visible = bonusCouponView.hasSuitableCoupons() || bonusCouponView.hasBonus();
        dividerAboveCoupon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupPayModeListeners() {
        showPayModeDialog(this);
        showBankCardDialog(this);
        // Tapping the pay-mode row opens the pay-mode dialog, and tapping the recharge-card row
        // opens the bank-card dialog.
        payModeView.setChoosePayModeListener(v -> showPayModeDialog());
        payModeView.setChooseRechargeCard(v -> showRechargeCardDialog());
    }

    /**
     * Rebinds with the current investAmount rather than the "0" used at setup, so the coupon list
     * matches what the user entered, then refreshes the divider and the interest text.
     */
    @Override
    public void onCouponsReloaded() {
        bonusCouponView.bind(coupons, bonuses, buyButton, investAmount, payModeView.getPayMode(), true);
        updateBonusDividerVisibility();
        refreshInterestDisplay();
    }

    /**
     * bankCard must not be null because its account id is read. A card whose user_bank_account_id
     * equals -12665678 is shown through showVirtualAccount, paired with the user's successful pay
     * card at selectedCardIndex, or with null when the user has none; any other card is shown
     * directly. payBankCard is then re-read from payModeView so both hold the same card, and the
     * button is re-evaluated because it depends on a pay card being selected.
     */
    private void applyBankCard(BankCard bankCard) {
        User user = QxfApplication.getCurrentUser();
        showUpgradeTip(bankCardTipView, bankCard);
        if (-12665678L == bankCard.user_bank_account_id) {
            payModeView.showVirtualAccount(
                    product.pay_account,
                    user.success_pay_bank_cards == null || user.success_pay_bank_cards.length == 0
                            ? null : user.success_pay_bank_cards[selectedCardIndex],
                    investAmount
            );
        } else {
            payModeView.showBankCard(bankCard);
        }
        payBankCard = payModeView.getPayCard();
        updateBuyButtonState();
    }

    protected void onStateUpdate(String stateName, boolean hasUpdate) {
    }

    /**
     * For the SMS-code button, re-runs payWithBankCard with an empty card number, bank id 0, the
     * current pay mode, the selected card's account id (0 when none) and the password, then
     * restarts the dialog countdown. Every other id goes to the base class.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.bt_get_sms_code) {
            String payPassword = getPayPassword();
            payWithBankCard("", 0, payModeView.getPayMode(), payModeView.getPayCard() == null ? 0 : payModeView.getPayCard().user_bank_account_id, payPassword, investAmount);
            if (smsCodeDialog != null) {
                smsCodeDialog.startCountDown();
            }
            TrackingUtil.trackClick(this, "短信验证码弹窗-重发");
        } else {
            super.onClick(v);
        }
    }

    /**
     * Handles the toolbar phone menu and the buy button; getIntervalMillis returns 2000, the
     * interval this OnSingleClickListener is given between accepted clicks.
     */
    private View.OnClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {

            switch (v.getId()) {
                case R.id.tv_toolbar_menu:  // 客服电话
                    IntentUtil.callPhone(BuyActivity.this, getString(R.string.service_phone_number));
                    TrackingUtil.onEvent(BuyActivity.this, "Click", "客服", TrackingUtil.productParams(product));
                    break;
                case R.id.bt_buy:   // 去购买
                    TrackingUtil.onEvent(BuyActivity.this, "Click", buyButton.getText().toString(), TrackingUtil.productParams(product));
                    if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().need_realname_verify) {
                        // Users who still need real-name verification get an extra firstbuy_next
                        // event on top of the generic click event.
                        TrackingUtil.onEvent(BuyActivity.this, "firstbuy_next", buyButton.getText().toString(), TrackingUtil.productParams(product));
                    }
                    final boolean isVirtualAccountPayMode = payModeView.getPayMode().equalsIgnoreCase("virtual_account");
                    // Handed to checkPayAmountDetailed. When run, it replaces the amount with the
                    // card bank's max_amount_per_pay, plus the balance in virtual_account mode,
                    // and then pays. For example, a limit of 500000 plus a balance of 20000 is
                    // formatted from 520000. It needs payBankCard to be non-null at that point.
                    Callable<Void> userConfirmedWithoutCoupon = () -> {
                        String amount = isVirtualAccountPayMode
                                ? DecimalUtil.formatCents(payBankCard.bank.max_amount_per_pay + payModeView.getBalance())
                                : DecimalUtil.formatCents(payBankCard.bank.max_amount_per_pay);
                        amountView.setInputAmount(amount);
                        proceedToPayment();
                        return null;
                    };
                    Callable<Void> proceedWithPayment = () -> {
                        proceedToPayment();
                        return null;
                    };
                    // The value comes from calcPayableAmount; it is passed as the second argument
                    // and also through payModeView.calculatePayAmount.
                    long totalDiscount = calcPayableAmount(investAmount, bonusCouponView.getBonus());
                    // The balance is passed only in virtual_account mode, and -1 otherwise; the
                    // bank is null when no card is selected. Nothing happens unless the check
                    // returns true.
                    if (checkPayAmountDetailed(investAmount, totalDiscount, payBankCard == null ? null : payBankCard.bank, isVirtualAccountPayMode ? payModeView.getBalance() : -1L,
                            payModeView.getAllowRecharge(), payModeView.calculatePayAmount(totalDiscount), userConfirmedWithoutCoupon)) {
                        // When confirmCouponBeforePay returns true, payment is left to the
                        // proceedWithPayment callable it was handed; when it returns false,
                        // payment starts here at once.
                        if (!bonusCouponView.confirmCouponBeforePay(proceedWithPayment)) {
                            proceedToPayment();
                        }
                    }
                    break;
                default:
                    // Ids not handled here fall through to the activity's onClick, which handles
                    // the SMS-resend button or passes the click to the base class.
                    BuyActivity.this.onClick(v);
                    break;
            }

        }

        @Override
        protected int getIntervalMillis() {
            return 2000;
        }
    };

    /**
     * Shared listener for order-status fetches. A return_code of 0 submits the order again, which
     * is how the retry choice in verifyTradePassword resumes the purchase; any other code does
     * nothing here.
     */
    private ResponseListener responseListener = new ResponseListener(this, null) {
        @Override
        protected void onSuccess(JSONObject resp) {
            int returnCode = resp.optInt("return_code", -1);
            if (0 == returnCode) {
                submitOrder();
            }
        }

        @Override
        protected boolean interceptError(VolleyError error) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Toolbar setup runs before the login check, so the screen is styled even when it closes
        // straight away.
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);
        // Users who are not logged in are sent to login and the activity finishes; the early
        // return keeps initViews from running, since it reads the current user.
        if (!QxfApplication.isLogin()) {
            startActivity(createLoginIntent(this));
            finish();
            return;
        }
        // 新手任务
        if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().is_new_user) {
            // New users get the task tip for this product loaded into newUserTask.
            Util.loadTipText(this, product.product_id, "valid/order", newUserTask);
        }
        // Listeners and the chain-reaction target are registered before initViews, which can
        // already trigger amount and coupon callbacks.
        bindBonusListener(bonusCouponView);
        setUIChainReaction(this);
        buyButton.setOnClickListener(clickListener);
        initViews();
        addBottomTips(containerLayout);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 9101 is handled whatever the resultCode. Both flags are read from preferences
        // keyed per user, and is_balance_account is removed after reading so it affects only this
        // one result. Only integrated with no balance account leads to confirmPayOrder; every
        // other combination goes to verifyTradePassword.
        if (requestCode == 9101) {
            boolean isIntegrated = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_integrated"), false);
            boolean isBalanceAccount = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_balance_account"), false);
            SharedPrefsUtil.removeOne(Util.md5WithUserId("is_balance_account"));
            if (isIntegrated && !isBalanceAccount) {
                confirmPayOrder();
            } else {
                verifyTradePassword();
            }
            return;
        }
        // All remaining request codes act only on RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Result 7315 only ticks the protocol, whereas result 7316 also goes on to payment.
        if (requestCode == 7315) {
            protocolView.setChecked(true);
            TrackingUtil.trackClick(BuyActivity.this, getString(R.string.agree_protocol));
            return;
        }
        if (requestCode == 7316) {
            protocolView.setChecked(true);
            proceedToPayment();
            return;
        }

        // A card-binding result; data must carry a Serializable bank extra and payBankCard must
        // already be set, because both are dereferenced. The values go into trackingParams, where
        // submitOrder reads them back, and into payBankCard.
        if (requestCode == 3004) {

            // 绑卡成功
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String reserve_phone = data.getStringExtra("phone");
            String bank_card_number = data.getStringExtra("bank_card_number");
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", reserve_phone);
            trackingParams.put("bank_card_number", bank_card_number);

            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bank_card_number;
            // In bank_card mode the new card becomes the pay card; in any other mode it becomes
            // the recharge card.
            if ("bank_card".equalsIgnoreCase(payModeView.getPayMode())) {
                applyBankCard(payBankCard);
            } else {
                payModeView.setRechargeCard(payBankCard);
            }
            submitOrder();
            return;
        }

        // Same as the 3004 branch, and it also stores province and city, which submitOrder
        // forwards.
        if (requestCode == 3005) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String reserve_phone = data.getStringExtra("phone");
            String bank_card_number = data.getStringExtra("bank_card_number");
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");
            trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            trackingParams.put("phone", reserve_phone);
            trackingParams.put("bank_card_number", bank_card_number);
            trackingParams.put("province", province);
            trackingParams.put("city", city);
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = bank_card_number;
            if ("bank_card".equalsIgnoreCase(payModeView.getPayMode())) {
                applyBankCard(payBankCard);
            } else {
                payModeView.setRechargeCard(payBankCard);
            }
            submitOrder();
        }
    }

    /**
     * Every tracked value falls back to 0 or an empty string when missing. bank_id can be parsed
     * back with Long.parseLong because onActivityResult only ever writes it with String.valueOf of
     * a long. The trade password is empty when no password dialog was shown, as on the trusteeship
     * path.
     */
    protected void submitOrder() {
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String bankCard = trackingParams.containsKey("bank_card_number") ? trackingParams.get("bank_card_number") : "";
        String tradePassword = tradePasswordDialog != null ? tradePasswordDialog.getEncryptedPassword() : "";
        long accountId = payModeView.getUserBankAccountID();
        Map<String, String> params = new HashMap<>();
        // user_bank_account_id is sent only for a positive id, so a pay mode with no card omits
        // it.
        if (accountId > 0) {
            params.put("user_bank_account_id", String.valueOf(accountId));
        }
        params.put("balance_account_amount", String.valueOf(payModeView.getBalance()));
        params.put("bank_id", String.valueOf(bankId));
        params.put("reserve_phone", phone);
        params.put("province", province);
        params.put("city", city);
        params.put("order_deduct_id", String.valueOf(getBonusId()));
        params.put("pay_account", payModeView.getPayMode());
        // 需传还款日
        if ((product.isYueXiTong() || product.isYueYingBao()) && product.yuexitong_payback_info != null) {
            params.put("payback_day", paybackInfoView.getSelectedDay());
        }
        // This method builds and sends the buy-order request. It is reached from
        // the trade-password confirm, the trusteeship path, bind-card results and a successful
        // order-status refresh.
        sendPayRequest(investAmount, bankCard, tradePassword, product.name, false, params);
    }

    // 验证交易密码
    private void verifyTradePassword() {
        // Asks the server whether the trade password for orderId has been verified, sending the
        // current pay mode and balance.
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", StringUtil.longToString(orderId));
        params.put("pay_account", payModeView.getPayMode());
        params.put("balance_account_amount", String.valueOf(payModeView.getBalance()));
        CommonHttper.requestWithParams(URLConfig.trusteeshipPwdVerifyQueryUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                Map<String, String> params = new HashMap<>();
                int returnCode = response.optInt("return_code", -1);
                // A non-zero return_code logs a failed gfpassword event tagged first or repeat
                // purchase.
                if (returnCode != 0) {
                    String returnMessage = response.optString("return_message");
                    params.put("status", "失败");
                    if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().need_realname_verify) {
                        params.put("process", "首购p2p");
                    } else {
                        params.put("process", "复购p2p");
                    }
                    TrackingUtil.trackEvent(BuyActivity.this, "gfpassword", params);

                    // With an alert, the retry button fetches the order status through
                    // responseListener, which submits the order again on success, while cancel
                    // fetches it with no listener. Without an alert, only the message is shown.
                    MsgAlert alert = GsonUtil.fromJson(response.optString("alert"), MsgAlert.class);
                    if (alert != null) {
                        DialogUtil.buildConfirmDialog(BuyActivity.this, returnMessage,
                                alert.more_action_tip, alert.close_tip,
                                (DialogInterface dialog1, int which) -> {
                                    ProductHttper.fetchOrderStatus(orderId, responseListener);
                                    TrackingUtil.trackClick(BuyActivity.this, "存管账户交易密码验证失败，请重新输入再次尝试-重新输入");
                                }, (dialog12, i) -> {
                                    ProductHttper.fetchOrderStatus(orderId, null);
                                    TrackingUtil.trackClick(BuyActivity.this, "存管账户交易密码验证失败，请重新输入再次尝试-取消");
                                });
                    } else {
                        DialogUtil.buildMessageDialogRes(BuyActivity.this, returnMessage, R.string.bt_confirm, null);
                    }
                } else {
                    params.put("status", "成功");
                    if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().need_realname_verify) {
                        params.put("process", "首购p2p");
                    } else {
                        params.put("process", "复购p2p");
                    }
                    TrackingUtil.trackEvent(BuyActivity.this, "gfpassword", params);
                    // On success, pays with an empty card number and empty password, using the
                    // selected card's account id or 0.
                    payWithBankCard("", 0, payModeView.getPayMode(),
                            payModeView.getPayCard() == null ? 0 : payModeView.getPayCard().user_bank_account_id, "", investAmount);
                }

            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Trusteeship products pay through submitTrusteeshipOrder; all others use the base
     * implementation.
     */
    @Override
    protected void payWithBankCard(String bankCard, long bankId, String payMode, long bankAccountId, String payPassword, String amount) {
        if (product.need_trusteeship) {
            submitTrusteeshipOrder(bankCard, bankId, payMode, bankAccountId, payPassword, amount);
        } else {
            super.payWithBankCard(bankCard, bankId, payMode, bankAccountId, payPassword, amount);
        }
    }

    /**
     * Sends the order id, amount in cents, card, bank, pay account, optional account id and trade
     * password. On return_code 0 it stores payCode and hands a tip naming the virtual account or
     * the card to requestPayWithCard; otherwise handleBankCardError handles the response. Both
     * outcomes are tracked, and the tracking reads payBankCard, so a pay card must be set.
     */
    private void submitTrusteeshipOrder(final String bankCardNumber, final long bankId, final String payAccount, final long bankAccountId, final String tradePassword, final String amount) {
        final ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        final String amountCent = DecimalUtil.toCentsString(amount);
        final Map<String, String> params = new HashMap<>();
        params.put("order_id", String.valueOf(orderId));
        params.put("amount", amountCent);
        params.put("bank_card_number", bankCardNumber);
        params.put("bank_id", String.valueOf(bankId));
        params.put("pay_account", payAccount);
        // Same rule as submitOrder: a zero or negative account id is left out.
        if (bankAccountId > 0) {
            params.put("user_bank_account_id", String.valueOf(bankAccountId));
        }
        params.put("trade_password", tradePassword);
        Bundle arguments = getIntent().getExtras();
        // Optional extras from the launching intent are copied only when present; the long ids
        // fall back to 0 if the extra has another type.
        if (arguments != null && arguments.containsKey("purchase_type")) {
            params.put("purchase_type", getIntent().getStringExtra("purchase_type"));
        }
        if (arguments != null && arguments.containsKey("portfolio_pension_id")) {
            params.put("portfolio_pension_id", StringUtil.longToString(getIntent().getLongExtra("portfolio_pension_id", 0)));
        }
        if (arguments != null && arguments.containsKey("portfolio_house_id")) {
            params.put("portfolio_house_id", StringUtil.longToString(getIntent().getLongExtra("portfolio_house_id", 0)));
        }
        // The final argument 60 is the timeout passed to requestWithTimeout.
        ProductHttper.requestWithTimeout(URLConfig.paySmsResendUrl, params, new ResponseListener(this, progressDialog) {

            @Override
            protected void onSuccess(JSONObject resp) {
                int returnCode = resp.optInt("return_code", -1);
                Map<String, String> map = new HashMap<>();
                map.put("bank_card", StringUtil.concatNonEmpty(new CharSequence[]{payBankCard.bank_name, payBankCard.formatMaskNumber()}));
                if (product != null) {
                    map.put("product", String.valueOf(product.product_id));
                    map.put("product_name", product.name);
                }
                map.put("amount", investAmount);
                map.put("origin", SharedPrefsUtil.getString("buy_origin"));
                if (0 == returnCode) {
                    map.put("result", getString(R.string.string_success));
                    payCode = resp.optString("pay_code");
                    // 支付成功
                    String returnMessage = resp.optString("return_message");
                    String paySuccessTip;
                    if ("virtual_account".equalsIgnoreCase(payModeView.getPayMode())) {
                        paySuccessTip = "使用" + getString(R.string.virtual_account);
                    } else {
                        paySuccessTip = "使用" + payBankCard.bank_name + payBankCard.formatMaskNumber();
                    }
                    requestPayWithCard(paySuccessTip, returnMessage, product.name, orderId, payCode,
                            tradePassword, String.valueOf(payAmount), investAmount, params.get("balance_account_amount"), params.get("purchase_type"));
                } else {
                    map.put("result", getString(R.string.string_fail));
                    handleBankCardError(resp, bankCardNumber);
                }
                if (product != null) {
                    if (product.isGroupPrivilege()) {
                        map.put("class", "福卡");
                    } else {
                        map.put("class", "普通");
                    }
                }
                // First-purchase users are logged under FirstBuy_SMS, repeat buyers under BuySMS.
                if (QxfApplication.getCurrentUser().need_realname_verify) {
                    TrackingUtil.trackEvent(BuyActivity.this, "FirstBuy_SMS", map);
                } else {
                    TrackingUtil.trackEvent(BuyActivity.this, "BuySMS", map);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

        }, 60);
    }

    private void proceedToPayment() {
        // When the protocol must be read first, the protocol page opens and nothing is paid;
        // payment has to be started again afterwards.
        if (mustReadProtocolFirst(protocolView)) {
            openProtocolPage(protocolView);
            return;
        }
        startPayment();
    }

    /**
     * Trusteeship products submit at once, because the password step happens on the trusteeship
     * side; other products need the password dialog, whose confirm button submits.
     */
    protected void startPayment() {
        if (product.need_trusteeship) {
            submitOrder();
        } else {
            showTradePasswordDialog();
        }
    }

    private void showTradePasswordDialog() {
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_title);
        int color = Util.getColorSafe(this, R.color.g_red);
        spanBuilder = new SpanStringBuilder();
        // The message shows the product name and the amount; the bracketed paid-amount and
        // deduction note is added only when the discount is positive and the payable amount is not
        // negative.
        spanBuilder.append("支付" + product.name + "\n").appendColor(investAmount, color).append("元");
        long totalDiscount = calcDiscountAmount(selectedCoupon, investAmount, bonusCouponView.getBonus());
        long discount = calcPayableAmount(investAmount, bonusCouponView.getBonus());
        if (totalDiscount > 0 && discount >= 0) {
            spanBuilder.append("(实付").appendColor(DecimalUtil.formatCents(discount), color).append("元" + "，优惠抵扣")
                    .appendColor(DecimalUtil.formatCents(totalDiscount), color).append("元)");
        }
        tradePasswordDialog.setMessage(spanBuilder.getBuilder());
        // Outside virtual_account mode the hint reads payBankCard, so a pay card must be selected
        // before this dialog opens.
        if ("virtual_account".equalsIgnoreCase(payModeView.getPayMode())) {
            tradePasswordDialog.setBankHint(getString(R.string.virtual_account));
        } else {
            tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        }
        // submitOrder reads the encrypted password back from this dialog, so the dialog must stay
        // assigned to tradePasswordDialog until confirm.
        tradePasswordDialog.setBuyButton("确认", (dialog, which) -> {
            submitOrder();
            TrackingUtil.onEvent(BuyActivity.this, "Popup", "Click", "确认", spanBuilder.getBuilder().toString(), null);
        });
        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", "立即购买");

    }

    /**
     * Enabled only when the raw input passes the string rule, the protocol is checked or still
     * needs reading, and a pay card is selected.
     */
    private void updateBuyButtonState() {
        boolean enable = RuleUtil.matchRule("string", amountInput);
        enable &= (protocolView.isChecked() || protocolView.isNeedReadBeforeAgree());
        enable &= payModeView.isPayCardSelected();
        // 随心保特殊处理-余额不足时按钮不可点
        if (product.isSuixinbao()) {
            KeyValue keyValue = KeyValueUtil.findById(product.suixinbao_info, "user_remain_amount");
            if (keyValue != null) {
                long amountCents = DecimalUtil.parseCents(investAmount);
                long remainAmount = StringUtil.parseLongOrZero(keyValue.value);
                enable &= (remainAmount >= amountCents);
            }
        }

        buyButton.setEnabled(enable);
    }

    /**
     * Binds the product, the payable card and the current amount into payModeView, then syncs
     * payBankCard, the button and the upgrade tip from the card the view actually picked.
     */
    private void refreshPayCard() {
        payModeView.bindProduct(product, getPayableBankCard(), investAmount);
        payBankCard = payModeView.getPayCard();
        updateBuyButtonState();
        showUpgradeTip(bankCardTipView, payBankCard);
    }

    @Override
    public void onDateChanged() {
        refreshInterestDisplay();
    }

    @Override
    protected void confirmGiveUp() {
        // Users who do not need a trade password get the custom exit dialog, always tracked as
        // first purchase; others get the base confirmation.
        if (!QxfApplication.getCurrentUser().need_trade_password) {
            Map<String, String> paramsTrack = TrackingUtil.productParams(product);
            paramsTrack.put("process", "首购p2p");
            TrackingUtil.trackEventWithCategory(this, "cancel", "", paramsTrack);
            showExitConfirmDialog();
            return;
        }
        super.confirmGiveUp();
    }

    /**
     * Message and button texts come from preferences. The negative button, tracked as 是, finishes
     * the activity; the positive one only logs, so the user stays on the page.
     */
    private void showExitConfirmDialog() {
        String tip = SharedPrefsUtil.getString("cancel_action_tip");
        String cancel = SharedPrefsUtil.getString("cancel_action_cancel");
        String confirm = SharedPrefsUtil.getString("cancel_action_confirm");
        showManagedDialog(
                DialogUtil.createAlertBuilder(this)
                        .setMessage(tip)
                        .setNegativeButton(cancel, (dialog, which) -> {
                            Map<String, String> map = TrackingUtil.productParams(product);
                            map.put("process", "首购p2p");
                            TrackingUtil.onEvent(this, "Click", "返回弹窗-是", map);
                            supportFinishAfterTransition();
                        })
                        .setPositiveButton(confirm, (dialog, which) -> {
                            Map<String, String> map = TrackingUtil.productParams(product);
                            map.put("process", "首购p2p");
                            TrackingUtil.onEvent(this, "Click", "返回弹窗-否", map);
                        })
                        .create()
        );
    }

    @Override
    public void onAmountChanged(String amount) {
        amountInput = amount;

        // Empty input becomes "0", so later parsing and requests never see an empty amount, while
        // amountInput keeps the raw text.
        if (!TextUtils.isEmpty(amount)) {
            investAmount = amount;
        } else {
            investAmount = "0";
        }
        // 更新红包优惠券控制器
        bonusCouponView.setProductCode(investAmount);
        // 更新已选中的支付卡的支付金额(实时)
        payModeView.setAmount(investAmount);
        // 跟进投资金额更新下提示文案
        if (product.isYueYingBao() || product.isYueXiTong()) {
            // Only these product types show the payback view, so only they need its amount-based
            // hint.
            paybackInfoView.setAmount(investAmount);
        }
        vipAwardView.setAwardText(investAmount);
        // 更新【立即购买】
        updateBuyButtonState();

        // 更新预期收益
        refreshInterestDisplay();
    }

    /**
     * Recomputes the rate text and expected interest from investAmount and the selected payback
     * interest; it runs after amount, date and coupon changes and after coupons are reloaded.
     */
    private void refreshInterestDisplay() {
        productInfoView.setProductValue(buildAnnualRateText(investAmount));
        productInterestView.setDescription(
                buildInterestText(investAmount, paybackInfoView.getSelectedInterest()));
    }

    /**
     * Preselects the current pay mode, with the virtual account counted when the user has one; it
     * does nothing without a product.
     */
    private void showPayModeDialog() {
        if (product == null) {
            return;
        }
        int selectIndex = getSelectedPayIndex(payModeView, hasVirtualAccount());
        payModeDialog.load(BuyUtil.getVirtualAccount(product), selectIndex);
        payModeDialog.show();
        TrackingUtil.trackClick(this, "选择银行卡/余额");
    }

    private void showRechargeCardDialog() {
        if (product == null) {
            return;
        }
        // Reopens the dialog with the card last picked as recharge card highlighted.
        bankCardDialog.setSelectedIndex(selectedCardIndex);
        bankCardDialog.show();
        TrackingUtil.trackClick(this, "选择充值银行卡");
    }

    /**
     * A card chosen as the pay card goes through onBankCardPicked.
     */
    @Override
    public void onCardSelected(BankCard bankCard) {
        onBankCardPicked(bankCard);
    }

    /**
     * A card chosen in the bank-card dialog is treated as the recharge card through
     * onBankCardAdded.
     */
    @Override
    public void onBankCardSelected(BankCard bankCard) {
        onBankCardAdded(bankCard);
    }

    /**
     * Updates the payback figures and the coupon row, then the interest text; the pay card and
     * button state are left unchanged.
     */
    @Override
    public void onCouponSelected(Coupon selected) {
        selectedCoupon = selected;
        paybackInfoView.setCoupon(selectedCoupon);
        bonusCouponView.selectCoupon(selectedCoupon);
        refreshInterestDisplay();
    }

    /**
     * Applies the card as the pay card. The bank's own protocol replaces the product's when it has
     * one, and the coupon view is given the resulting pay mode.
     */
    @Override
    protected void onBankCardPicked(BankCard bankCard) {
        applyBankCard(bankCard);
        ProtocolEntity entity = product.protocol_entity;
        if (bankCard != null && bankCard.bank != null && bankCard.bank.protocol_entity != null) {
            entity = bankCard.bank.protocol_entity;
        }
        bindProtocol(entity, protocolView);
        bonusCouponView.setPayType(payModeView.getPayMode());


    }

    /**
     * Sets the card as the recharge card, records its index for the next dialog opening, re-syncs
     * payBankCard and the upgrade tip, and applies the same protocol choice as onBankCardPicked
     * before re-evaluating the button.
     */
    @Override
    protected void onBankCardAdded(BankCard bankCard) {
        selectedCardIndex = BuyUtil.indexOfBankCard(bankCard,false);
        payModeView.setRechargeCard(bankCard);
        payBankCard = payModeView.getPayCard();
        // 更新常态化银行卡提示语
        showUpgradeTip(bankCardTipView,payBankCard);

        ProtocolEntity entity = product.protocol_entity;
        if (bankCard != null && bankCard.bank != null && bankCard.bank.protocol_entity != null) {
            entity = bankCard.bank.protocol_entity;
        }
        bindProtocol(entity, protocolView);
        updateBuyButtonState();
    }

}
