/*
 * Shows a vertical list of fee options, one inflated row per LayerFareInfoBean with dividers
 * between rows and a single fare-type line after them. setFundFeeData rebuilds the rows and stores
 * the bank card and product id; setProductId and setBankCard only re-bind text. refreshFeeViews
 * shows the check icon on the row at selectedIndex and fills each row's fee text. The text is the
 * bank rate's fare_type_desc when a layer fare for the product and a rate for the card are both
 * found, and max_fare_amount_title otherwise. Tapping a row reads its index from the view tag and
 * refreshes if the selection changed.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BankRateBean;
import com.dranevex.zhiwang.bean.LayerFareBean;
import com.dranevex.zhiwang.bean.LayerFareInfoBean;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

public class FundFeeSelector extends LinearLayout {
    private View[] feeViews;
    private TextView fareTypeView;

    /**
     * Parallel to feeViews: row i shows fareInfos[i].
     */
    private LayerFareInfoBean[] fareInfos;
    private BankCard bankCard;
    private String productId;
    /**
     * Starts at 0 and is not reset by setFundFeeData; if it is past the new row count, no row
     * shows the check icon.
     */
    private int selectedIndex;

    public FundFeeSelector(Context context) {
        this(context, null);
    }

    public FundFeeSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FundFeeSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setFundFeeData(LayerFareInfoBean[] fundFeeInfoBeans, BankCard bankCard, String productId) {
        this.fareInfos = fundFeeInfoBeans;
        // Clears the rows, the dividers and the previous fareTypeView together.
        removeAllViews();
        if (fundFeeInfoBeans == null || fundFeeInfoBeans.length == 0) {
            feeViews = null;
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        feeViews = new View[fundFeeInfoBeans.length];
        for (int i = 0; i < fundFeeInfoBeans.length; i++) {
            View feeView = LayoutInflater.from(getContext()).inflate(R.layout.item_fund_fee, this, false);
            // The row index is stored as a string tag and parsed back in itemClickListener.
            feeView.setTag(StringUtil.intToString(i));
            feeView.setOnClickListener(itemClickListener);
            feeViews[i] = feeView;
            addView(feeView);
            // Dividers go only between rows, so 3 rows get 2 dividers.
            if (i < fundFeeInfoBeans.length - 1) {
                addView(createDivider());
            }
        }

        // Added after all rows so the fare-type line sits at the bottom.
        fareTypeView = new TextView(getContext());
        fareTypeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        int padding = getResources().getDimensionPixelOffset(R.dimen.margin_15);
        fareTypeView.setPadding(padding, padding, padding, padding);
        fareTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_13));
        fareTypeView.setTextColor(Util.getColorSafe(getContext(), R.color.color_999999));
        fareTypeView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.margin_5));
        addView(fareTypeView);

        // Stored only on the non-empty path; an empty array keeps the earlier card and product id.
        this.bankCard = bankCard;
        this.productId = productId;

        refreshFeeViews();
    }

    private View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundResource(R.color.v_divider);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.margin_15);
        divider.setLayoutParams(layoutParams);
        return divider;
    }

    public void setProductId(String productId) {
        this.productId = productId;
        // Before any data is set, this only stores the value, since refreshFeeViews returns early
        // while feeViews is null.
        refreshFeeViews();
    }

    public void setBankCard(BankCard bankCard) {
        this.bankCard = bankCard;
        refreshFeeViews();
    }

    private void refreshFeeViews() {
        if (feeViews == null || feeViews.length == 0) {
            return;
        }

        for (int i = 0; i < feeViews.length; i++) {
            View feeView = feeViews[i];
            TextView feeTextView = (TextView) feeView.findViewById(R.id.tv_fund_fee);
            ImageView selectView = (ImageView) feeView.findViewById(R.id.img_select_state);
            if (i == selectedIndex) {
                selectView.setVisibility(VISIBLE);
            } else {
                selectView.setVisibility(GONE);
            }
            // fareTypeView is shared, so each call overwrites it and the last fare info decides
            // its text, icon and click.
            bindFareInfo(feeTextView, fareInfos[i]);
        }
    }

    private void bindFareInfo(TextView fareTextView, final LayerFareInfoBean fareInfo) {
        // bind fare type info
        if (fareInfo.fare_type != null) {
            fareTypeView.setVisibility(VISIBLE);
            fareTypeView.setText(fareInfo.fare_type.value);
            if (!TextUtils.isEmpty(fareInfo.fare_type.extra)) {
                fareTypeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_explain, 0);
                fareTypeView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        ContextUtil.openUrl(getContext(), fareInfo.fare_type.extra);
                    }
                });
            } else {
                fareTypeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                fareTypeView.setOnClickListener(null);
            }
        } else {
            fareTypeView.setVisibility(GONE);
        }

        // Without layer fares the title is used when non-empty; otherwise the row keeps its
        // earlier text.
        if (fareInfo.layer_fares == null) {
            if (!TextUtils.isEmpty(fareInfo.max_fare_amount_title)) {
                fareTextView.setText(fareInfo.max_fare_amount_title);
            }
            return;
        }

        // Lookup goes product id → layer fare → bank rate for the card, falling back to the title
        // at either miss.
        LayerFareBean layerFareBean = ProductUtil.findLayerFare(fareInfo, productId);
        String fareSum;
        if (layerFareBean != null) {
            BankRateBean bankRateBean = ProductUtil.findBankRate(layerFareBean, bankCard);
            if (bankRateBean != null) {
                fareSum = bankRateBean.fare_type_desc;
            } else {
                fareSum = fareInfo.max_fare_amount_title;
            }
        } else {
            fareSum = fareInfo.max_fare_amount_title;
        }
        fareTextView.setText(fareSum);
    }

    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = StringUtil.parseIntOrZero((String) view.getTag());
            // Tapping the already selected row does nothing.
            if (selectedIndex != position) {
                selectedIndex = position;
                refreshFeeViews();
            }
        }
    };
}
