/*
 * Shows an income estimate for a product, with a discrete seek bar for picking the amount. The
 * view is built only when the product's intro items contain an entry with id "estimate". That
 * entry's comma-separated value supplies the seek bar steps, and its extra picks the starting
 * step. The "estimate_text" entry supplies the sentence parts around the numbers. Each selection
 * recomputes income as amount times unit interest divided by 100 and restyles the text. A
 * ViewHolder stored as the view's tag makes the first selection log a tracking event exactly once.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.InterestStep;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.DiscreteSeekBar;
import com.dranevex.zhiwang.util.BuyUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.RoundingMode;

public class ProductInterestInflater extends AbsInflater {


    /**
     * Holds per-view state: tracked becomes true after the first seek bar selection, so later
     * selections on the same view do not log again.
     */
    public class ViewHolder {
        public boolean tracked;
    }

    @Override
    public View createView(Product product, Context context) {

        if (product == null || product.product_intro_items == null || product.product_intro_items.length == 0
                || !KeyValueUtil.containsId(product.product_intro_items, "estimate")) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_interest, null);
        // The tag must be set before bindView, because the seek bar listener reads it back and
        // casts it to ViewHolder.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.tracked = false;
        view.setTag(viewHolder);
        bindView(view, product, context);


        return view;
    }

    @Override
    void bindView(final View convertView, final Product product, final Context context) {
        final KeyValue keyValue = KeyValueUtil.findById(product.product_intro_items, "estimate");
        final KeyValue estimateText = KeyValueUtil.findById(product.product_intro_items, "estimate_text");
        final TextView tvProductInterestHint = (TextView) convertView.findViewById(R.id.tv_product_interest_hint);
        final TextView tvProductInterestInfo = (TextView) convertView.findViewById(R.id.tv_product_interest_info);
        final DiscreteSeekBar userPaySeekBar = (DiscreteSeekBar) convertView.findViewById(R.id.discrete_seek_bar_amount);
        tvProductInterestHint.setText(StringUtil.objectToString(keyValue.key));

        // indexOfValue matches extra against these raw strings, not against the converted labels
        // below; no match gives index 0.
        String[] strAmounts = keyValue.value.split(",");

        int index = indexOfValue(strAmounts, keyValue.extra);
        // Each raw value becomes a label by dividing it by 100 and truncating to an int. For
        // example, "50000" becomes "500". The amounts used in the calculation are parsed back from
        // these labels.
        String[] displayAmounts = toPercentLabels(strAmounts);
        final double[] amounts = parseDoubles(displayAmounts);

        if (amounts == null || amounts.length <= 0) {
            return;
        }

        // The shown amount follows the seek bar's selected position.
        double currentAmount = amounts[index];

        // The labels must be set before setSelect, so the index refers to a position that exists
        // in the data.
        userPaySeekBar.setData(displayAmounts);
        userPaySeekBar.setSelect(index);
        tvProductInterestInfo.setText(StringFormatUtil.applyColorAndScaleTags(buildEstimateText(estimateText, currentAmount, getUnitInterest(product, currentAmount)),
                1.42f,
                Util.getColorSafe(context, R.color.g_red),
                1.0f,
                Util.getColorSafe(context, R.color.color_999999)));
        userPaySeekBar.setOnSeekBarSelectedListener(new DiscreteSeekBar.OnSeekBarSelectedListener() {
            @Override
            public void onPositionSelected(int position) {
                // The position indexes the same amounts array the labels came from, so each step
                // maps to the number it shows.
                double amount = amounts[position];
                double unitInterest = getUnitInterest(product, amount);
                String selectedEstimateText = buildEstimateText(estimateText, amount, unitInterest);
                tvProductInterestInfo.setText(StringFormatUtil.applyColorAndScaleTags(selectedEstimateText,
                        1.42f, Util.getColorSafe(context, R.color.g_red),
                        1.0f, Util.getColorSafe(context, R.color.color_999999)
                ));

                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                if (!viewHolder.tracked) {
                    TrackingUtil.onEvent(context, "Button", "Click", StringUtil.concatNonEmpty(product.name, "-产品介绍"));
                    viewHolder.tracked = true;
                }
            }
        });
    }

    /**
     * Uses the interest step that matches the amount, looked up by its string form, when the
     * product has unit_interest_steps and a step is found. Otherwise it falls back to
     * product.unit_interest; a null product gives 0.
     */
    private double getUnitInterest(Product product, double amount) {
        if (product == null) {
            return 0;
        }
        if (product.unit_interest_steps != null) {
            InterestStep interestStep = BuyUtil.findInterestStep(StringUtil.doubleToString(amount), product);
            if (interestStep != null) {
                return interestStep.unit_interest;
            }
        }

        return product.unit_interest;
    }


    /**
     * Computes income with BigDecimal as amount × unitInterest ÷ 100, rounding toward negative
     * infinity. For example, amount 500 and unit interest 2 give 10. The text is
     * key[amount]元，value[income]元, with each formatted number in square brackets, which the caller
     * then passes to applyColorAndScaleTags. A null keyValue gives an empty string.
     */
    private String buildEstimateText(KeyValue keyValue, double amount, double unitInterest) {
        StringBuilder sb = new StringBuilder();
        double incomeAmount = DecimalUtil.multiply(
                DecimalUtil.toBigDecimal(amount),
                DecimalUtil.toBigDecimal(unitInterest)
        ).divide(DecimalUtil.toBigDecimal(100.0), RoundingMode.FLOOR).doubleValue();
        if (keyValue != null) {
            sb.append(keyValue.key);
            sb.append("[");
            sb.append(DecimalUtil.formatAmount(amount));
            sb.append("]");
            sb.append("元，");
            sb.append(keyValue.value);
            sb.append("[");
            sb.append(DecimalUtil.formatAmount(incomeAmount));
            sb.append("]");
            sb.append("元");
        }
        return sb.toString();
    }

    /**
     * Unparseable entries become 0 through parseDoubleOrZero; null or empty input returns null,
     * which bindView treats as nothing to show.
     */
    private double[] parseDoubles(String strArray[]) {
        if (strArray == null || strArray.length == 0) {
            return null;
        }
        double result[] = new double[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            result[i] = StringUtil.parseDoubleOrZero(strArray[i]);
        }
        return result;
    }

    private String[] toPercentLabels(String strArray[]) {
        if (strArray == null || strArray.length == 0) {
            return null;
        }
        int percents[] = new int[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            // The cast truncates toward zero, so "150" gives 1.
            percents[i] = (int) (StringUtil.parseDoubleOrZero(strArray[i]) * 1.0 / 100);
        }
        String result[] = new String[strArray.length];
        for (int i = 0; i < percents.length; i++) {
            result[i] = StringUtil.intToString(percents[i]);
        }
        return result;
    }


    /**
     * The comparison ignores case and returns the first matching index. A null array, an empty
     * default or no match all give 0.
     */
    private int indexOfValue(String[] datas, String defVal) {
        if (datas == null || TextUtils.isEmpty(defVal)) {
            return 0;
        }

        for (int i = 0; i < datas.length; i++) {
            if (datas[i].equalsIgnoreCase(defVal)) {
                return i;
            }
        }

        return 0;
    }
}
