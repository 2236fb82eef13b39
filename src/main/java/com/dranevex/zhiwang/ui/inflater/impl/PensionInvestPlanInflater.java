/*
 * Binds the pension investment-plan section: a title row that opens a link, two amount columns
 * (first investment and monthly) with optional explanation pages, a discrete seek bar for choosing
 * a portion, and a tip line with a link. bind stores the view, program and selected portion in
 * fields that setupSeekBar, isPortionEnabled and bindIllustration read later, so bind must run
 * before any seek-bar event. The seek bar is found and wired only on the first setupSeekBar call;
 * later binds only refresh its label and selection. Every seek-bar selection goes through
 * isPortionEnabled before it reaches the caller's listener, and a rejected selection is moved back
 * to the last accepted position.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.bean.PortionBean;
import com.dranevex.zhiwang.ui.DiscreteSeekBar;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.PortionUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TextViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 养老计划的投资计划模块
 */

public class PensionInvestPlanInflater {
    private View rootView;
    private PensionProgram program;
    private PortionBean portionBean;
    /**
     * Caller's listener; it only hears positions that isPortionEnabled accepts.
     */
    private DiscreteSeekBar.OnSeekBarSelectedListener seekBarListener;
    /**
     * Null until the first setupSeekBar call, then kept, so listeners and data are attached only
     * once however many times bind runs.
     */
    private DiscreteSeekBar seekBar;

    public PensionInvestPlanInflater(DiscreteSeekBar.OnSeekBarSelectedListener listener) {
        seekBarListener = listener;
    }

    public void bind(View view, PensionProgram pension, PortionBean portionBean) {
        // Missing data leaves the view and every field as they were, so any earlier binding stays
        // in effect.
        if (pension == null || pension.details == null || portionBean == null) {
            return;
        }

        rootView = view;
        this.program = pension;
        this.portionBean = portionBean;
        // Each section binds only when its id is found in details; absent entries leave that part
        // of the layout as inflated.
        KeyValue investPlan = KeyValueUtil.findById(pension.details, "invest_plan");
        if (investPlan != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(investPlan.key);
            TextView extra = (TextView) view.findViewById(R.id.extra);
            extra.setText(investPlan.extra);
            // The click first records the extra text as a tracking event, then hands value to the
            // URL handler; the cast needs the view's context to be a BaseActivity.
            view.findViewById(R.id.rl_title).setOnClickListener(v -> {
                TrackingUtil.trackClick(view.getContext(), investPlan.extra);
                UrlUtil.handleUrlOrOpenExternal((BaseActivity) view.getContext(), investPlan.value, true);
            });
        }

        KeyValue firstAmount = KeyValueUtil.findById(program.details, "first_amount");
        KeyValue firstAmountIllustration = KeyValueUtil.findById(program.details, "first_invest_amount_illustration");
        if (firstAmount != null) {
            // The bracketed amount string goes to the left key TextView and firstAmount.key goes
            // to the value TextView; the amount comes from the selected portion, while the label
            // and illustration come from program details.
            bindAmountRow(view.getContext(),
                    StringUtil.concatNonEmpty("[", portionBean.first_amount_value, "]", firstAmount.extra),
                    firstAmount.key,
                    (TextView) view.findViewById(R.id.tv_key_left),
                    (TextView) view.findViewById(R.id.tv_value_left),
                    firstAmountIllustration,
                    () -> TrackingUtil.trackClick(view.getContext(), "首笔投资金额说明"));
        }
        // The monthly row is read from the selected portion, not from program details, so it
        // follows the portion while its illustration stays program-wide.
        KeyValue monthly = portionBean.monthly_invest_amount;
        KeyValue monthlyIllustration = KeyValueUtil.findById(pension.details, "monthly_invest_amount_illustration");
        if (monthly != null) {
            bindAmountRow(view.getContext(),
                    StringUtil.concatNonEmpty("[", monthly.value, "]", monthly.extra),
                    monthly.key,
                    (TextView) view.findViewById(R.id.tv_key_right),
                    (TextView) view.findViewById(R.id.tv_value_right),
                    monthlyIllustration,
                    () -> TrackingUtil.trackClick(view.getContext(), "每月投资金额说明"));
        }

        KeyValue currentFirst = KeyValueUtil.findById(program.details, "current_first_invest_amount");
        // The left extra line is only ever made visible here; without this entry its container
        // keeps the layout's visibility.
        if (currentFirst != null) {
            TextView extra = (TextView) view.findViewById(R.id.tv_left_extra);
            extra.setText(currentFirst.value);
            view.findViewById(R.id.ll_left_extra).setVisibility(View.VISIBLE);
        }

        // Runs after the rows, once program and portionBean are stored, because the seek-bar
        // callbacks read them.
        setupSeekBar();

        bindIllustration((TextView) view.findViewById(R.id.tips));
    }

    private void setupSeekBar() {
        if (seekBar == null) {
            seekBar = (DiscreteSeekBar) rootView.findViewById(R.id.seek_bar);
            seekBar.setTextData(new String[]{"0%", "10%", "20%", "30%"});
            // Each seek-bar position carries the portion_id of the program portion at that index
            // as a string; three portions give three items.
            String[] items = new String[program.portion.length];
            for (int i = 0; i < program.portion.length; i++) {
                items[i] = StringUtil.longToString(program.portion[i].portion_id);
            }
            seekBar.setData(items);

            KeyValue portion = KeyValueUtil.findById(program.details, "portion");
            if (portion != null) {
                // The starting position is the "portion" value parsed as an int, 0 if it can't be
                // parsed; the selection set at the end of this method then replaces it.
                seekBar.setSelect(StringUtil.parseIntOrZero(portion.value));
                TextView extra = (TextView) rootView.findViewById(R.id.seekbar_extra);
                extra.setText(portion.extra);
            }
            seekBar.setOnSeekBarSelectedListener(new DiscreteSeekBar.OnSeekBarSelectedListener() {
                // True until the first selection callback, so only later callbacks are tracked as
                // user adjustments.
                boolean skipFirst = true;
                // Last position that passed isPortionEnabled; it starts at 0 and is restored when
                // a disabled portion is picked.
                private int lastPosition;

                @Override
                public void onPositionSelected(int absPosition) {
                    // The seek-bar position is passed to isPortionEnabled as a portion id, so
                    // positions and portion ids must match.
                    if (isPortionEnabled(absPosition)) {
                        if (seekBarListener != null) {
                            seekBarListener.onPositionSelected(absPosition);
                        }
                        lastPosition = absPosition;
                    } else {
                        // The rejected position is never passed to the caller's listener.
                        seekBar.setSelect(lastPosition);
                    }

                    if (skipFirst) {
                        skipFirst = false; //work around seek-bar select event is called first on bind
                    } else {
                        TrackingUtil.trackClick(rootView.getContext(), "调整金额");
                    }
                }
            });

            // The minus and plus buttons step one position either way; how out-of-range positions
            // are handled is left to DiscreteSeekBar.setSelect.
            rootView.findViewById(R.id.seek_minus).setOnClickListener(v ->
                    seekBar.setSelect(seekBar.getCurrentPosition() - 1));
            rootView.findViewById(R.id.seek_plus).setOnClickListener(v ->
                    seekBar.setSelect(seekBar.getCurrentPosition() + 1));
        }
        // Runs on every call, so a rebind with a different portionBean updates the label and
        // selection of the existing seek bar.
        TextView seekbarKey = (TextView) rootView.findViewById(R.id.seekbar_key);
        seekbarKey.setText(portionBean.portion_illustration);
        // The long portion_id is cast to int and used directly as the seek-bar position.
        seekBar.setSelect((int) portionBean.portion_id);
    }

    /**
     * Fills one amount column: key text styled with red scale tags, value text in 15-size dark
     * grey, and, when an illustration exists, an info icon on the value that opens CoverActivity
     * with the illustration's key and value.
     */
    private void bindAmountRow(Context context, String key, String value, TextView tvKey, TextView tvValue,
                               KeyValue illustration, Runnable tracking) {
        // Both tag styles use the same red, with scales 1.67 and 1.08.
        tvKey.setText(StringFormatUtil.applyColorAndScaleTags(key, 1.67f,
                Util.getColorSafe(context, R.color.color_e81532),
                1.08f, Util.getColorSafe(context, R.color.color_e81532)));


        tvValue.setText(value);
        // COMPLEX_UNIT_PX is required because getDimensionPixelSize already returns pixels;
        // passing it as sp would scale it a second time.
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                .getDimensionPixelSize(R.dimen.font_15));
        tvValue.setTextColor(Util.getColorSafe(context, R.color.color_363636));

        if (illustration != null) {
            tvValue.setCompoundDrawablePadding(rootView.getContext().getResources()
                    .getDimensionPixelOffset(R.dimen.margin_5));
            TextViewUtil.setEndDrawableSizedToText(tvValue,
                    Util.getDrawableCompat(rootView.getContext(), R.drawable.icon_description_grey));
            // The tracking Runnable runs before CoverActivity starts; null means no tracking.
            tvValue.setOnClickListener(v -> {
                if (tracking != null) {
                    tracking.run();
                }
                Intent i = CoverActivity.createIntent(rootView.getContext(),
                        illustration.key, illustration.value);
                rootView.getContext().startActivity(i);
            });
        }
    }

    /**
     * enable 1 shows first_amount_error and enable 2 shows per_month_amount_error, each only if
     * that text exists, and both reject the portion either way; any other enable value is
     * accepted. Example: a portion with enable 2 opens the per-month dialog and returns false.
     */
    private boolean isPortionEnabled(int portionId) {
        PortionBean bean = PortionUtil.findPortionById(program.portion, portionId);
        if (bean.enable == 1) {
            KeyValue firstAmountError = KeyValueUtil.findById(program.details, "first_amount_error");
            if (firstAmountError != null) {
                DialogUtil.buildMessageDialogRes(rootView.getContext(), firstAmountError.key,
                        R.string.bt_confirm, null);
            }
            return false;
        } else if (bean.enable == 2) {
            KeyValue amountPerMonthError = KeyValueUtil.findById(program.details, "per_month_amount_error");
            if (amountPerMonthError != null) {
                DialogUtil.buildMessageDialogRes(rootView.getContext(), amountPerMonthError.key,
                        R.string.bt_confirm, null);
            }
            return false;
        } else {
            return true;
        }
    }

    private void bindIllustration(TextView tips) {
        // With no illustration_url_text the tip is the message alone; otherwise the link text is
        // appended in brackets, e.g. "msg" and "more" give "msg[more]", and tapping the blue link
        // tracks the text and opens illustration_url.
        String message = portionBean.slide_bar_illustration;
        tips.setText(StringFormatUtil.linkify(tips,
                TextUtils.isEmpty(portionBean.illustration_url_text) ? message :
                        message + "[" + portionBean.illustration_url_text + "]", R.color.color_2798fd,
                tips.getContext(),
                (v2) -> {
                    TrackingUtil.trackClick(tips.getContext(), portionBean.illustration_url_text);
                    ContextUtil.openUrl(tips.getContext(), portionBean.illustration_url);
                }));
    }
}
