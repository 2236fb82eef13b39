/*
 * Runs the purchase screen for a liquidation product, using the product, coupons and bonuses held
 * by BuyBaseActivity to fill the rate, duration and remaining-amount rows and to set up the amount
 * input, coupon/bonus view and pay-mode view. Every amount change goes through onAmountChanged
 * into currentAmount, the one value that the coupon view, pay-mode view, interest text, password
 * dialog and order request all read. Tapping buy checks the amount against card limits and
 * balance, may ask to confirm a coupon, makes sure the protocol was read, then opens a trade
 * password dialog whose confirm button calls submitOrder. Card-binding results come back through
 * onActivityResult, update payBankCard and trackingParams, and submit the order directly; return
 * codes 1902 and 1903 reload product, bonus and coupon data instead.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.Coupons;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.dialog.SelectBankCardDialog;
import com.dranevex.zhiwang.dialog.SelectCouponDialog;
import com.dranevex.zhiwang.dialog.SelectPayModeDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.ClickableMovementMethod;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.PayModeView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;
import com.dranevex.zhiwang.ui.buy.ProductDescriptionElementView;
import com.dranevex.zhiwang.ui.buy.ProductInfoElementView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The listener interfaces let the pay-mode, bank-card and coupon dialogs and the amount view call
 * back into this activity; each is registered in setupViews or its helpers.
 */
@Layout(R.layout.layout_liquidate_buy)
public class LiquidateBuyActivity extends BuyBaseActivity implements BuyBaseActivity.IUIChainReaction,
        SelectBankCardDialog.OnBankCardSelectListener,
        SelectCouponDialog.OnCouponSelectListener,
        SelectPayModeDialog.OnPayModeSelectListener,
        ProductAmountElementView.OnAmountChangedListener {

    @InjectView(R.id.protocol_view)
    ProtocolView protocolView;

    @InjectView(R.id.tv_warning)
    TextView warningText;

    @Column(name = "立即出借")
    @InjectView(R.id.bt_buy)
    Button buyButton;
    @InjectView(R.id.tv_bankcard_tip)
    TextView bankCardTipText;
    @InjectView(R.id.tv_value_0)
    TextView firstValueText;
    @InjectView(R.id.tv_key_0)
    TextView firstKeyText;
    @InjectView(R.id.tv_extra_0)
    TextView firstExtraText;
    @InjectView(R.id.tv_key_1)
    TextView secondKeyText;
    @InjectView(R.id.tv_key_2)
    TextView thirdKeyText;
    @InjectView(R.id.tv_extra_1)
    TextView secondExtraText;
    @InjectView(R.id.tv_value_2)
    TextView thirdValueText;
    @InjectView(R.id.tv_extra_2)
    TextView thirdExtraText;
    /**
     * Rebuilt every time showTradePasswordDialog runs, and read again by that dialog's confirm
     * listener for the tracking label, so it always holds the text of the latest dialog.
     */
    SpanStringBuilder payDescriptionBuilder;
    @InjectView(R.id.tv_total_in)
    TextView totalInText;
    @InjectView(R.id.bc_coupon_bonus)
    private BonusAndCouponView couponBonusView;
    @InjectView(R.id.linear_liquidate_content)
    private LinearLayout contentLayout;
    @InjectView(R.id.view_product_title)
    private ProductInfoElementView productTitleView;
    @InjectView(R.id.tv_toolbar_menu)
    private TextView toolbarMenuText;
    @InjectView(R.id.view_input_amount)
    private ProductAmountElementView amountInputView;
    @InjectView(R.id.view_product_interest)
    private ProductDescriptionElementView interestView;
    @InjectView(R.id.divider_above_coupon)
    private View couponDividerView;
    /**
     * Raw text from the amount view, which may be empty; only updateBuyButtonState validates it,
     * while every other consumer reads currentAmount instead.
     */
    private String inputAmount;
    @InjectView(R.id.v_pay_mode)
    protected PayModeView payModeView;
    @InjectView(R.id.tv_value_1)
    TextView secondValueText;
    /**
     * Position of the chosen recharge card, as computed by BuyUtil.indexOfBankCard; it preselects
     * the entry in the bank card dialog and picks the entry from the user's success_pay_bank_cards
     * when the virtual account is shown.
     */
    private int selectedCardIndex = 0;
    /**
     * Amount in yuan as a string, never empty: onAmountChanged stores "0" for empty input, and
     * all-in mode locks it to the product's left amount.
     */
    private String currentAmount = "0";


    /**
     * Handles the buy button and the toolbar phone icon; getIntervalMillis gives
     * OnSingleClickListener 2000 ms as its click interval, and any other view id falls through to
     * the activity's own onClick.
     */
    private View.OnClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.bt_buy:
                    // 购买按钮
                    TrackingUtil.onEvent(LiquidateBuyActivity.this, "Click",
                            buyButton.getText().toString(), TrackingUtil.productParams(product));
                    // 虚拟账户模式
                    final boolean isVirtualAccount = payModeView.getPayMode().equalsIgnoreCase("virtual_account");
                    // 引导增加充值金额的响应
                    final Callable afterRecharged = () -> {
                        // Runs only as the continuation handed to checkPayAmountDetailed: it sets
                        // the amount to the card's per-payment limit, plus the balance in
                        // virtual-account mode, converted with toWholeYuan, then resumes the
                        // purchase flow.
                        String max_amount_per_pay;
                        if (isVirtualAccount) {
                            // 充值上限+余额
                            max_amount_per_pay = DecimalUtil.toWholeYuan(
                                    payBankCard.bank.max_amount_per_pay + payModeView.getBalance());
                        } else {
                            max_amount_per_pay = DecimalUtil.toWholeYuan(payBankCard.bank.max_amount_per_pay);
                        }
                        amountInputView.setInputAmount(max_amount_per_pay);
                        checkProtocolThenBuy();
                        return null;
                    };

                    // Continuation for the coupon confirmation prompt; it resumes the same
                    // protocol-then-password flow as a direct tap.
                    final Callable afterCouponModified = () -> {
                        checkProtocolThenBuy();
                        return null;
                    };

                    // discount holds the result of calcPayableAmount for currentAmount and the
                    // selected bonus, and that same value is passed both to the check and to
                    // payModeView.calculatePayAmount.
                    long discount = calcPayableAmount(currentAmount, couponBonusView.getBonus());

                    // The check receives the card's bank (null with no card), the balance only in
                    // virtual-account mode (otherwise -1), whether recharge is allowed, and the
                    // amount due from the pay-mode view; only a true result continues the purchase
                    // here.
                    if (checkPayAmountDetailed(currentAmount,
                            discount,
                            payBankCard == null ? null : payBankCard.bank,
                            isVirtualAccount ? payModeView.getBalance() : -1,
                            payModeView.getAllowRecharge(),
                            payModeView.calculatePayAmount(discount),
                            afterRecharged)) {
                        // 如果存在实际可用的优惠券，就进行提示，接受修改优惠券
                        if (couponBonusView.confirmCouponBeforePay(afterCouponModified)) {
                            // When the coupon prompt is shown, the flow stops here and continues
                            // only through afterCouponModified, so checkProtocolThenBuy is not
                            // reached twice.
                            return;
                        }
                        checkProtocolThenBuy();
                    }
                    break;
                case R.id.tv_toolbar_menu:
                    // 客服
                    IntentUtil.callPhone(LiquidateBuyActivity.this, getString(R.string.service_phone_number));
                    TrackingUtil.onEvent(LiquidateBuyActivity.this, "Click", "客服",
                            TrackingUtil.productParams(product));
                    break;
                default:
                    // tv_total_in and bt_get_sms_code are handled in onClick below; everything
                    // else goes on to the parent's onClick.
                    LiquidateBuyActivity.this.onClick(v);
            }
        }

        @Override
        protected int getIntervalMillis() {
            return 2000;
        }
    };

    /**
     * product is read right after super.onCreate, so it must already be set by then. setupViews
     * must come before bindProductItems and the final updateBuyButtonState, because the button
     * state depends on the protocol, pay-mode and amount views that setupViews binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);
        bindBonusListener(couponBonusView);
        buyButton.setOnClickListener(singleClickListener);
        setupViews();
        setUIChainReaction(this);
        addBottomTips(contentLayout);
        bindProductItems();
        updateBuyButtonState();
    }

    /**
     * 初始化界面
     */
    private void setupViews() {
        // The call order matters: setupCoupons and bindPayMode bind couponBonusView and
        // payModeView before applyAllInMode, which calls onAmountChanged and pushes the locked
        // amount into both views.
        setTitle(R.string.pay);

        // The warning row is shown only when the product has a non-empty buy_warn text.
        if (!TextUtils.isEmpty(product.buy_warn)) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(product.buy_warn);
        } else {
            warningText.setVisibility(View.GONE);
        }

        toolbarMenuText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone_contact, 0);
        toolbarMenuText.setOnClickListener(singleClickListener);
        productTitleView.setProductInfo(product.name, "");
        setupAmountInput();

        // 同意协议按钮
        protocolView.setOnCheckedChangeListener((button, isChecked) -> updateBuyButtonState());
        // 协议显示
        bindProtocol(product.protocol_entity, protocolView);

        // 全部出借
        totalInText.setOnClickListener(this);

        // description显示
        updateInterestDescription();
        interestView.setMovementMethod(ClickableMovementMethod.getInstance());
        setupCoupons();

        // 选择支付方式
        bindPayModeListeners();
        // 初始化支付方式
        bindPayMode();
        // 全部出借模式
        applyAllInMode();
    }

    /**
     * 初始化支付方式及支付卡
     */
    private void bindPayMode() {
        // payModeView chooses the mode and card from the product, the payable card and the current
        // amount; payBankCard then copies the view's card so both hold the same card.
        payModeView.bindProduct(product, getPayableBankCard(), currentAmount);
        payBankCard = payModeView.getPayCard();
        updateBuyButtonState();
        showUpgradeTip(bankCardTipText, payBankCard);
    }

    /**
     * 选择支付
     */
    private void bindPayModeListeners() {
        // These calls pass this activity as the listener for the pay-mode and bank-card dialogs;
        // the no-argument show methods below then reuse payModeDialog and bankCardDialog.
        showPayModeDialog(this);
        showBankCardDialog(this);
        payModeView.setChoosePayModeListener(v -> showPayModeDialog());
        payModeView.setChooseRechargeCard(v -> showRechargeCardDialog());
    }

    /**
     * 初始化抵扣券与红包显示
     */
    private void setupCoupons() {
        showCouponDialog(this);
        couponBonusView.setDiscountObserver(payModeView);
        // The view is bound with amount "0" because nothing has been entered yet;
        // onCouponsReloaded binds again later with currentAmount.
        couponBonusView.bind(coupons,
                bonuses,
                buyButton,
                "0", payModeView.getPayMode(), true);

        couponBonusView.setOnCouponClickListener(this);

        // The server's default coupon is preselected only when at least one suitable coupon
        // exists; otherwise no coupon is selected at start.
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0 && coupons.default_coupon != null) {
            selectedCoupon = coupons.default_coupon;
            couponBonusView.selectCoupon(selectedCoupon);
        }
        updateCouponDivider();
    }


    /**
     * 更新购买按钮的可用状态
     */
    private void updateBuyButtonState() {
        // The button is enabled only when all four conditions hold. isAgreed is also true when the
        // protocol still has to be read, so the tap reaches checkProtocolThenBuy, which opens the
        // protocol page first.
        boolean isInputCurrect = RuleUtil.matchRule("string", inputAmount);
        boolean isAgreed = protocolView.isChecked() || protocolView.isNeedReadBeforeAgree();
        boolean hasPayCard = payModeView.isPayCardSelected();
        boolean userQualified = true;

        // For suixinbao products the user's remaining quota must be strictly greater than the
        // amount parsed with parseCents, so equal values disable the button. A non-numeric quota
        // parses to 0, which disables it, and a missing user_remain_amount entry leaves the user
        // qualified.
        if (product.isSuixinbao()) {
            KeyValue keyValue = KeyValueUtil.findById(product.suixinbao_info, "user_remain_amount");
            if (keyValue != null) {
                long amount = DecimalUtil.parseCents(currentAmount);
                userQualified = StringUtil.parseLongOrZero(keyValue.value) > amount;
            }
        }
        boolean canBuy = isInputCurrect && isAgreed && hasPayCard && userQualified;

        setButtonEnabled(canBuy, buyButton);
    }

    /**
     * The hint comes from the product's input_amount when present. Input tracking is attached only
     * for logged-in users, and the process label differs depending on whether real-name
     * verification is still needed.
     */
    private void setupAmountInput() {
        if (product.input_amount != null) {
            amountInputView.setHint(product.input_amount.value);
        }
        amountInputView.setOnAmountChangedListener(this);
        if (QxfApplication.isLogin()) {
            Map<String, String> params = TrackingUtil.productParams(product);
            if (QxfApplication.getCurrentUser().need_realname_verify) {
                params.put("process", "首购p2p");
                ContextUtil.trackTextInput(this,
                        amountInputView.getAmountInputView(),
                        "input",
                        "金额", params);
            } else {
                params.put("process", "复购p2p");
                ContextUtil.trackTextInput(this,
                        amountInputView.getAmountInputView(),
                        "input",
                        "金额", params);
            }

        }
    }

    /**
     * In all-in mode the amount is fixed to the product's left amount. Input is disabled, the
     * keyboard is hidden and the "all" link is hidden, and onAmountChanged pushes the amount into
     * every dependent view. Otherwise input stays editable and the link is shown.
     */
    private void applyAllInMode() {
        if (product.liquidate_info != null && product.liquidate_info.is_all_in) {
            currentAmount = DecimalUtil.formatCents(product.liquidate_info.left_amount);
            // 锁定输入金额
            inputAmount = currentAmount;
            amountInputView.setHintTextColor(Util.getColorSafe(this, R.color.color_363636));
            amountInputView.setInputAmountEnabled(false);
            // A failure while setting the soft input mode is only printed, so the rest of the
            // all-in setup still runs.
            try {
                Window window = getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The locked amount is shown as the hint only when the product supplies no hint of its
            // own.
            if (product.input_amount == null || TextUtils.isEmpty(product.input_amount.value)) {
                amountInputView.setHint(currentAmount);
            }

            totalInText.setVisibility(View.GONE);

            onAmountChanged(currentAmount);
        } else {
            amountInputView.setInputAmountEnabled(true);
            totalInText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Without a product nothing is shown. Otherwise the preselected index comes from the current
     * pay mode and whether a virtual account exists.
     */
    private void showPayModeDialog() {
        if (product == null) return;
        int index = getSelectedPayIndex(payModeView, hasVirtualAccount());
        payModeDialog.load(BuyUtil.getVirtualAccount(product), index);
        payModeDialog.show();
        TrackingUtil.trackClick(this, "选择银行卡/余额");
    }

    private void showRechargeCardDialog() {
        if (product == null) return;
        // The recharge card dialog opens with the card last recorded by onBankCardAdded already
        // selected.
        bankCardDialog.setSelectedIndex(selectedCardIndex);
        bankCardDialog.show();
        TrackingUtil.trackClick(this, "选择充值银行卡");
    }

    /**
     * 绑定item数据,设置描述
     */
    private void bindProductItems() {
        // Each item is routed by its id to one of the three rows; items with other ids fill no
        // row, and a later item with the same id overwrites an earlier one.
        for (KeyValue keyValue : product.product_list_items) {

            if ("annual_rate".equalsIgnoreCase(keyValue.id)) {
                firstKeyText.setText(keyValue.key);
                firstValueText.setText(keyValue.value);
                firstExtraText.setText(keyValue.extra);
            }
            if ("duration".equalsIgnoreCase(keyValue.id)) {
                secondKeyText.setText(keyValue.key);
                secondValueText.setText(keyValue.value);
                secondExtraText.setText(keyValue.extra);
            }
            if ("remain_amount".equalsIgnoreCase(keyValue.id)) {
                thirdKeyText.setText(keyValue.key);
                thirdValueText.setText(keyValue.value);
                thirdExtraText.setText(keyValue.extra);
            }

            // The explain icon and its dialog are attached to the first key text whenever the
            // product has an interest tip and any item's unit is "1", not only the annual_rate
            // item; a repeat match replaces the same listener.
            if (!TextUtils.isEmpty(product.interest_banner_tip_qa) && TextUtils.equals(keyValue.unit, "1")) {
                Drawable drawable = Util.getDrawableCompat(this, R.drawable.ic_explain);
                firstKeyText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                firstKeyText.setCompoundDrawablePadding(Util.getDimensionPixels(R.dimen.margin_5));
                firstKeyText.setOnClickListener(v -> DialogUtil.buildMessageDialogRes(this,
                        product.interest_banner_tip_qa, R.string.bt_confirm, null));
            }
        }
    }

    /**
     * The divider above the coupon row shows when there is either a suitable coupon or a bonus.
     */
    private void updateCouponDivider() {
        if (couponBonusView.hasSuitableCoupons() || couponBonusView.hasBonus()) {
            couponDividerView.setVisibility(View.VISIBLE);
        } else {
            couponDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * The view is bound again with the current amount and pay mode, so coupon suitability reflects
     * what the user has entered so far.
     */
    @Override
    public void onCouponsReloaded() {
        couponBonusView.bind(coupons, bonuses, buyButton,
                currentAmount, payModeView.getPayMode(), true);
        updateCouponDivider();
        updateInterestDescription();
    }

    /**
     * 更新预期收益描述
     */
    private void updateInterestDescription() {
        // The description is rebuilt from currentAmount each time the amount or coupon changes,
        // with 0.0 as the second argument.
        interestView.setDescription(buildInterestText(currentAmount, 0.0));
    }

    /**
     * Shows the upgrade tip for the card, then lets payModeView display it and copies the view's
     * resolved card back into payBankCard before the button state is checked again.
     */
    private void applyBankCard(BankCard card) {
        User user = QxfApplication.getCurrentUser();
        // 设置充值卡提示
        showUpgradeTip(bankCardTipText, card);
        // A card whose user_bank_account_id equals this constant is shown as the virtual account,
        // with the user's card at selectedCardIndex as its companion card, or null when the user
        // has no successful pay cards.
        if (-12665678L == card.user_bank_account_id) {
            payModeView.showVirtualAccount(product.pay_account,
                    (user.success_pay_bank_cards == null ? null : user.success_pay_bank_cards[selectedCardIndex]),
                    currentAmount);
        } else {
            payModeView.showBankCard(card);
        }
        payBankCard = payModeView.getPayCard();
        updateBuyButtonState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //全部出借
            case R.id.tv_total_in:
                // Fills the input with the full left amount; a whole-yuan value loses its
                // decimals, so "1200.00" becomes "1200" while "1200.50" stays as it is.
                currentAmount = DecimalUtil.formatCents(product.liquidate_info.left_amount);//剩余金额
                if (currentAmount.contains(".") && currentAmount.endsWith(".00")) {
                    currentAmount = currentAmount.substring(0, currentAmount.indexOf("."));
                }
                amountInputView.setInputAmount(currentAmount);
                TrackingUtil.trackClick(this, "全部");
                break;
            // Resending the SMS code repeats the bank card payment with the current mode, the
            // card's account id (0 without a card), the stored password and the amount, then
            // restarts the dialog's countdown when it exists.
            case R.id.bt_get_sms_code:
                String password = getPayPassword();
                payWithBankCard("", 0, payModeView.getPayMode(),
                        payModeView.getPayCard() == null ? 0 : payModeView.getPayCard().user_bank_account_id, password, currentAmount);
                if (smsCodeDialog != null)
                    smsCodeDialog.startCountDown();
                TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
                break;
            default:
                super.onClick(v);
                break;
        }

    }

    /**
     * 在交易密码之前先验证协议
     */
    private void checkProtocolThenBuy() {
        // When the protocol must be read first, only the protocol page opens and the password
        // dialog is not shown; onActivityResult handles request code 7316 by checking the box and
        // calling this method again.
        if (mustReadProtocolFirst(protocolView)) {
           openProtocolPage(protocolView);
        } else {
            startPayment();
        }
    }

    /**
     * Overridable entry point for payment; in this activity it only opens the trade password
     * dialog.
     */
    protected void startPayment() {
        showTradePasswordDialog();
    }

    /**
     * 自定义错误处理
     *
     * @return 是否已处理；未处理时交给父类
     */
    @Override
    protected boolean handleBankCardError(JSONObject jsonObject, String message) {
        // A response without return_code reads as -1, which reaches the default branch and the
        // parent's handler.
        int returnCode = jsonObject.optInt("return_code", -1);
        String returnMessage = jsonObject.optString("return_message", "");
        switch (returnCode) {
            // For these two codes the password dialog is closed and the message is shown.
            // Confirming it reloads product, bonus and coupon data through reloadProduct.
            // Returning true keeps the parent from handling the error as well.
            case 1902:
            case 1903:
                if (tradePasswordDialog != null) {
                    tradePasswordDialog.dismiss();
                }

                DialogUtil.buildMessageDialog(this, returnMessage, getString(R.string.bt_confirm),
                        (dialogInterface, i) -> reloadProduct());

                return true;

            default:
                return super.handleBankCardError(jsonObject, message);
        }
    }

    /**
     * 重新加载产品、红包和优惠券信息
     */
    public void reloadProduct() {
        // The progress dialog is handed to the response listener. On return code 0, bonuses and
        // coupons are replaced and the product is replaced only when it parses to a non-null
        // value; of the views, only the product rows are bound again here.
        ProductHttper.buyProduct(product.product_id,
                new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        int returnCode = response.optInt("return_code", -1);
                        String returnMessage = response.optString("return_message");
                        if (returnCode == 0) {
                            Product loadedProduct = new Gson().fromJson(response.optString("product"), Product.class);
                            bonuses = new Gson().fromJson(response.optString("bonuses"), Bonus[].class);
                            // Coupons is parsed from the whole response object, so its fields come
                            // from top-level keys; default_coupon is then filled separately from
                            // its own key.
                            coupons = new Gson().fromJson(response.toString(), Coupons.class);
                            if (coupons != null) {
                                coupons.default_coupon = new Gson().fromJson(response.optString("default_coupon"), Coupon.class);
                            }

                            if (loadedProduct != null) {
                                product = loadedProduct;
                                bindProductItems();
                            }
                        } else {
                            // Any other return code shows its message in a managed dialog unless
                            // the message is empty or the code is 3.
                            if (!TextUtils.isEmpty(returnMessage) && returnCode != 3) {// 交易密码多错暂时不需要显示
                                AlertDialog msgDialog = DialogUtil.createAlertBuilder(LiquidateBuyActivity.this)
                                        .setMessage(returnMessage)
                                        .setPositiveButton(R.string.bt_confirm, null)
                                        .create();

                                showManagedDialog(msgDialog);
                            }
                        }

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored for every request code.
        if (RESULT_OK != resultCode) return;
        //查看协议返回
        if (requestCode == 7315) {
            this.protocolView.setChecked(true);
            TrackingUtil.trackClick(this, getString(R.string.agree_protocol));
            return;
            //点击协议之后的再次提交
        } else if (requestCode == 7316) {
            this.protocolView.setChecked(true);
            checkProtocolThenBuy();
            return;
            //新绑定卡
        } else if (3004 == requestCode) {
            // The new card's details are written into payBankCard, which is created first
            // when none is set. They are also kept in trackingParams, where
            // submitOrder reads them when building the order.
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String cardNumber = data.getStringExtra("bank_card_number");
            this.trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            this.trackingParams.put("phone", phone);
            this.trackingParams.put("bank_card_number", cardNumber);

            if (payBankCard == null) {
                payBankCard = new BankCard();
            }
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = cardNumber;

            // In bank_card mode the new card becomes the pay card through applyBankCard; in other
            // modes it is set as the recharge card. Either way the order is then submitted at
            // once, using the password from the existing dialog.
            if ("bank_card".equalsIgnoreCase(payModeView.getPayMode())) {
                applyBankCard(payBankCard);
            } else {
                payModeView.setRechargeCard(payBankCard);
            }
            submitOrder();
            return;
            //新绑定卡，带省市信息
        } else if (3005 == requestCode) {
            Bank bank = (Bank) data.getSerializableExtra("bank");
            String phone = data.getStringExtra("phone");
            String cardNumber = data.getStringExtra("bank_card_number");
            // Same as the plain card case, plus province and city, which submitOrder sends with
            // the order.
            String province = data.getStringExtra("province");
            String city = data.getStringExtra("city");
            this.trackingParams.put("bank_id", String.valueOf(bank.bank_id));
            this.trackingParams.put("phone", phone);
            this.trackingParams.put("bank_card_number", cardNumber);
            this.trackingParams.put("province", province);
            this.trackingParams.put("city", city);

            if (payBankCard == null) {
                payBankCard = new BankCard();
            }
            payBankCard.bank_name = bank.bank_name;
            payBankCard.bank_id = bank.bank_id;
            payBankCard.bank_card_mask_number = cardNumber;
            // The card is routed as in the plain binding case before the order is sent.
            if ("bank_card".equalsIgnoreCase(payModeView.getPayMode())) {
                applyBankCard(payBankCard);
            } else {
                payModeView.setRechargeCard(payBankCard);
            }
            submitOrder();
        }
    }
    /**
     * 组装购买参数并提交订单
     */
    protected void submitOrder() {
        // Every value missing from trackingParams falls back to 0 or an empty string; bank_id is
        // stored through String.valueOf, so it parses back as a long.
        long bankId = trackingParams.containsKey("bank_id") ? Long.parseLong(trackingParams.get("bank_id")) : 0;
        String phone = trackingParams.containsKey("phone") ? trackingParams.get("phone") : "";
        String province = trackingParams.containsKey("province") ? trackingParams.get("province") : "";
        String city = trackingParams.containsKey("city") ? trackingParams.get("city") : "";
        String cardNumber = trackingParams.containsKey("bank_card_number") ? trackingParams.get("bank_card_number") : "";
        // With no password dialog created yet, the request carries an empty password.
        String password= tradePasswordDialog != null ? tradePasswordDialog.getEncryptedPassword() : "";
        long userBankAccountID = payModeView.getUserBankAccountID();

        Map<String, String> params = new HashMap<>();
        // user_bank_account_id is sent only when positive, while the other keys are always sent,
        // even when empty.
        if (userBankAccountID > 0) {
            params.put("user_bank_account_id", String.valueOf(userBankAccountID));
        }
        params.put("bank_id", String.valueOf(bankId));
        params.put("reserve_phone", phone);
        params.put("province", province);
        params.put("city", city);
        params.put("order_deduct_id", String.valueOf(getBonusId()));
        params.put("pay_account", payModeView.getPayMode());
        params.put("balance_account_amount", String.valueOf(payModeView.getBalance()));// 余额使用额

        // The order uses currentAmount, not the edit text, so all-in mode and empty input ("0")
        // are both covered.
        sendPayRequest(currentAmount, cardNumber, password, product.name, false, params);
    }

    /**
     * 显示交易密码窗口
     */
    private void showTradePasswordDialog() {
        // A new dialog is created on every call, so submitOrder reads the password from the most
        // recent one.
        tradePasswordDialog = new InputTradePasswordDialog(this);
        tradePasswordDialog.setTitle(R.string.input_trade_password_title);

        int color = Util.getColorSafe(this, R.color.g_red);
        // Starts a fresh builder; the title line shows the product name and the full amount in
        // red.
        payDescriptionBuilder = new SpanStringBuilder();
        payDescriptionBuilder.append("支付" + product.name + "\n").appendColor(currentAmount, color).append("元");

        long couponDiscount = calcDiscountAmount(selectedCoupon, currentAmount, couponBonusView.getBonus());
        long actualAmount = calcPayableAmount(currentAmount, couponBonusView.getBonus());

        // The actual-payment line appears only when the coupon discount is positive and the
        // payable amount is not negative; for example, a discount of 5000 with a payable amount of
        // 95000 shows both values formatted by formatCents, while a discount of 0 shows only the
        // full amount.
        if (couponDiscount > 0 && actualAmount >= 0) {
            // 扣去抵扣券优惠后的金额
            String actualPayAmount = DecimalUtil.formatCents(actualAmount);
            payDescriptionBuilder.append("(实付").appendColor(actualPayAmount, color).append("元，优惠抵扣")
                    .appendColor(DecimalUtil.formatCents(couponDiscount), color).append("元)");
        }
        tradePasswordDialog.setMessage(payDescriptionBuilder.getBuilder());

        if ("virtual_account".equalsIgnoreCase(payModeView.getPayMode())) {
            tradePasswordDialog.setBankHint(getString(R.string.virtual_account));
        } else {
            // In card mode the hint combines the bank name with the masked number from
            // payBankCard.
            tradePasswordDialog.setBankHint(payBankCard.bank_name + payBankCard.formatMaskNumber());
        }
        // Confirming submits the order and records the dialog's description text as the tracking
        // label.
        tradePasswordDialog.setBuyButton("确认", (dialog, which) -> {
            submitOrder();
            TrackingUtil.onEvent(this, "Popup", "Click", "确认", payDescriptionBuilder.getBuilder().toString(), null);
        });

        tradePasswordDialog.show();
        TrackingUtil.onEvent(this, "Click", "立即购买");
    }

    /**
     * The parent's amount lookups get currentAmount instead of the field text, so empty input
     * reads as "0" and all-in mode reads as the locked amount.
     */
    @Override
    protected String getTrimmedText(EditText editText) {
        return currentAmount;
    }

    /**
     * 输入金额变化
     *
     * @param amount 输入的金额
     */
    @Override
    public void onAmountChanged(String amount) {
        // inputAmount keeps the raw value for validation, while currentAmount falls back to "0";
        // for example, clearing the field gives inputAmount "" and currentAmount "0". The coupon
        // view, pay-mode view, button state and interest text are then all refreshed from that
        // value.
        inputAmount = amount;
        if (!TextUtils.isEmpty(amount)) {
            currentAmount = amount;
        } else {
            currentAmount = "0";
        }
        couponBonusView.setProductCode(currentAmount);
        payModeView.setAmount(currentAmount);

        updateBuyButtonState();
        updateInterestDescription();
    }

    /**
     * 选择优惠券
     *
     * @param coupon 优惠券
     */
    @Override
    public void onCouponSelected(Coupon coupon) {
        // Stores the choice shared with the payment calculations, marks it in the coupon view and
        // refreshes the interest text.
        selectedCoupon = coupon;
        couponBonusView.selectCoupon(selectedCoupon);
        updateInterestDescription();
    }

    /**
     * 支付卡选择回调
     *
     * @param bankCard 卡片
     */
    @Override
    public void onCardSelected(BankCard bankCard) {
        // A pay-card choice goes through onBankCardPicked, which also rebinds the protocol and the
        // pay type.
        onBankCardPicked(bankCard);
    }

    /**
     * 充值卡选择回调
     *
     * @param bankCard 卡片
     */
    @Override
    public void onBankCardSelected(BankCard bankCard) {
        // A recharge-card choice goes through onBankCardAdded, which records its index.
        onBankCardAdded(bankCard);
    }

    /**
     * 切换支付卡，刷新协议与支付方式相关的优惠
     */
    @Override
    protected void onBankCardPicked(BankCard bankCard) {
        // After the card is applied, the protocol comes from the card's bank when it has one,
        // otherwise from the product; the coupon view then gets the pay mode so coupons that
        // depend on the pay method can update.
        applyBankCard(bankCard);
        ProtocolEntity protocolEntity = product.protocol_entity;
        if (bankCard != null && bankCard.bank != null && bankCard.bank.protocol_entity != null) {
            protocolEntity = bankCard.bank.protocol_entity;
        }
        bindProtocol(protocolEntity, protocolView);
        //支付方式的加息券
        couponBonusView.setPayType(payModeView.getPayMode());
    }

    /**
     * 切换充值卡，刷新协议与购买按钮状态
     */
    @Override
    protected void onBankCardAdded(BankCard bankCard) {
        // The card's position is kept for the bank card dialog and the virtual-account display;
        // payBankCard is then synced from the view before the tip, protocol and button state are
        // updated.
        selectedCardIndex = BuyUtil.indexOfBankCard(bankCard, false);
        payModeView.setRechargeCard(bankCard);
        payBankCard = payModeView.getPayCard();
        showUpgradeTip(bankCardTipText, payBankCard);
        ProtocolEntity protocolEntity = product.protocol_entity;
        if (bankCard != null && bankCard.bank != null && bankCard.bank.protocol_entity != null) {
            protocolEntity = bankCard.bank.protocol_entity;
        }
        bindProtocol(protocolEntity, protocolView);
        updateBuyButtonState();
    }
}
