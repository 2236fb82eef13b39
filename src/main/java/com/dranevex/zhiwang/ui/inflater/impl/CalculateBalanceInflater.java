/*
 * Fills a pension balance card with three amounts: the total needed, the social security pension
 * and the gap between them. Each amount counts up from 0 over one second. The ratio of gap to
 * total drives the sector chart and decides whether the gap layout or the congratulation text is
 * shown. When there is no program, bindData shows fixed sample figures instead, with no animation.
 * bindViews must run before anything else, because fillDefaults and the total label use the fields
 * it sets.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.ui.chartview.SectorView;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TextViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.math.MathContext;

public class CalculateBalanceInflater {

    /**
     * Set by bindViews on every bindData call; fillDefaults reads all of them, while bindData
     * itself only reads totalKey from them.
     */
    LinearLayout balanceLayout;
    TextView totalKey;
    TextView totalValue;
    TextView balanceAmount;
    TextView pensionAmount;
    TextView congratulation;
    SectorView sectorView;

    public void bindData(View view, PensionProgram pensionProgram) {
        // Has to come before the null check, since fillDefaults writes through these fields and
        // would otherwise see them unset.
        bindViews(view);
        if (pensionProgram == null) {
            fillDefaults(view);
            return;
        }
        final Context context = view.getContext();
        // These locals look up the same ids as bindViews and shadow the fields, so the rest of
        // bindData works through them; only totalKey still comes from a field.
        final TextView totalValue = (TextView) view.findViewById(R.id.pension_total_value);
        final TextView balanceAmount = (TextView) view.findViewById(R.id.balance_amount);
        final TextView pensionAmount = (TextView) view.findViewById(R.id.pension_amount);
        final SectorView sectorView = view.findViewById(R.id.sector_view);
        final TextView congratulation = view.findViewById(R.id.congratulation);
        final LinearLayout balanceLayout = view.findViewById(R.id.ll_balance);
        final KeyValue hintKeyValue = KeyValueUtil.findById(pensionProgram.infos, "title");
        // Stays empty when infos has no "title" entry, so the total label is then built without a
        // prefix.
        String defaultTitle = "";
        if (hintKeyValue != null) {
            defaultTitle = hintKeyValue.key;
        }
        // Any of these lookups may return null; each section below is then skipped and keeps
        // whatever text it already shows.
        KeyValue pensionValue = KeyValueUtil.findById(pensionProgram.social_security, "amount");
        KeyValue pensionDescriptionValue = KeyValueUtil.findById(pensionProgram.social_security, "detail");
        KeyValue balanceValue = KeyValueUtil.findById(pensionProgram.difference, "difference");
        KeyValue totalValueKV = KeyValueUtil.findById(pensionProgram.total_need, "amount");
        if (totalValueKV != null) {
            totalKey.setText(StringUtil.concatNonEmpty(defaultTitle, "共需"));
            // Animates from 0 to the parsed total, with the unit in brackets and 0.67 passed as
            // the scale.
            animateText(totalValue, 0, StringUtil.parseFloatOrZero(totalValueKV.value), "万", 0.67f, Util.getColorSafe(context, R.color.color_363636));
        }
        if (pensionValue != null) {
            animateText(pensionAmount, 0, StringUtil.parseFloatOrZero(pensionValue.value), "万", 0.67f, Util.getColorSafe(context, R.color.color_2798fd));
            if (pensionDescriptionValue != null) {
                final KeyValue finalPensionDescriptionValue = pensionDescriptionValue;
                // The click is tracked first, then CoverActivity opens with the description
                // entry's key and value.
                pensionAmount.setOnClickListener(v -> {
                    TrackingUtil.trackClick(view.getContext(), "社保养老金说明");
                    context.startActivity(CoverActivity.createIntent(context, finalPensionDescriptionValue.key, finalPensionDescriptionValue.value));
                });
                // The description icon is added only when a description exists; the else branch
                // clears any drawable left on this view by an earlier bind.
                TextViewUtil.setEndDrawableSizedToText(pensionAmount, Util.getDrawableCompat(context, R.drawable.icon_description_grey));
            } else {
                pensionAmount.setCompoundDrawables(null, null, null, null);
            }
        }
        if (balanceValue != null) {
            animateText(balanceAmount, 0, StringUtil.parseFloatOrZero(balanceValue.value), "万", 0.42f, Util.getColorSafe(context, R.color.color_fe6359));
        }
        // A missing entry counts as 0, so without a gap or a total the proportion is 0 and the
        // congratulation branch runs.
        BigDecimal bigDecimal1 = BigDecimal.valueOf(balanceValue == null ? 0f : StringUtil.parseFloatOrZero(balanceValue.value));
        BigDecimal bigDecimal2 = BigDecimal.valueOf(totalValueKV == null ? 0f : StringUtil.parseFloatOrZero(totalValueKV.value));
        // The quotient is rounded to DECIMAL64 precision, not to a fixed number of places. A zero
        // total counts as no gap.
        float proportion = bigDecimal2.signum() == 0 ? 0f : bigDecimal1.divide(bigDecimal2, MathContext.DECIMAL64).floatValue();
        // Example: a gap of 82.77 and a total of 320.49 give a proportion of about 0.2583, which
        // is above 0, so the gap layout shows and the sector sweeps from its current degree to
        // 0.2583. A zero or negative gap takes the else branch.
        if (proportion > 0) {
            balanceLayout.setVisibility(View.VISIBLE);
            congratulation.setVisibility(View.GONE);
            sectorView.animateSweep(sectorView.getCurrentDegree(), proportion);
        } else {
            balanceLayout.setVisibility(View.GONE);
            congratulation.setVisibility(View.VISIBLE);
            // Restyles whatever text the view already holds, so the congratulation wording itself
            // comes from the layout.
            String leftText = congratulation.getText().toString();
            CharSequence spannableString = StringFormatUtil.applyColorAndScaleTags(leftText,
                1.25f, Util.getColorSafe(context, R.color.color_ff1b1b),
                1f, Util.getColorSafe(context, R.color.color_ff1b1b));
            congratulation.setText(spannableString);
            // Sweeps back to 0 from wherever the previous bind left the sector.
            sectorView.animateSweep(sectorView.getCurrentDegree(), 0);
        }
    }

    private void bindViews(View view) {
        totalKey = view.findViewById(R.id.pension_total_key);
        totalValue = view.findViewById(R.id.pension_total_value);
        balanceAmount = view.findViewById(R.id.balance_amount);
        pensionAmount = view.findViewById(R.id.pension_amount);
        sectorView = view.findViewById(R.id.sector_view);
        congratulation = view.findViewById(R.id.congratulation);
        balanceLayout = view.findViewById(R.id.ll_balance);
    }

    /**
     * Runs a 1000 ms float animation from fromValue to toValue. On each frame it formats the
     * current value with DecimalUtil.formatAmount, appends the unit in brackets, and styles the
     * result with fixedScale and 1.0, both in the same color.
     */
    private void animateText(TextView targetView, float fromValue, float toValue, final String unit, final float fixedScale, final int color) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromValue, toValue);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            String formattedAmount = DecimalUtil.formatAmount(animatedValue);
            String leftText = StringUtil.concatNonEmpty(formattedAmount, "[", unit, "]");
            CharSequence spannableString = StringFormatUtil.applyColorAndScaleTags(leftText, fixedScale, color, 1.0f, color);
            targetView.setText(spannableString);
        });
        valueAnimator.start();
    }

    /**
     * Shows fixed sample figures with no animation, for when there is no program data.
     */
    private void fillDefaults(View view) {
        totalKey.setText("品质生活共需");
        totalValue.setText(StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty("320.49", " [万]"),
            0.67f, Util.getColorSafe(view.getContext(), R.color.color_363636),
            1f, Util.getColorSafe(view.getContext(), R.color.color_363636)));

        pensionAmount.setText(StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty("237.71", " [万]"),
            0.67f, Util.getColorSafe(view.getContext(), R.color.color_2798fd),
            1f, Util.getColorSafe(view.getContext(), R.color.color_2798fd)));

        balanceAmount.setText(StringFormatUtil.applyColorAndScaleTags(StringUtil.concatNonEmpty("82.77", "[万]"),
            0.42f, Util.getColorSafe(view.getContext(), R.color.color_fe6359),
            1f, Util.getColorSafe(view.getContext(), R.color.color_fe6359)));

        // 0.2582608 matches 82.77 / 320.49, the same gap-over-total ratio that bindData computes,
        // so the sample sector agrees with the sample amounts.
        sectorView.setSectionSweepDegree(0.2582608f);
    }
}
