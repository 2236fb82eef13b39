/*
 * Lets the user confirm reinvesting into a product with payback info, pick a payback day and see
 * the expected earnings. bindFromIntent reads the extras and closes the screen if the product,
 * reinvest type or payback info is missing. It then fills the product header, amount, payback
 * picker and due info. Each date change reported by PaybackInfoView recomputes the expected amount
 * from the picked interest plus any coupon step. The confirm button saves parameters through
 * BaseContInvestActivity and starts its flow, and this class overrides that base's
 * askTradePassword, onCancelSucceeded and confirmGiveUp. reinvestAmount is shared state, set once
 * from reinvestType.amount and reused for coupon checks, step lookup and earnings.
 */
package com.dranevex.zhiwang.activity.asset.continvest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ReinvestType;
import com.dranevex.zhiwang.bean.YuexitongPaybackInfo;
import com.dranevex.zhiwang.ui.buy.PaybackInfoView;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Layout(R.layout.activity_cont_invest_pick_date)
public class ContInvestPickDateActivity extends BaseContInvestActivity implements PaybackInfoView.OnDateChangedListener {

    @InjectView(R.id.linear_product_icon_container)
    private LinearLayout productIconContainer;
    @InjectView(R.id.tv_product_name)
    private TextView productNameText;
    @InjectView(R.id.tv_product_rate)
    private TextView productRateText;
    @InjectView(R.id.tv_product_rate_unit)
    private TextView productRateUnitText;
    @InjectView(R.id.tv_expect_amount)
    private TextView expectAmountText;
    @InjectView(R.id.tv_annual_rate_plus)
    private TextView annualRatePlusText;
    @InjectView(R.id.tv_amount)
    private TextView amountText;
    @InjectView(R.id.tv_due_info)
    private TextView dueInfoText;
    // Should set date content color manually
    @InjectView(R.id.pi_payback_info)
    private PaybackInfoView paybackInfoView;
    @InjectView(R.id.bt_confirm_reinvest)
    private Button confirmButton;

    private AssetItemSimpleInfo assetInfo;
    private long assetId;
    private Product product;
    private YuexitongPaybackInfo paybackInfo;
    private ReinvestType reinvestType;
    private KeyValue reinvestButtonInfo;
    private Coupon coupon;
    /**
     * Stays "0" until bindFromIntent replaces it with DecimalUtil.formatCents of
     * reinvestType.amount. calculateExpectAmount parses this string with BigDecimal.
     */
    private String reinvestAmount = "0";

    /**
     * The extra keys must match those read in bindFromIntent. Product and reinvestType are
     * required, and the rest may be null.
     */
    public static Intent createIntent(Context context, AssetItemSimpleInfo assetInfo,
                                      long assetId, Product product, Coupon coupon, ReinvestType reinvestType,
                                      KeyValue reinvestButtonInfo, String activityTitle) {
        Intent intent = new Intent(context, ContInvestPickDateActivity.class);
        intent.putExtra("financing_record", assetInfo);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("product", product);
        intent.putExtra("selected_coupon", coupon);
        intent.putExtra("type", reinvestType);
        intent.putExtra("reinvest_button_info", reinvestButtonInfo);
        intent.putExtra("activity_title", activityTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);
        bindFromIntent();
    }

    private void bindFromIntent() {
        Intent intent = getIntent();
        // A null intent leaves every field at its default and no view filled.
        if (intent == null) {
            // This shouldn't happen
            return;
        }
        assetInfo = (AssetItemSimpleInfo) intent.getSerializableExtra("financing_record");
        assetId = intent.getLongExtra("asset_id", 0);
        product = (Product) intent.getSerializableExtra("product");
        coupon = (Coupon) intent.getSerializableExtra("selected_coupon");
        reinvestType = (ReinvestType) intent.getSerializableExtra("type");
        reinvestButtonInfo = (KeyValue) intent.getSerializableExtra("reinvest_button_info");
        String title = intent.getStringExtra("activity_title");
        // Both are dereferenced unconditionally later: the product for payback info, name and id,
        // and the reinvest type for the amount.
        if (product == null || reinvestType == null) {
            // This shouldn't happen
            finish();
            return;
        }
        // The payback info is checked after reinvestAmount is set. setupPaybackInfo binds it to
        // the picker, so without it the screen closes.
        paybackInfo = product.yuexitong_payback_info;
        reinvestAmount = DecimalUtil.formatCents(reinvestType.amount);
        if (paybackInfo == null) {
            // This shouldn't happen
            finish();
            return;
        }

        // Order matters: setupPaybackInfo must bind the picker before onDateChanged reads its
        // selected interest and position to fill the expected amount.
        bindProductInfo();
        amountText.setText(reinvestAmount);
        setupPaybackInfo();
        onDateChanged();

        bindDueInfo();
        confirmButton.setOnClickListener(v -> {
            // The coupon is sent only while still applicable to reinvestAmount. Otherwise its id
            // and type stay 0.
            long couponId = 0;
            int couponType = 0;
            if (coupon != null && BuyUtil.isCouponApplicable(coupon, reinvestAmount)) {
                couponId = coupon.coupon_id;
                couponType = coupon.coupon_type;
            }
            // 0 when there is no existing continued-investment setting on the record.
            long cont_invest_id = (assetInfo != null && assetInfo.cont_invest != null) ? assetInfo.cont_invest.cont_invest_id : 0;
            // The last argument is 1 when isModifiable holds and 0 otherwise. The payback day is
            // read from the picker at click time.
            saveContInvestParams(
                    assetId,
                    product.product_id,
                    reinvestType.amount,
                    reinvestType,
                    cont_invest_id,
                    paybackInfoView.getSelectedDay(),
                    couponId,
                    couponType,
                    isModifiable() ? 1 : 0);
            startContInvest();
            Map<String, String> map = new HashMap<>();
            if (assetInfo != null) {
                map.put("asset_title", assetInfo.asset_title);
            }
            // The tracking label is a fixed prefix plus the button's current text, which
            // bindDueInfo may have replaced.
            TrackingUtil.onEvent(this, "Click", "月息通-" + confirmButton.getText().toString(), map);

        });

        // The title extra wins when non-empty. Otherwise a modifiable asset gets the modify title,
        // and in any other case the default title stays.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else if (isModifiable()) {
            setTitle(R.string.modify_cont_invest);
        }
    }

    private void setupPaybackInfo() {
        paybackInfoView.setVisibility(View.VISIBLE);
        paybackInfoView.setContentColor(Util.getColorSafe(this, R.color.color_666666));
        paybackInfoView.bindPaybackInfo(paybackInfo);
        paybackInfoView.setOnDateChangedListener(this);
        paybackInfoView.setAmount(DecimalUtil.formatCents(reinvestType.amount));
        paybackInfoView.setCoupon(coupon);
    }

    /**
     * True when the record allows modifying or is already reinvested. False whenever there is no
     * record.
     */
    private boolean isModifiable() {
        if (assetInfo == null) {
            return false;
        }
        if (assetInfo.isModifyEnable()) {
            return true;
        }
        return assetInfo.isReinvested();
    }

    private void bindProductInfo() {
        if (product == null) {
            return;
        }
        productNameText.setText(product.name);

        addProductIcons(productIconContainer, product.prod_list_icons);

        // The rate is found by id "annual_rate": value is the number and extra the unit. Both
        // texts are left untouched when the item is missing.
        KeyValue prodInfo = KeyValueUtil.findById(product.product_list_items, "annual_rate");
        if (prodInfo != null) {
            productRateText.setText(prodInfo.value);
            productRateUnitText.setText(prodInfo.extra);
        }

        // Add interest display else hide
        double plus = getAddedInterest(product);
        // For example, an added_annual_rate of 1.5 plus a coupon step of 0.5 gives 2.0, shown as
        // "+2.0%". A total of 0 hides the label.
        if (plus > 0) {
            annualRatePlusText.setVisibility(View.VISIBLE);
            annualRatePlusText.setText((String.format("+%s%%", plus)));
            annualRatePlusText.setTextColor(Util.getColorSafe(this, R.color.white));
        } else {
            annualRatePlusText.setVisibility(View.GONE);
        }
    }

    // Whether product has add interest or coupon add interest
    private double getAddedInterest(Product product) {
        if (product == null) {
            return 0;
        }
        double addInterest = product.annual_rate_info != null ? product.annual_rate_info.added_annual_rate : 0.0;
        // Only add-interest coupons with at least one step contribute. The step is chosen by the
        // current reinvestAmount.
        if (coupon != null && coupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST &&
                coupon.add_unit_interest_steps.length > 0) {
            Coupon.AddUnitInterestStep step = BuyUtil.findAddInterestStep(reinvestAmount, coupon.add_unit_interest_steps);
            if (step != null) {
                addInterest += step.add_unit_interest;
            }
        }
        return addInterest;
    }

    /**
     * The container is cleared first so rebinding does not duplicate icons. Each icon gets a
     * 5-unit left margin and loads asynchronously through Util.loadImage.
     */
    private void addProductIcons(LinearLayout container, List<String> icons) {
        container.removeAllViews();
        if (icons == null) {
            return;
        }
        for (String icon : icons) {
            ImageView iconView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.margin_5);
            iconView.setLayoutParams(params);
            container.addView(iconView);
            Util.loadImage(iconView, icon);
        }
    }

    private void bindDueInfo() {
        if (product == null) {
            return;
        }
        KeyValue dueInfo = KeyValueUtil.findById(product.product_list_items, "due_info");
        if (dueInfo != null) {
            dueInfoText.setVisibility(View.VISIBLE);
            dueInfoText.setText(dueInfo.key);
        } else {
            dueInfoText.setVisibility(View.GONE);
        }
        if (reinvestButtonInfo != null) {
            confirmButton.setText(reinvestButtonInfo.key);
            // When button info is given, its key becomes the label. The button is enabled unless
            // StringUtil.parseIntOrZero returns 0 for its value.
            confirmButton.setEnabled(StringUtil.parseIntOrZero(reinvestButtonInfo.value) != 0);
        }
    }

    @Override
    public void onDateChanged() {
        String expectAmount = calculateExpectAmount();
        expectAmountText.setText(expectAmount);
    }

    /**
     * Here the coupon's addition comes from add_unit_interest_list at the picker's interest
     * position, not from the single add_unit_interest value used in the header.
     */
    private String calculateExpectAmount() {
        // Amount multiplied by the selected interest plus the coupon's added interest
        double interest = paybackInfoView.getSelectedInterest();
        double addInterest = 0;
        if (coupon != null) {
            Coupon.AddUnitInterestStep step = BuyUtil.findAddInterestStep(reinvestAmount, coupon.add_unit_interest_steps);
            // The length check keeps a picker position past the end of the list from indexing out
            // of bounds; such a position simply adds nothing.
            if (step != null && step.add_unit_interest_list != null && step.add_unit_interest_list.length > paybackInfoView.getInterestPos()) {
                addInterest = step.add_unit_interest_list[paybackInfoView.getInterestPos()];
            }
        }
        interest += addInterest;

        // longValue drops the fraction of the product before formatting. If reinvestAmount were
        // "1000" and the summed interest 0.0505, the product 50.5 becomes 50.
        return DecimalUtil.formatCents(new BigDecimal(reinvestAmount)
                .multiply(new BigDecimal(interest))
                .longValue());
    }

    @Override
    protected void onCancelSucceeded() {
        // After a successful cancel, the result screen opens with the same asset record.
        startActivity(ContInvestCancelResultActivity.createIntent(this, assetInfo));
    }

    @Override
    protected void askTradePassword() {
        // Show set password if new trade password
        if (!QxfApplication.getCurrentUser().has_trade_password) {
            checkContInvest();
            DialogUtil.showSetPasswordHint(this);
            return;
        }

        // Title
        SpanStringBuilder sb = new SpanStringBuilder();
        // The dialog title is the product name on one line and the red reinvest amount on the
        // next.
        sb.append("续投" + product.name + "\n")
                .appendColor("¥" + reinvestAmount, Util.getColorSafe(this, R.color.g_red))
                .append("元");
        SpannableStringBuilder ssb = sb.getBuilder();

        // Desc
        String payMethod = null;
        // With no reinvest type the description stays null.
        if (reinvestType != null) {
            payMethod = "使用" + reinvestType.type_name + "方式";
        }

        // Show input dialog
        showTradePasswordInputFull(getString(R.string.input_trade_password_title), ssb, payMethod,
                this::submitContInvest);
    }

    @Override
    protected void confirmGiveUp() {
        finish();
    }
}
