/*
 * Shows a fund's purchase fee options and updates their hint text as the purchase amount changes.
 * bindProduct chooses between two modes. A product with exactly one old-style fare gets a single
 * generated TextView. Any other product gets an inflated list of selectable fare rows with a
 * shared explanation link. refreshFees recomputes every hint from the bound product, the bank card
 * and the amount. Selection changes report the chosen fare's procedure steps through
 * OnProcedureChangedListener, so the listener should be set before bindProduct to receive the
 * initial steps.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BankRateBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.LayerFareBean;
import com.dranevex.zhiwang.bean.LayerFareInfoBean;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class FundFeeView extends LinearLayout implements View.OnClickListener {
    private TextView singleFeeView;
    /**
     * Decides which refresh path and hint format are used; it starts true and is set for good by
     * bindProduct.
     */
    private boolean singleFee = true;
    private LinearLayout feeHintContainer;
    private TextView discountExplanationView;
    private Product product;
    /**
     * Used only in list mode; it is set by selectFeeItem and read by the explanation link and
     * getFeeDiscountType.
     */
    private LayerFareInfoBean selectedFareInfo;
    private OnProcedureChangedListener procedureListener;
    private BankCard bankCard;

    public FundFeeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindProduct(Product product, BankCard bankCard) {
        // With no fare infos nothing is bound, so product stays null and both refresh paths return
        // early because their views were never created.
        if (product == null || product.layer_fare_infos == null || product.layer_fare_infos.length < 1) {
            return;
        }

        this.product = product;
        this.bankCard = bankCard;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The single-view path is taken only when there is exactly one fare and it is not
        // new-style; a single new-style fare still gets the list layout.
        if (product.layer_fare_infos.length == 1 && !product.layer_fare_infos[0].isNewStyle()) {
            singleFee = true;
            singleFeeView = createFeeView(product.layer_fare_infos[0]);
            singleFeeView.setTag(product.layer_fare_infos[0]);
            if (procedureListener != null) {
                procedureListener.onProcedureChanged(product.layer_fare_infos[0].procedure);
            }
            addView(singleFeeView);
        } else {
            singleFee = false;
            View root = inflater.inflate(R.layout.layout_fund_fee_discount, this);
            feeHintContainer = (LinearLayout) root.findViewById(R.id.ll_fund_fee_hint_container);
            discountExplanationView = (TextView) root.findViewById(R.id.tv_fee_discount_explanation);
            discountExplanationView.setOnClickListener(this);
            // Entries with a null fare_type are skipped, which lets selectFeeItem and the
            // explanation click read fare_type without a null check.
            for (LayerFareInfoBean fareType : product.layer_fare_infos) {
                if (fareType.fare_type == null) {
                    continue;
                }
                View view = inflater.inflate(R.layout.item_fund_fee_discount, feeHintContainer, false);
                feeHintContainer.addView(view);

                view.findViewById(R.id.rl_fund_fee_item)
                        .setTag(fareType);
                view.findViewById(R.id.rl_fund_fee_item)
                        .setOnClickListener(this);
                // The first kept row is always clicked because nothing is selected yet, and any
                // later default row is clicked too and takes over. For example, with fares A, B
                // (default) and C, A is selected first, then B, and C is never clicked, so B ends
                // selected. Each clicked row also hides its top divider.
                if (fareType.isDefault() || (selectedFareInfo == null)) {
                    view.findViewById(R.id.rl_fund_fee_item)
                            .performClick();
                    view.findViewById(R.id.tv_top_divider).setVisibility(GONE);
                }
            }
        }
        // Fills in the hints for an amount of zero right after binding.
        refreshFees("0");
    }

    private TextView createFeeView(LayerFareInfoBean feeInfo) {
        TextView feeView = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(getContext().getResources().getDimensionPixelOffset(R.dimen.margin_15),
                getContext().getResources().getDimensionPixelOffset(R.dimen.margin_10),
                getContext().getResources().getDimensionPixelOffset(R.dimen.margin_15),
                0);
        feeView.setLayoutParams(params);
        feeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDimensionPixelOffset(R.dimen.font_15));
        feeView.setTextColor(Util.getColorSafe(getContext(), R.color.e_hint));
        feeView.setGravity(Gravity.CENTER_VERTICAL);
        // The explain icon and the link click are added only when the fare type has a non-empty
        // value; the click opens fare_type.extra.
        if (feeInfo.fare_type == null || TextUtils.isEmpty(feeInfo.fare_type.value)) {
            feeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            feeView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    Util.getDrawableCompat(getContext(), R.drawable.ic_explain), null);
            feeView.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelOffset(R.dimen.margin_5));
            feeView.setOnClickListener(view -> ContextUtil.openUrl(getContext(), feeInfo.fare_type.extra));
        }
        return feeView;
    }

    /**
     * Fills hintView with the fee text and, when given, feeHintView with its title; the single-fee
     * path passes null for the title view. An empty amount is treated as zero. With no tiers, or
     * no tier matched by ProductUtil for the amount, it falls back to the maximum-fare tip.
     * Otherwise a bank rate matched to the current card gives a computed discount hint with the
     * rate's description as title, and with no matching rate the fare's maximum-fare tip and title
     * are shown.
     */
    private void refreshFeeText(LayerFareInfoBean feeInfo, String amount, TextView hintView, TextView feeHintView) {
        if (feeInfo == null) {
            return;
        }

        String feeHint = null;
        String feeText = null;
        if (feeInfo.layer_fares == null) {
            showMaxFareTip(feeInfo, hintView, feeHintView);
            return;
        }

        if (TextUtils.isEmpty(amount)) {
            amount = "0.0";
        }
        double purchaseAmount = StringUtil.parseDoubleOrZero(amount);
        LayerFareBean layerFare = ProductUtil.findLayerFare(feeInfo, amount);
        if (layerFare == null) {
            showMaxFareTip(feeInfo, hintView, feeHintView);
            return;
        }
        BankRateBean bankRate = ProductUtil.findBankRate(layerFare, bankCard);
        if (bankRate != null) {
            feeText = buildDiscountHint(bankRate, purchaseAmount);
            feeHint = bankRate.fare_type_desc;
        } else {
            feeText = feeInfo.max_fare_amount_tip;
            feeHint = feeInfo.max_fare_amount_title;
        }
        hintView.setVisibility(VISIBLE);
        hintView.setText(StringFormatUtil.applyStrikeAndColorTags(getContext(), feeText, R.color.g_red));
        if (feeHintView != null) {
            feeHintView.setVisibility(VISIBLE);
            feeHintView.setText(StringFormatUtil.applyStrikeAndColorTags(getContext(), feeHint, R.color.g_red));
        }
    }

    private void showMaxFareTip(LayerFareInfoBean feeInfo, TextView hintView, TextView feeHintView) {
        // Falls back to the maximum-fare tip and title, hiding the empty ones
        if (!TextUtils.isEmpty(feeInfo.max_fare_amount_tip)) {
            hintView.setVisibility(VISIBLE);
            hintView.setText(StringFormatUtil.applyColorTags(feeInfo.max_fare_amount_tip,
                    Util.getColorSafe(getContext(), R.color.g_red)));
        } else {
            hintView.setVisibility(INVISIBLE);
        }
        if (feeHintView != null) {
            if (!TextUtils.isEmpty(feeInfo.max_fare_amount_title)) {
                feeHintView.setText(
                        StringFormatUtil.applyStrikeAndColorTags(getContext(), feeInfo.max_fare_amount_title,
                                R.color.g_red));
            } else {
                feeHintView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * For amount 1000 with premium_rate 0.15 the premium is 1000 × 0.15 / 100 = 1.5. In single
     * mode the result is the rate's tip followed by "(约1.5元)" inside square brackets, which
     * refreshFeeText passes on to the tag formatting. In list mode, an original_rate of 1.5 gives
     * 15, so the discount is 15 − 1.5 = 13.5, and both figures are put into the
     * fund_fee_discount_hint string.
     */
    private String buildDiscountHint(BankRateBean discountInfo, double amount) {
        // Rates are percentages; results rounded half-up
        BigDecimal b = new BigDecimal(amount).multiply(new BigDecimal(discountInfo.premium_rate))
                .divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP);
        // ROUND_HALF_UP is the rounding mode, not a scale: the quotient keeps the scale of the
        // product.
        double premium = b.doubleValue();
        String premiumHint = DecimalUtil.formatAmount(premium);
        if (singleFee) {
            return StringUtil.concatNonEmpty(discountInfo.tip, "[(约", premiumHint, "元)]");
        }
        b = new BigDecimal(amount).multiply(new BigDecimal(discountInfo.original_rate))
                .divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP);
        double original = b.doubleValue();
        String discountHint = DecimalUtil.formatAmount(original - premium);
        return String.format(getResources().getString(R.string.fund_fee_discount_hint), premiumHint, discountHint);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_fund_fee_item:
                selectFeeItem(view);
                break;
            case R.id.tv_fee_discount_explanation:
                // The link acts only when the selected fare carries a non-empty extra. product is
                // already set here, because this view exists only after bindProduct has assigned
                // it.
                if (selectedFareInfo == null || selectedFareInfo.fare_type == null || TextUtils.isEmpty(
                        selectedFareInfo.fare_type.extra)) {
                    return;
                }
                Map map = new HashMap();
                map.put("page", product.name + "-基金购买页");
                TrackingUtil.onEvent(getContext(), "Click", "费率帮助", map);
                ContextUtil.openUrl(getContext(), selectedFareInfo.fare_type.extra);
                break;
        }
    }

    /**
     * The row's tag is the LayerFareInfoBean set in bindProduct. The check mark is shown only on
     * the row whose tag is the same object, compared by reference, so exactly one row shows it.
     */
    private void selectFeeItem(View view) {
        selectedFareInfo = (LayerFareInfoBean) view.getTag();
        discountExplanationView.setText(selectedFareInfo.fare_type.value);
        if (procedureListener != null) {
            procedureListener.onProcedureChanged(selectedFareInfo.procedure);
        }
        for (int i = 0; i < feeHintContainer.getChildCount(); i++) {
            View item = feeHintContainer.getChildAt(i).findViewById(R.id.rl_fund_fee_item);
            item.findViewById(R.id.iv_select).setVisibility(selectedFareInfo == item.getTag() ? VISIBLE : GONE);
        }
    }

    public void refreshFees(String amount) {
        if (singleFee) {
            refreshSingleFee(amount);
        } else {
            refreshMultiFees(amount);
        }
    }

    private void refreshSingleFee(String amount) {
        if (singleFeeView == null) {
            return;
        }
        LayerFareInfoBean feeInfo = (LayerFareInfoBean) singleFeeView.getTag();
        refreshFeeText(feeInfo, amount, singleFeeView, null);
    }

    private void refreshMultiFees(String amount) {
        if (feeHintContainer == null) {
            return;
        }
        for (int i = 0; i < feeHintContainer.getChildCount(); i++) {
            LayerFareInfoBean feeInfo = (LayerFareInfoBean) feeHintContainer.getChildAt(i)
                    .findViewById(R.id.rl_fund_fee_item)
                    .getTag();
            // In each row the bottom hint gets the fee text and the top hint gets the title.
            refreshFeeText(feeInfo, amount,
                    (TextView) feeHintContainer.getChildAt(i).findViewById(R.id.tv_bottom_hint),
                    (TextView) feeHintContainer.getChildAt(i).findViewById(R.id.tv_top_hint));
        }
    }

    /**
     * Returns the selected fare type's id, or null in single mode or before any row is selected.
     */
    public String getFeeDiscountType() {
        if (selectedFareInfo == null || selectedFareInfo.fare_type == null) {
            return null;
        }
        return selectedFareInfo.fare_type.id;
    }

    /**
     * Only acts in single mode; the next refreshFees call may overwrite this text.
     */
    public void setSingleFeeText(String text) {
        if (singleFee) {
            if (singleFeeView == null) {
                return;
            }
            singleFeeView.setText(text);
        }
    }

    /**
     * Does not redraw; the new card is used from the next refreshFees call.
     */
    public void setBankCard(BankCard bankCard) {
        this.bankCard = bankCard;
    }

    public interface OnProcedureChangedListener {
        void onProcedureChanged(KeyValue[] procedure);
    }

    public void setOnProcedureChangedListener(OnProcedureChangedListener listener) {
        procedureListener = listener;
    }
}
