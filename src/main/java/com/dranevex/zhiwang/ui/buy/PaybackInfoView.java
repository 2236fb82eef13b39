/*
 * Shows a payback-day picker and a payback-schedule link for a purchase and tracks the interest
 * rate that goes with the chosen day. bindPaybackInfo reads the day options and the schedule
 * entry. setAmount picks the per-amount rate list, and the picker callback updates day, rate and
 * label together. Days and rates share one index, interestPos, so rate lists are read in the same
 * order as the day options.
 */
package com.dranevex.zhiwang.ui.buy;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.YuexitongPaybackInfo;
import com.dranevex.zhiwang.dialog.SingleNumberPickerDialog;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class PaybackInfoView extends LinearLayout
        implements View.OnClickListener, SingleNumberPickerDialog.ValueSelectedListener {
    private ProductSelectElementView dateView;
    private ProductSelectElementView scheduleView;

    private String[] interestRates;
    private String[] dayOptions;
    private String paybackQuery;
    private String selectedDay;
    private double selectedInterest;
    private Coupon coupon;
    /**
     * Index of the chosen day in dayOptions, also used to read the matching entry of
     * interestRates.
     */
    private int interestPos = 0;
    private KeyValue[] unitInterestSteps;
    /**
     * Purchase amount as a string, sent to the schedule page in cents and used to choose the rate
     * step.
     */
    private String amount = "0";
    private OnDateChangedListener dateChangedListener;

    private int contentColor;

    public PaybackInfoView(Context context) {
        super(context);
        initViews(context);
    }

    public PaybackInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @TargetApi(11)
    public PaybackInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(21)
    public PaybackInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Every constructor calls this, so the date and schedule rows always exist and are wired to
     * onClick.
     */
    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.layout_payback_info, this);
        this.dateView = (ProductSelectElementView) root.findViewById(R.id.view_payback_date);
        this.scheduleView = (ProductSelectElementView) root.findViewById(R.id.view_payback_schedule);

        dateView.setOnClickListener(this);
        scheduleView.setOnClickListener(this);
    }

    public void bindPaybackInfo(YuexitongPaybackInfo paybackInfo) {
        if (paybackInfo == null) {
            return;
        }

        // The info array is expected to contain entries with id "day" and "schedule".
        this.unitInterestSteps = paybackInfo.unit_interest_steps;

        KeyValue[] paybackKeyValues = paybackInfo.info;
        KeyValue options = KeyValueUtil.findById(paybackKeyValues, "day");
        // Spaces are removed before splitting, and extra gives the preselected day. For example,
        // value "5, 15, 25" with extra "15" gives dayOptions [5, 15, 25], selectedDay "15" and
        // interestPos 1. If extra matches no option, selectedDay is still extra and interestPos
        // keeps its previous value.
        this.dayOptions = options.value.replaceAll(" ", "").split(",");
        this.selectedDay = TextUtils.isEmpty(options.extra) ? dayOptions[0] : options.extra;
        if (!TextUtils.isEmpty(options.extra)) {
            for (int i = 0; i < this.dayOptions.length; i++) {
                if (this.dayOptions[i].equalsIgnoreCase(options.extra)) {
                    interestPos = i;
                    break;
                }
            }
        }
        // Falls back to the link color only when setContentColor has not supplied one.
        if (contentColor == 0) {
            contentColor = Util.getColorSafe(getContext(), R.color.f_link);
        }
        this.dateView.setContent(options.key, getContext().getString(R.string.payback_date_format, selectedDay));

        KeyValue schedule = KeyValueUtil.findById(paybackKeyValues, "schedule");
        this.scheduleView.setContent(schedule.key, schedule.extra);
        // The schedule entry's value is the base URL that onClick extends with query parameters.
        this.paybackQuery = schedule.value;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_payback_date:
                if (dayOptions == null || dayOptions.length < 1) {
                    return;
                }
                // Labels are formatted the same way as the date row, and the picker opens on the
                // current position and reports back to onValueSelected.
                String[] items = new String[dayOptions.length];
                for (int i = 0; i < dayOptions.length; i++) {
                    items[i] = getContext().getString(R.string.payback_date_format, dayOptions[i]);
                }
                SingleNumberPickerDialog dialog = new SingleNumberPickerDialog(getContext(), items, interestPos, this);
                dialog.show();
                TrackingUtil.trackClick(getContext(),
                        "选择" + ((TextView) dateView.findViewById(R.id.tv_element_key)).getText().toString());
                break;
            case R.id.view_payback_schedule:
                // Adds the chosen day, the amount in cents and, when a coupon is set, its type and
                // id to the schedule URL before opening it.
                String query = Util.appendUrlParam(paybackQuery, "day", selectedDay);
                query = Util.appendUrlParam(query, "amount", DecimalUtil.toCentsString(this.amount));
                if (coupon != null) {
                    query = Util.appendUrlParam(query, "coupon_type", coupon.coupon_type + "");
                    query = Util.appendUrlParam(query, "coupon_id", coupon.coupon_id + "");
                }
                ContextUtil.openUrl(getContext(), query);
                TrackingUtil.trackClick(getContext(),
                        "选择" + ((TextView) scheduleView.findViewById(R.id.tv_element_key)).getText().toString());
                break;
        }
    }

    public void setAmount(String amount) {
        this.amount = amount;
        updateInterest();
    }

    /**
     * When no step matches the amount or its value is empty, the previous rate list is kept.
     * selectedInterest changes only when the list has an entry at interestPos.
     */
    private void updateInterest() {
        String interest;
        KeyValue rateKeyValue = BuyUtil.findKeyValueByAmount(this.amount, unitInterestSteps);
        if (rateKeyValue != null && !TextUtils.isEmpty(rateKeyValue.value)) {
            this.interestRates = rateKeyValue.value.replace(" ", "").split(",");
        }
        if (interestRates != null && interestRates.length > interestPos) {
            interest = this.interestRates[interestPos];
            this.selectedInterest = StringUtil.parseDoubleOrZero(interest);
        }
    }

    /**
     * Not shown anywhere; the coupon is only added to the schedule URL on the next click.
     */
    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public String getSelectedDay() {
        return selectedDay;
    }

    public double getSelectedInterest() {
        return selectedInterest;
    }

    public int getInterestPos() {
        return interestPos;
    }

    /**
     * Positions outside the day list are ignored. The rate is updated only if the current rate
     * list reaches this position, and the listener is called after the label changes.
     */
    @Override
    public void onValueSelected(int pos) {
        if (pos < 0 || pos > dayOptions.length - 1) {
            return;
        }
        this.interestPos = pos;
        if (interestRates != null && interestRates.length > pos) {
            this.selectedInterest = StringUtil.parseDoubleOrZero(interestRates[pos]);
        }
        this.selectedDay = dayOptions[pos];
        dateView.setValue(getContext().getString(R.string.payback_date_format, this.selectedDay));
        if (dateChangedListener != null) {
            dateChangedListener.onDateChanged();
        }
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.dateChangedListener = listener;
    }

    public void setContentColor(int color) {
        this.contentColor = color;
    }

    public interface OnDateChangedListener {
        void onDateChanged();
    }
}
