/*
 * Renders a product's annual-rate block from the product_intro_items entries that
 * KeyValueUtil.filterById returns for "annual_rate". createView returns null when that list is
 * null or empty; otherwise it stores the list as the view tag and calls bindView. bindView sorts
 * the entries by their extra field: one marked "title" fills the header row, one marked "tip"
 * becomes a two-part tip line, and all others become rate rows. The rate container is emptied and
 * refilled on every bind, with the tip first and then the rate rows in list order.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 渲染产品页的预期年化收益，如“预期年化收益”
 */
public class PdtExpectedInterestInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {

        if (product == null || product.product_intro_items == null) {
            return null;
        }

        List<KeyValue> itemList = KeyValueUtil.filterById(product.product_intro_items, "annual_rate");
        if (itemList == null || itemList.isEmpty()) {
            return null;
        }
        View viewPdtExpectedInterest = LayoutInflater.from(context).inflate(R.layout.inflater_pdt_expected_interest, null);
        // bindView reads this list back from the tag rather than from the product it is given.
        viewPdtExpectedInterest.setTag(itemList);
        bindView(viewPdtExpectedInterest, product, context);
        return viewPdtExpectedInterest;
    }

    @Override
    void bindView(View view, Product product, Context context) {

        List<KeyValue> itemList = (List<KeyValue>) view.getTag();
        //标题层
        View viewTitleContainer = view.findViewById(R.id.rl_h5_item_container);
        viewTitleContainer.setBackgroundResource(R.color.white);
        TextView tvTitle = (TextView) viewTitleContainer.findViewById(R.id.tv_h5_title);
        TextView tvExtra = (TextView) viewTitleContainer.findViewById(R.id.tv_h5_extra);

        //利率层容器
        LinearLayout linearAnnualRateContainer = (LinearLayout) view.findViewById(R.id.linear_annual_rate_container);

        //解析数据
        List<KeyValue> annualRateList = new ArrayList<>();
        KeyValue tipKeyValue = null;
        KeyValue titleKeyValue = null;

        // Matching on extra ignores case, so "Title" or "TIP" also match. If several entries carry
        // the same marker, the last one wins and the earlier ones are dropped, not shown as rates.
        for (KeyValue item : itemList) {
            if ("title".equalsIgnoreCase(item.extra)) {
                titleKeyValue = item;
            } else if ("tip".equalsIgnoreCase(item.extra)) {
                tipKeyValue = item;
            } else {
                annualRateList.add(item);
            }
        }

        // Only the title entry's key is shown; the header's extra text view is always hidden here.
        if (titleKeyValue != null) {
            viewTitleContainer.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(titleKeyValue.key);
            tvExtra.setVisibility(View.GONE);
        } else {
            viewTitleContainer.setVisibility(View.GONE);
        }

        //除去标题 层的 padding距离
        int h5Padding = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        int h5PaddingHorizontal = context.getResources().getDimensionPixelOffset(R.dimen.margin_15);
        int h5PaddingBottom = context.getResources().getDimensionPixelOffset(R.dimen.margin_15);

        // Container padding is margin_15 left and right, margin_10 top and margin_15 bottom, in
        // pixels. The container is then cleared so that binding again does not stack duplicate
        // rows.
        linearAnnualRateContainer.setPadding(h5PaddingHorizontal, h5Padding, h5PaddingHorizontal, h5PaddingBottom);

        //清除 预期收益布局中的内容
        linearAnnualRateContainer.removeAllViews();

        //添加 tip布局
        addTipView(context, linearAnnualRateContainer, tipKeyValue);

        //遍历数据,添加利率
        for (int i = 0; i < annualRateList.size(); i++) {
            // isFirst is counted within annualRateList only, so the tip row never takes the
            // first-row margin.
            boolean isFirst = (i == 0);
            addRateView(context, linearAnnualRateContainer, annualRateList.get(i), isFirst);
        }

    }

    /**
     * Adds nothing when tipKeyValue is null, so the tip row appears only if some entry was marked
     * "tip". The key goes to the left text and the value to the right.
     */
    private void addTipView(Context context, LinearLayout linearContainer, KeyValue tipKeyValue) {

        if (context == null
                || linearContainer == null
                || tipKeyValue == null) {
            return;
        }
        // Inflated against the container without attaching, so the XML root's layout params are
        // kept; addView attaches the row at the end.
        View tipView = LayoutInflater.from(context).inflate(R.layout.view_annual_rate_tip, linearContainer, false);
        TextView tvLeft = (TextView) tipView.findViewById(R.id.tv_tip_left);
        TextView tvRight = (TextView) tipView.findViewById(R.id.tv_tip_right);
        tvLeft.setText(tipKeyValue.key);
        tvRight.setText(tipKeyValue.value);
        linearContainer.addView(tipView);
    }

    private void addRateView(Context context, LinearLayout linearContainer,
                             KeyValue rateKeyValue, boolean isFirst) {
        if (context == null
                || linearContainer == null
                || rateKeyValue == null) {
            return;
        }

        View rateView = LayoutInflater.from(context).inflate(R.layout.view_annual_rate, linearContainer, false);
        //解析利率层数据
        TextView tvAmountRange = (TextView) rateView.findViewById(R.id.tv_amount_range);
        TextView tvAnnualRate = (TextView) rateView.findViewById(R.id.tv_annual_rate);
        ImageView ivAnnualRateTag = (ImageView) rateView.findViewById(R.id.img_annual_rate_tag);
        tvAmountRange.setText(rateKeyValue.key);
        // The rate value is passed through applyColorTags with the g_red color before display.
        tvAnnualRate.setText(StringFormatUtil.applyColorTags(rateKeyValue.value, Util.getColorSafe(context, R.color.g_red)));

        // For rate rows, a non-empty extra is passed to Util.loadImage as the tag image source; an
        // empty one hides the tag icon.
        if (!TextUtils.isEmpty(rateKeyValue.extra)) {
            ivAnnualRateTag.setVisibility(View.VISIBLE);
            Util.loadImage(ivAnnualRateTag, rateKeyValue.extra);
        } else {
            ivAnnualRateTag.setVisibility(View.GONE);
        }

        //设置 boder距离
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // New params replace the inflated ones: full width, wrapped height, and a top margin of
        // margin_10 for the first rate row versus margin_5 for later ones, so three rates get 10,
        // 5, 5.
        if (isFirst) {
            params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
        } else {
            params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_5);
        }
        rateView.setLayoutParams(params);
        linearContainer.addView(rateView);
    }
}
