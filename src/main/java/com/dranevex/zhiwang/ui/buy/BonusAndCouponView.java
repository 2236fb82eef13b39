/*
 * Purchase-page section that shows a bonus row and a coupon row for the amount held in
 * productCode, read by BuyUtil.parseAmount, and rewrites an outside buy button to show the price
 * after discounts. bind supplies the data, picks a default bonus and draws both rows.
 * setProductCode, setPayType, selectCoupon and setCoupons redraw as the inputs change. Coupon taps
 * go to the host's listener, and bonus taps open a BonusDialog whose choice flows back through
 * notifyBonusChanged to the BonusListener and DiscountObserver. confirmCouponBeforePay asks the
 * user before paying when a usable coupon is left unused.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.Coupons;
import com.dranevex.zhiwang.dialog.BonusDialog;
import com.dranevex.zhiwang.listener.DiscountObserver;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.concurrent.Callable;

public class BonusAndCouponView extends LinearLayout implements View.OnClickListener, IBuyComponentInflater {

    private ProductTitleElementView titleElement;
    private ProductSelectElementView couponElement;
    private ProductSelectElementView bonusElement;

    private Coupons coupons;
    private String productCode;
    private TextView buyButton;

    /**
     * defaultBonus is the only bonus this view offers. selectedBonus starts equal to it and
     * changes only through BonusDialog, and null there means no bonus is used.
     */
    private Bonus defaultBonus;
    private Bonus selectedBonus;
    private Bonus[] bonuses;

    private Coupon selectedCoupon;

    private BonusListener bonusListener;

    private OnClickListener couponClickListener;

    private DiscountObserver discountObserver;

    private String payType;
    /**
     * Selects the button's base text (lend_now when true, buy_now otherwise); bind overwrites it.
     */
    private boolean lending = true;

    public BonusAndCouponView(Context context) {
        super(context);
        initViews(context);
    }

    public BonusAndCouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BonusAndCouponView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public BonusAndCouponView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Inflates into this view; both rows send their clicks to onClick, which tells them apart by
     * id.
     */
    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.layout_bonus_and_coupon, this);
        titleElement = (ProductTitleElementView) root.findViewById(R.id.view_coupon_title);
        couponElement = (ProductSelectElementView) root.findViewById(R.id.view_select_coupon);
        bonusElement = (ProductSelectElementView) root.findViewById(R.id.view_select_bonus);

        couponElement.setOnClickListener(this);
        bonusElement.setOnClickListener(this);
    }

    /**
     * Order matters: the default bonus is chosen before the rows are drawn, and visibility is
     * decided last from both rows. selectDefaultBonus already notifies the bonus listeners during
     * bind. An empty payType falls back to bank_card.
     */
    public void bind(Coupons coupons, Bonus[] bonuses, TextView buyButton, String productCode,
                     String payType, boolean lending) {
        this.coupons = coupons;
        this.bonuses = bonuses;
        this.buyButton = buyButton;
        this.productCode = productCode;
        this.payType = payType;
        this.lending = lending;

        if (TextUtils.isEmpty(payType)) {
            this.payType = "bank_card";
        }

        selectDefaultBonus();

        refreshBonusView();

        refreshCouponView();

        updateVisibility();
    }

    public void setDiscountObserver(DiscountObserver o) {
        discountObserver = o;
    }

    // 默认选中第一个没有额外限制条件的红包
    private void selectDefaultBonus() {
        // With no bonuses both fields are cleared, and the listeners still receive a null bonus.
        if (bonuses == null || bonuses.length == 0) {
            defaultBonus = selectedBonus = null;

            notifyBonusChanged();

            return;
        }

        // Picks the first bonus with no info, or with empty info.extra. If every bonus has an
        // extra condition, defaultBonus becomes null.
        defaultBonus = null;
        // Example: for [A with extra, B with no info, C] the loop stops at B.
        for (Bonus bonus : bonuses) {
            if (bonus.info == null || TextUtils.isEmpty(bonus.info.extra)) {
                defaultBonus = bonus;

                break;
            }
        }

        // The default is preselected, so a bonus applies unless the user turns it off in the
        // dialog.
        selectedBonus = defaultBonus;

        notifyBonusChanged();
    }

    /**
     * The row is shown only when a default bonus exists; the button text is updated either way.
     */
    private void refreshBonusView() {
        if (defaultBonus == null) {
            bonusElement.setVisibility(GONE);
        } else {
            bonusElement.setVisibility(VISIBLE);

            SpanStringBuilder ssb = new SpanStringBuilder();
            ssb.append("红包 ");

            int descColor = Util.getColorSafe(getContext(), R.color.color_aaaaaa);

            // The title shows the default bonus's full amount, while the description from
            // getBonusDescription follows the selected bonus.
            ssb.appendColorScaled("共 ¥ " + DecimalUtil.formatCents(defaultBonus.amount), descColor, 0.87f);

            bonusElement.setContent(ssb.getBuilder(), getBonusDescription());

            refreshBonusColor();
        }

        updateButtonText();
    }

    /**
     * Three outcomes: empty when no bonus is offered, the not-used text when none is selected, and
     * otherwise the amount actually deducted at the current productCode, or the bonus's full
     * amount when that deduction is 0 or less.
     */
    protected CharSequence getBonusDescription() {
        if (defaultBonus == null) {
            return "";
        }

        if (selectedBonus == null) {
            return "暂不使用";
        } else {
            long actualUseAmount = selectedBonus.getActualUseAmount(productCode);
            if (actualUseAmount > 0) {
                return "已抵扣 ¥ " + DecimalUtil.formatCents(actualUseAmount);
            } else {
                return "最多可用 ¥ " + DecimalUtil.formatCents(selectedBonus.amount);
            }
        }
    }

    public void setBonusListener(BonusListener bonusListener) {
        this.bonusListener = bonusListener;
    }

    // 当外部输入的金额改变时，调用此接口
    public void setProductCode(String codeNum) {
        // A new amount changes coupon applicability and the bonus deduction, so both rows and the
        // button are redrawn.
        productCode = codeNum;
        refreshCouponView();
        refreshBonusView();
    }

    public void selectCoupon(Coupon coupon) {
        // null clears the choice; the observer is told before the row is redrawn.
        selectedCoupon = coupon;

        if (discountObserver != null) {
            discountObserver.onCouponUpdated(coupon);
        }

        refreshCouponView();
    }

    public void setPayType(String payType) {
        this.payType = payType;

        // An empty value falls back to bank_card, as in bind.
        if (TextUtils.isEmpty(payType)) {
            this.payType = "bank_card";
        }

        refreshBonusView();
    }

    public void setOnCouponClickListener(OnClickListener onClickListener) {
        couponClickListener = onClickListener;
    }

    private void refreshCouponView() {
        // The row shows the count of suitable coupons, capped on screen, so 150 coupons display as
        // 99+. The description uses the selected coupon's used_description_discount when the
        // coupon applies to the current amount and that text is non-empty, otherwise its
        // used_description, and otherwise the not-used text.
        if (hasSuitableCoupons()) {
            couponElement.setVisibility(VISIBLE);

            SpanStringBuilder ssb = new SpanStringBuilder();
            ssb.append("优惠券 ");

            int descColor = Util.getColorSafe(getContext(), R.color.color_aaaaaa);
            int count = coupons.suitable_coupons.length;
            ssb.appendColorScaled(count > 99 ? "99+张可用" : count + "张可用", descColor, 0.87f);

            String couponDisableDesc;
            if (selectedCoupon != null && BuyUtil.isCouponApplicable(selectedCoupon, productCode)
                    && !TextUtils.isEmpty(selectedCoupon.used_description_discount)) {
                couponDisableDesc = selectedCoupon.used_description_discount;
            } else {
                couponDisableDesc = selectedCoupon != null ? selectedCoupon.used_description : "暂不使用";
            }

            couponElement.setContent(ssb.getBuilder(), couponDisableDesc);

            refreshCouponColor();
        } else {
            couponElement.setVisibility(GONE);
        }

        updateButtonText();
    }

    /**
     * Dark gray marks a coupon that takes effect: any type other than COUPON_TYPE_MINUS and
     * COUPON_TYPE_FANXIAN always does, and those two only when applicable to the current amount.
     * No coupon, or an inapplicable one, is light gray.
     */
    private void refreshCouponColor() {
        if (selectedCoupon == null) {
            int lightGray = Util.getColorSafe(getContext(), R.color.color_aaaaaa);
            couponElement.setContentColor(lightGray, lightGray);
        } else {
            if (selectedCoupon.coupon_type == Coupon.COUPON_TYPE_MINUS
                    || selectedCoupon.coupon_type == Coupon.COUPON_TYPE_FANXIAN) {
                if (BuyUtil.isCouponApplicable(selectedCoupon, productCode)) {
                    int gray = Util.getColorSafe(getContext(), R.color.color_666666);
                    couponElement.setContentColor(gray, gray);
                } else {
                    int lightGray = Util.getColorSafe(getContext(), R.color.color_aaaaaa);
                    couponElement.setContentColor(lightGray, lightGray);
                }
            } else {
                int gray = Util.getColorSafe(getContext(), R.color.color_666666);
                couponElement.setContentColor(gray, gray);
            }
        }
    }

    /**
     * Same scheme for the bonus: dark gray only when the selected bonus deducts a positive amount
     * at the current productCode.
     */
    private void refreshBonusColor() {
        if (defaultBonus == null) {
            return;
        }

        if (selectedBonus == null) {
            int lightGray = Util.getColorSafe(getContext(), R.color.color_aaaaaa);
            bonusElement.setContentColor(lightGray, lightGray);
        } else {
            if (selectedBonus.getActualUseAmount(productCode) > 0) {
                int gray = Util.getColorSafe(getContext(), R.color.color_666666);
                bonusElement.setContentColor(gray, gray);
            } else {
                int lightGray = Util.getColorSafe(getContext(), R.color.color_aaaaaa);
                bonusElement.setContentColor(lightGray, lightGray);
            }
        }
    }

    /**
     * Returns true when the reminder dialog is shown; payment then goes on only if the user picks
     * the direct-buy button, which runs callable. Picking a coupon instead performs a click on the
     * coupon row, which reaches couponClickListener. Returns false when no reminder is needed.
     */
    public boolean confirmCouponBeforePay(final Callable callable) {
        if (hasAvailableCoupon()) {
            DialogUtil.buildConfirmDialog(getContext(),
                    getContext().getString(R.string.has_other_available_coupon),
                    getContext().getString(R.string.choose_coupon),
                    getContext().getString(R.string.buy_directly), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            couponElement.performClick();

                            TrackingUtil.trackClick(getContext(), "您有可用的优惠券未使用，是否去用券-去选券");
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrackingUtil.trackClick(getContext(), "您有可用的优惠券未使用，是否去用券-直接支付");

                            if (callable != null) {
                                // Exceptions from the callable are printed and not rethrown.
                                try {
                                    callable.call();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            return true;
        }

        return false;
    }

    /**
     * A selected coupon suppresses the reminder unless it is a COUPON_TYPE_MINUS or
     * COUPON_TYPE_FANXIAN coupon that does not apply to the current amount. The reminder then
     * fires if any suitable coupon is of another type, or is one of those two types and applies.
     * Example: a selected minus coupon that does not apply, with an applicable fanxian coupon in
     * the list, gives true.
     */
    public boolean hasAvailableCoupon() {
        if (selectedCoupon != null) { // 已有优惠券
            if (selectedCoupon.coupon_type == Coupon.COUPON_TYPE_MINUS || selectedCoupon.coupon_type == Coupon.COUPON_TYPE_FANXIAN) {
                // 要求：满减券/返现券不满足发起提醒
                if (BuyUtil.isCouponApplicable(selectedCoupon, productCode)) {
                    return false;
                }
            } else {
                // 要求：除满减券/返现券之外的优惠券都满足不发起提醒
                return false;
            }
        }

        if (!hasSuitableCoupons()) {
            return false;
        }

        for (Coupon coupon : coupons.suitable_coupons) {
            if (coupon.coupon_type == Coupon.COUPON_TYPE_MINUS ||
                    coupon.coupon_type == Coupon.COUPON_TYPE_FANXIAN) { // 满减券/返现券
                if (BuyUtil.isCouponApplicable(coupon, productCode)) {
                    return true;
                }
            } else {
                return true; // 除满减券/返现券之外的优惠券都发起提醒
            }
        }

        return false;
    }

    private void updateVisibility() {
        // The whole section hides only when there is neither a suitable coupon nor a default
        // bonus.
        if (!hasSuitableCoupons() && !hasBonus()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    private void updateButtonText() {
        // The actual-pay suffix is tried only when a coupon or a bonus is selected; buyButton is
        // null until bind supplies it.
        String baseText = getContext().getString(lending ? R.string.lend_now : R.string.buy_now);
        String append = ""; // “实际支付：XX.XX元”
        if (selectedCoupon != null || hasBonusSelected()) {
            append = getAppendText();
        }

        if (buyButton != null) {
            buyButton.setText(baseText + append);
        }
    }

    private String getAppendText() {
        // A selected coupon that does not apply drops the suffix entirely, even when a bonus would
        // apply.
        if (selectedCoupon != null && !BuyUtil.isCouponApplicable(selectedCoupon, productCode)) {
            return "";
        }

        // The suffix shows only for a nonzero discount that does not exceed the amount. Example:
        // amount 10000 with discount 500 formats 9500, while discount 12000 shows no suffix.
        long totalDiscount = BuyUtil.totalDiscount(selectedCoupon, productCode, hasBonusSelected() ? selectedBonus : null);
        if (totalDiscount != 0 && totalDiscount <= BuyUtil.parseAmount(productCode)) {
            return getContext().getString(R.string.actual_pay, DecimalUtil.formatCents(getActualPayLong()));
        }

        return "";
    }

    private boolean hasBonusSelected() {
        // A bonus counts only when one is offered and one is selected.
        return defaultBonus != null && selectedBonus != null;
    }

    private long getActualPayLong() {
        return BuyUtil.parseAmount(productCode) - BuyUtil.totalDiscount(selectedCoupon, productCode, selectedBonus);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_select_coupon:
                if (couponClickListener != null) {
                    couponClickListener.onClick(v);
                }

                break;
            case R.id.view_select_bonus:
                showBonusDialog();

                TrackingUtil.trackClick(getContext(), "选择红包");
                break;
            default:
                break;
        }
    }

    public Bonus getBonus() {
        return selectedBonus;
    }

    /**
     * Replacing the list redraws the coupon row and may show or hide the whole section; the
     * selected coupon is kept.
     */
    public void setCoupons(Coupons coupons) {
        this.coupons = coupons;

        refreshCouponView();
        updateVisibility();
    }

    public boolean hasSuitableCoupons() {
        return coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0;
    }

    public boolean hasBonus() {
        return defaultBonus != null;
    }

    private void showBonusDialog() {
        // The dialog gets the default and the current selection; its choice replaces selectedBonus
        // and is broadcast through notifyBonusChanged.
        BonusDialog bonusDialog = new BonusDialog(getContext());
        bonusDialog.bind(defaultBonus, selectedBonus, productCode, new BonusListener() {
            @Override
            public void onBonusChanged(Bonus bonus) {
                selectedBonus = bonus;

                notifyBonusChanged();
            }
        });
        bonusDialog.show();
    }

    /**
     * Every bonus change passes through here: it redraws the row and the button, then gives the
     * BonusListener and the DiscountObserver the same selectedBonus, which may be null.
     */
    private void notifyBonusChanged() {
        refreshBonusView();

        if (bonusListener != null) {
            bonusListener.onBonusChanged(selectedBonus);
        }

        if (discountObserver != null) {
            discountObserver.onBonusUpdated(selectedBonus);
        }
    }

}
