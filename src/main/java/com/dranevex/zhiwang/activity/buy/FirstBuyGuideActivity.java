/*
 * Builds a first-purchase screen from the product's key-value items and keeps the
 * expected-interest text and buy button in step with the typed amount, the chosen coupon and the
 * protocol checkbox. The product, coupons, bonuses, selectedCoupon and the coupon request code
 * come from BuyBaseActivity and are read here. Every amount edit goes through one text watcher,
 * which relabels the button, recomputes interest and refreshes the coupon view. A coupon returned
 * from the coupon list replaces selectedCoupon and reruns the interest calculation. Pressing buy
 * packs the amount, coupon id and any "next_target" into an intent for the real-name step.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.buy.BonusAndCouponView;
import com.dranevex.zhiwang.util.BaseTextWatcher;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;

@Layout(R.layout.activity_first_buy_guide)
@Deprecated
public class FirstBuyGuideActivity extends BuyBaseActivity implements View.OnClickListener {

    @InjectView(R.id.ll_recommend_tip)
    private LinearLayout recommendTipLayout;
    @InjectView(R.id.tv_recommend_tip)
    private TextView recommendTipView;

    @InjectView(R.id.tv_rate_key)
    private TextView rateKeyView;
    @InjectView(R.id.tv_rate_value)
    private TextView rateValueView;
    @InjectView(R.id.tv_rate_extra)
    private TextView rateExtraView;

    @InjectView(R.id.ll_intro_tips)
    private LinearLayout introTipsLayout;
    @InjectView(R.id.tv_intro_tip_left)
    private TextView introTipLeftView;
    @InjectView(R.id.tv_intro_tip_right)
    private TextView introTipRightView;

    @InjectView(R.id.tv_amount_hint)
    private TextView amountHintView;
    @InjectView(R.id.et_amount)
    private ClearableEditText amountInput;

    @InjectView(R.id.tv_expect_interest)
    private TextView expectInterestView;

    @InjectView(R.id.ll_interest_compare)
    private LinearLayout interestCompareLayout;
    @InjectView(R.id.tv_interest_compare)
    private TextView interestCompareView;

    @InjectView(R.id.bt_buy)
    private Button buyButton;

    @InjectView(R.id.bc_coupon_bonus)
    private BonusAndCouponView bonusAndCouponView;
    @InjectView(R.id.pv_protocol)
    private ProtocolView protocolView;

    @InjectView(R.id.tv_safe_desc)
    private TextView safeDescView;

    /**
     * Set only when a non-empty "bank_rate" item exists; while it stays null the bank comparison
     * row is hidden.
     */
    private String bankRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bonus listener is bound before initViews, so it is already in place when initViews
        // binds coupons and bonuses into the same view.
        bindBonusListener(bonusAndCouponView);
        initViews();
    }

    private void initViews() {
        // Without product items the method returns before any listener is attached, so the layout
        // stays as inflated and the buy button never reacts.
        if (product == null || product.product_list_items == null) {
            return;
        }

        KeyValue recommendTip = KeyValueUtil.findById(product.product_list_items, "recommend_tip");
        if (recommendTip != null && !TextUtils.isEmpty(recommendTip.key)) {
            recommendTipLayout.setVisibility(View.VISIBLE);
            recommendTipView.setText(recommendTip.key);
        } else {
            recommendTipLayout.setVisibility(View.GONE);
        }

        KeyValue rateInfo = KeyValueUtil.findById(product.product_list_items, "annual_rate_info");
        if (rateInfo != null) {
            rateKeyView.setText(rateInfo.key);
            rateValueView.setText(rateInfo.value);
            rateExtraView.setText(rateInfo.extra);
        }

        KeyValue introTips = KeyValueUtil.findById(product.product_list_items, "intro_tips");
        if (introTips != null && !TextUtils.isEmpty(introTips.value)) {
            introTipsLayout.setVisibility(View.VISIBLE);
            // Spaces are removed before splitting on commas, so "A, B, C" gives left "A" and right
            // "B", and any third entry is dropped.
            String[] tips = introTips.value.replace(" ", "").split(",");
            introTipLeftView.setText(tips[0]);
            if (tips.length > 1) {
                introTipRightView.setText(tips[1]);
            }
        } else {
            introTipsLayout.setVisibility(View.GONE);
        }

        KeyValue safeDesc = KeyValueUtil.findById(product.product_list_items, "safety_desc");
        if (safeDesc != null && !TextUtils.isEmpty(safeDesc.key)) {
            safeDescView.setVisibility(View.VISIBLE);
            safeDescView.setText(safeDesc.key);
        } else {
            safeDescView.setVisibility(View.GONE);
        }

        KeyValue bankRateItem = KeyValueUtil.findById(product.product_list_items, "bank_rate");
        if (bankRateItem != null && !TextUtils.isEmpty(bankRateItem.value)) {
            bankRate = bankRateItem.value;
        }

        if (product.input_amount != null) {
            amountInput.setHint(product.input_amount.value);
            if (!TextUtils.isEmpty(product.input_amount.key)) {
                amountHintView.setText(product.input_amount.key);
            } else {
                amountHintView.setText(R.string.lend_amount);
            }
        }

        buyButton.setOnClickListener(this);

        amountInput.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The button label is set first because updateInterest may overwrite it with the
                // coupon-reduced amount; reversing the order would lose the discount.
                String text = StringUtil.ensureLeadingZero(s.toString());
                buyButton.setText(String.format(getString(R.string.actual_pay_format), text));
                updateInterest(text);
                bonusAndCouponView.setProductCode(text);
                updateBuyButtonState();
            }
        });

        if (product.input_amount == null) {
            // The initial amount passed here matches the value that prefills the input below: "0"
            // when there is no usable extra, otherwise the extra converted by toWholeYuan.
            bonusAndCouponView.bind(coupons, bonuses, null, "0", "", true);
        } else {
            bonusAndCouponView.bind(coupons, bonuses, null,
                    TextUtils.isEmpty(product.input_amount.extra) ? "0" : DecimalUtil.toWholeYuan(product.input_amount.extra), "",
                    true);
        }
        bonusAndCouponView.setOnCouponClickListener(this);

        // A default coupon is preselected only when there is at least one suitable coupon and a
        // default is given.
        if (coupons != null && coupons.suitable_coupons != null && coupons.suitable_coupons.length > 0
                && coupons.default_coupon != null) {
            selectedCoupon = coupons.default_coupon;
            bonusAndCouponView.selectCoupon(selectedCoupon);
        }

        bindProtocol(product.protocol_entity, protocolView);
        protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBuyButtonState();
            }
        });

        // Setting the text fires the watcher above, so interest, button label and coupon view are
        // computed for the prefilled amount; the cursor then moves to the end of the text.
        amountInput.setText((product.input_amount == null || TextUtils.isEmpty(product.input_amount.extra)) ? "" : DecimalUtil
                .toWholeYuan(product.input_amount.extra));
        amountInput.setSelection(amountInput.getText().toString().length());
        updateBuyButtonState();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        // Testing for the key rather than a non-null value lets a null coupon from the coupon list
        // clear the selection. The raw input text, not the normalized one, is used for the
        // recalculation.
        if (requestCode == requestCodeCoupon && data.getExtras().containsKey("selected_coupon")) {
            selectedCoupon = (Coupon) data.getExtras().get("selected_coupon");
            bonusAndCouponView.selectCoupon(selectedCoupon);
            updateInterest(amountInput.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_buy) {
            Intent intent = new Intent();
            putCommonExtras(intent);

            // The amount is sent exactly as typed, without the leading-zero normalization used for
            // display.
            intent.putExtra("amount", amountInput.getText().toString());
            if (selectedCoupon != null) {
                intent.putExtra("coupon_id", selectedCoupon.coupon_id);
            }
            if (getIntent().hasExtra("next_target")) {
                intent.putExtra("next_target", getIntent().getStringExtra("next_target"));
            }
            launchRealName(intent);
        } else {
            super.onClick(v);
        }
    }

    /**
     * An add-interest coupon replaces the product's unit interest instead of adding to it. The
     * product is amount × unit interest, truncated by longValue, so "1000" × 0.05 gives 50; an
     * amount BigDecimal cannot parse leaves the result at 0.
     */
    private void updateInterest(String amount) {
        if (TextUtils.isEmpty(amount)) {
            amount = "0";
        }
        double unitInterest = product.unit_interest;
        if (selectedCoupon != null && selectedCoupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST) {
            unitInterest = selectedCoupon.unit_interest;
        }

        long expectInterest = 0L;
        try {
            expectInterest = new BigDecimal(amount).multiply(new BigDecimal(unitInterest)).longValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bracket markers are passed with the g_red color to applyColorTags below.
        String messageStr = "投资所得：[" + formatYuanAmount(expectInterest) + "]元";
        if (selectedCoupon != null && selectedCoupon.coupon_type == Coupon.COUPON_TYPE_MINUS
                && BuyUtil.isCouponApplicable(selectedCoupon, amount)) {
            messageStr += " + [" + DecimalUtil.formatCents(selectedCoupon.amount) + "]元红包";
            // Integer division drops any fraction, so a coupon amount of 550 adds 5 to the
            // expected earnings.
            expectInterest += selectedCoupon.amount / 100;

            // The label shows the parsed amount minus the coupon amount, both formatted with
            // DecimalUtil's cent helpers, and it replaces the label the watcher had just set.
            buyButton.setText(String.format(getString(R.string.actual_pay_format),
                    DecimalUtil.formatCents(DecimalUtil.parseCents(amount) - selectedCoupon.amount)));
        }

        expectInterestView.setText(StringFormatUtil.applyColorTags(messageStr, Util.getColorSafe(this, R.color.g_red)));

        if (TextUtils.isEmpty(bankRate)) {
            interestCompareLayout.setVisibility(View.GONE);
        } else {
            // how many times the bank deposit interest the expected earnings are
            try {
                // The ratio is rounded half-up to two places: expected 50 on amount 1000 at bank
                // rate 0.0035 gives 50 / 3.5 = 14.29. An amount of 0 makes the divisor zero, which
                // throws and hides the row through the catch.
                double saveInterest = new BigDecimal(amount).multiply(new BigDecimal(bankRate)).doubleValue();
                double percent = new BigDecimal(expectInterest).divide(new BigDecimal(saveInterest), 2, BigDecimal.ROUND_HALF_UP)
                        .doubleValue();
                String compareRes = String.format(getString(R.string.interest_multiple_format), String.valueOf(percent));
                interestCompareView.setText(StringFormatUtil.applyColorTags(compareRes, Util.getColorSafe(this, R.color.g_red)));
                interestCompareLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                interestCompareLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateBuyButtonState() {
        // The non-short-circuit & always evaluates both checks, and the button is enabled only
        // when the trimmed amount matches the "string" rule and the protocol is checked.
        boolean available = RuleUtil.matchRule("string", amountInput.getText().toString().trim()) & protocolView.isChecked();
        setButtonEnabled(available, buyButton);
    }

}
