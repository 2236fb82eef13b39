/*
 * Builds selectable product rows for reinvestment inside a caller's ViewGroup and keeps at most
 * one product selected. populateList inflates an optional title and one row per product; each
 * row's ProductItemHolder is kept in holders and also set as the view's tag. Selection is tracked
 * by product id and pushed to the listener on every change. The rate and expected-interest text
 * depend on reinvestType's amount and on the coupon stored for each product id in couponProvider.
 * So setReinvestType should come before populateList, and refreshInterests should follow any later
 * change of amount or coupon.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ReinvestOptions;
import com.dranevex.zhiwang.bean.ReinvestType;
import com.dranevex.zhiwang.bean.YuexitongPaybackInfo;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ContInvestProductListContainer {

    public interface OnProductSelectedListener {
        void onProductSelected(Product product);
    }

    private Context context;
    private ViewGroup container;
    private OnProductSelectedListener selectionListener;
    private ArrayList<ProductItemHolder> holders;
    private ReinvestOptions options;
    private Product selectedProduct;
    /**
     * Coupons keyed by product_id. The map is the one the caller passes in, so the caller can read
     * entries written by applyCoupon.
     */
    private LongSparseArray<Coupon> couponProvider;
    /**
     * Stays null until setReinvestType is called; while it is null the expected interest is blank
     * and coupon rate bonuses are left out.
     */
    private ReinvestType reinvestType;


    public ContInvestProductListContainer(Context context, ViewGroup container, ReinvestOptions options,
                                          Product selectedProduct, LongSparseArray<Coupon> provider, OnProductSelectedListener listener) {
        this.context = context;
        holders = new ArrayList<>();
        this.container = container;
        this.options = options;
        this.selectedProduct = selectedProduct;
        couponProvider = provider;
        this.selectionListener = listener;
    }

    /**
     * Unchecks every row and notifies the listener with null.
     */
    public void clearSelection() {
        selectedProduct = null;
        updateCheckedState();
    }

    public void setReinvestType(ReinvestType type) {
        // Does not refresh the rows; call refreshInterests to recompute them with the new amount.
        reinvestType = type;
    }

    /**
     * Only records the coupon for the current selection, and the rows are not redrawn until
     * refreshInterests runs. With no selection the coupon is not stored.
     */
    public void applyCoupon(Coupon coupon) {
        if (selectedProduct != null) {
            couponProvider.put(selectedProduct.product_id, coupon);
        }
    }

    /**
     * Each call appends another title and another set of rows to both the container and holders.
     */
    public void populateList() {
        addTitle(options.products_title);

        // 添加 产品
        for (Product product : options.products) {
            addProductItem(product);
        }
        // With no products, nothing is checked and the listener is not called.
        if (holders.isEmpty()) {
            return;
        }

        // 选中默认项
        if (selectedProduct == null) {
            // Without a preset selection, the first product that is not sold out becomes the
            // default. If every product is sold out the selection stays null and the listener
            // receives null.
            for (Product product : options.products) {
                if (!product.is_sell_out) {
                    selectedProduct = product;
                    break;
                }
            }
        }

        updateCheckedState();
    }

    private void addTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        View titleContainer = LayoutInflater.from(context).inflate(R.layout.item_reinvest_alternative_title, container, false);
        TextView titleLable = (TextView) titleContainer.findViewById(R.id.tv_reinvest_product_title);
        titleLable.setText(title);
        container.addView(titleContainer);
    }

    private void addProductItem(Product product) {
        View itemContainer = LayoutInflater.from(context).inflate(R.layout.item_reinvest_alternative, container, false);
        ProductItemHolder holder = new ProductItemHolder(itemContainer);
        itemContainer.setTag(holder);
        container.addView(itemContainer);
        holders.add(holder);
        bindProduct(product, holders.size() - 1);

        // Clicks on a row with no product, on a sold-out row or on the row already chosen are
        // ignored, so the listener hears only real changes.
        itemContainer.setOnClickListener(v -> {
            ProductItemHolder selectedHolder = (ProductItemHolder) v.getTag();
            if (selectedHolder.product == null
                    || selectedHolder.product.is_sell_out
                    || isSelected(selectedHolder.product)) {
                return;
            }
            selectedProduct = selectedHolder.product;
            updateCheckedState();
        });
    }

    private boolean isSelected(final Product product) {
        if (product !=  null && selectedProduct != null) {
            return selectedProduct.product_id == product.product_id;
        }
        return false;
    }

    /**
     * Gets a unit interest rate, including any coupon bonus picked by the current amount, then
     * turns it into the interest for that amount; an empty string is returned when there is no
     * type or product.
     */
    private String formatExpectInterest(Product product) {
        if (reinvestType == null || product == null) {
            return "";
        }
        Coupon coupon = couponProvider.get(product.product_id);
        double unitInterest = 0;
        // These two product kinds take their rate from the payback steps by term. Other products
        // use unit_interest plus the coupon step's add_unit_interest for this amount.
        if (product.isYueYingBao() || product.isYueXiTong()) {
            unitInterest = calculateYuexitongRate(product.yuexitong_payback_info, coupon);
        } else {
            unitInterest = product.unit_interest;
            // 加息券的加息
            if (null != coupon && coupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST && coupon.add_unit_interest_steps.length > 0) {
                Coupon.AddUnitInterestStep s = BuyUtil.findAddInterestStep(
                        DecimalUtil.formatCents(reinvestType.amount), coupon.add_unit_interest_steps);
                if (s != null) {
                    unitInterest += s.add_unit_interest;
                }
            }
        }
        // divide with rounding mode 3 (ROUND_FLOOR) keeps the scale of the product, and longValue
        // then drops any fraction. For example, amount 100000 with unit interest 1.5 gives 150000
        // / 100 = 1500 before formatting.
        BigDecimal expectInterest = new BigDecimal(reinvestType.amount).multiply(new BigDecimal(unitInterest)).divide(new BigDecimal(100), 3);
        long expectInterestL = expectInterest.longValue();
        return DecimalUtil.formatCents(expectInterestL);
    }

    /**
     * Picks one rate from a comma-separated list, using the index of the default term in the "day"
     * entry. For example, day value "30, 60, 90" with extra "60" gives index 1; if the amount's
     * step value is "1.2,1.4,1.6" the rate is 1.4, plus the coupon's add_unit_interest_list[1]
     * when present.
     */
    private double calculateYuexitongRate(YuexitongPaybackInfo yuexitongPaybackInfo, Coupon coupon) {
        if (yuexitongPaybackInfo == null) {
            return 0.0;
        }
        KeyValue[] unit_interest_steps = yuexitongPaybackInfo.unit_interest_steps;
        // "day" 的值为以逗号分隔的周期列表，extra 为默认周期
        KeyValue day = KeyValueUtil.findById(yuexitongPaybackInfo.info, "day");
        // Stays 0 when there is no "day" entry or no default term, or when the default is not in
        // the list.
        int groupIndex = 0;// 默认周期在列表中的下标
        if (day != null) {
            String[] days = day.value.replaceAll(" ", "").split(",");
            if (!TextUtils.isEmpty(day.extra)) {//默认周期
                for (int i = 0; i < days.length; i++) {
                    if (days[i].equalsIgnoreCase(day.extra)) {
                        groupIndex = i;
                        break;
                    }
                }
            }
        }
        // 按金额找到所在区间的利率列表
        String[] unitInterests = null;
        // reinvestType must be non-null here; formatExpectInterest checks it before calling this
        // method.
        KeyValue keyValue = BuyUtil.findKeyValueByAmount(DecimalUtil.formatCents(reinvestType.amount), unit_interest_steps);
        if (keyValue != null) {
            if (!TextUtils.isEmpty(keyValue.value)) {
                unitInterests = keyValue.value.replace(" ", "").split(",");
            }
        }
        //# 获取对应周期的利率
        double unitInterestD = 0.0;
        // No step for this amount, or a list no longer than the index, gives a rate of 0 instead
        // of an exception.
        if (unitInterests != null && unitInterests.length > groupIndex) {
            unitInterestD = StringUtil.parseDoubleOrZero(unitInterests[groupIndex]);//对应的利息
        }
        // 加息券的加息
        if (null != coupon && coupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST && coupon.add_unit_interest_steps.length > 0) {
            Coupon.AddUnitInterestStep s = BuyUtil.findAddInterestStep(
                    DecimalUtil.formatCents(reinvestType.amount), coupon.add_unit_interest_steps);
            if (null != s && s.add_unit_interest_list != null
                    && s.add_unit_interest_list.length > groupIndex) {
                unitInterestD += s.add_unit_interest_list[groupIndex];
            }
        }
        return unitInterestD;
    }

    // 产品加息年化利率与加息券加息之和
    private double calculateAnnualRate(Product reinvestAlternativeProduct) {
        if (reinvestAlternativeProduct == null) {
            return 0;
        }
        double annual_rate = reinvestAlternativeProduct.annual_rate_info != null ? reinvestAlternativeProduct.annual_rate_info.added_annual_rate : 0.0;
        // 加息券
        Coupon coupon = couponProvider.get(reinvestAlternativeProduct.product_id);
        if (reinvestType != null && coupon != null && coupon.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST && coupon.add_unit_interest_steps.length > 0) {
            Coupon.AddUnitInterestStep addUnitInterestStep = BuyUtil.findAddInterestStep(DecimalUtil.formatCents(reinvestType.amount), coupon.add_unit_interest_steps);
            if (addUnitInterestStep != null) {
                annual_rate += addUnitInterestStep.add_annual_rate;
            }
        }
        return annual_rate;
    }

    /**
     * Recomputes the rate bonus and expected interest for every row, for example after
     * setReinvestType or applyCoupon.
     */
    public void refreshInterests() {
        for (ProductItemHolder holder : holders) {
            bindInterest(holder, holder.product);
        }
    }

    /**
     * Notifies the listener on every call, including with null after clearSelection.
     */
    private void updateCheckedState() {
        for (ProductItemHolder holder : holders) {
            // Compares by product id, so a row is checked when selectedProduct has the same id
            // as that row's product.
            holder.selectedRadio.setChecked(isSelected(holder.product));
        }
        if (selectionListener != null) {
            selectionListener.onProductSelected(selectedProduct);
        }
    }

    /**
     * Existing icons are removed first so that rebinding does not duplicate them. Each URL gets
     * its own ImageView with a left margin, loaded through Util.loadImage.
     */
    private void setIcons(LinearLayout viewGroup, List<String> iconUrls) {
        viewGroup.removeAllViews();
        if (iconUrls == null) {
            return;
        }
        for (String iconUrl : iconUrls) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_5);
            imageView.setLayoutParams(layoutParams);
            viewGroup.addView(imageView);
            Util.loadImage(imageView, iconUrl);
        }
    }

    /**
     * An out-of-range index or a null product leaves the row unbound, including its holder's
     * product, so clicks on that row are ignored.
     */
    private void bindProduct(Product product, int index) {
        if (index < 0 || index >= holders.size()) {
            return;
        }
        if (product == null) {
            return;
        }

        ProductItemHolder holder = holders.get(index);
        holder.product = product;

        holder.nameView.setText(product.name);
        setIcons(holder.iconContainer, product.prod_list_icons);
        KeyValue annualLabel = KeyValueUtil.findById(product.product_list_items, "annual_rate");
        if (annualLabel != null) {
            holder.rateView.setText(annualLabel.value);
            holder.rateUnitView.setText(annualLabel.extra);
        }
        bindInterest(holder, product);

        // A sold-out row shows the sell tag and hides the radio; an available row starts unchecked
        // until updateCheckedState runs.
        if (product.is_sell_out) {
            holder.soldOutView.setVisibility(View.VISIBLE);
            holder.soldOutView.setText(product.sell_tag);
            holder.selectedRadio.setVisibility(View.GONE);
        } else {
            holder.soldOutView.setVisibility(View.GONE);
            holder.selectedRadio.setVisibility(View.VISIBLE);
            holder.selectedRadio.setChecked(false);
        }
        // The radio is not clickable, so only the row's click listener changes the selection.
        holder.selectedRadio.setClickable(false);
    }

    private void bindInterest(ProductItemHolder holder, Product product) {
        // 产品 加息
        double annualRate = calculateAnnualRate(product);
        if (annualRate > 0) {
            holder.annualRatePlusView.setVisibility(View.VISIBLE);
            // %s prints the double as Java renders it, so 0.5 becomes "+0.5%" and 1 becomes
            // "+1.0%".
            holder.annualRatePlusView.setText(String.format("+%s%%", annualRate));
        } else {
            holder.annualRatePlusView.setVisibility(View.GONE);
        }

        //获取利息
        holder.expectAmountView.setText(formatExpectInterest(product));
    }

    /**
     * Holds the views of one row and the product bound to it; it is set as the row's tag so the
     * click listener can find the product.
     */
    private class ProductItemHolder {

        Product product;
        TextView nameView;
        LinearLayout iconContainer;
        TextView rateView;
        TextView rateUnitView;
        TextView annualRatePlusView;
        TextView expectInterestView;
        TextView expectAmountView;
        RadioButton selectedRadio;
        TextView soldOutView;

        ProductItemHolder(View container) {
            nameView = container.findViewById(R.id.tv_product_name);
            iconContainer = container.findViewById(R.id.linear_product_icon_container);
            rateView = container.findViewById(R.id.tv_product_rate);
            rateUnitView = container.findViewById(R.id.tv_product_rate_unit);
            annualRatePlusView = container.findViewById(R.id.tv_annual_rate_plus);
            expectInterestView = container.findViewById(R.id.tv_expect_interest);
            expectAmountView = container.findViewById(R.id.tv_expect_amount);
            selectedRadio = container.findViewById(R.id.rb_selected_status);
            soldOutView = container.findViewById(R.id.tv_sold_out);
        }
    }
}
