/*
 * Builds a result view of up to three steps from KeyValue entries. The first entry's icon, parsed
 * as an int, picks the layout. A value of 0 fills up to three steps. Any other value hides the
 * third step and its line, greys the first line and shows up to two steps, with 1 and 2 choosing a
 * fail or wait icon for step two.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;

public class ResultStepUtil {

    public static View buildResultView(Context context, KeyValue[] descriptions) {
        // Null or empty input gives null, so callers must handle having no view.
        if (null == descriptions || descriptions.length == 0) {
            return null;
        }

        View resultView = LayoutInflater.from(context).inflate(R.layout.view_result_normal, null);
        ImageView ivState2 = (ImageView) resultView.findViewById(R.id.img_state2);
        ImageView ivState3 = (ImageView) resultView.findViewById(R.id.img_state3);
        LinearLayout llLine2 = (LinearLayout) resultView.findViewById(R.id.linear_line_container2);
        TextView tvStep1Key = (TextView) resultView.findViewById(R.id.tv_step1_key);
        TextView tvStep2Key = (TextView) resultView.findViewById(R.id.tv_step2_key);
        TextView tvStep3Key = (TextView) resultView.findViewById(R.id.tv_step3_key);
        TextView tvStep1Value = (TextView) resultView.findViewById(R.id.tv_step1_value);
        TextView tvStep2Value = (TextView) resultView.findViewById(R.id.tv_step2_value);
        TextView tvStep3Value = (TextView) resultView.findViewById(R.id.tv_step3_value);
        TextView tvStep1Extra = (TextView) resultView.findViewById(R.id.tv_step1_extra);
        TextView tvStep2Extra = (TextView) resultView.findViewById(R.id.tv_step2_extra);
        TextView tvStep3Extra = (TextView) resultView.findViewById(R.id.tv_step3_extra);
        View viewLine1Bottom = resultView.findViewById(R.id.view_line1_bottom);

        // Example: an icon of "2" gives stepType 2, the wait layout.
        int stepType = StringUtil.parseIntOrZero(descriptions[0].icon);
        if (0 == stepType) { // 正常状态
            bindStep(tvStep1Key, tvStep1Value, tvStep1Extra, descriptions[0]);
            // Entries past the third are ignored. With only two entries, step three keeps the text
            // from the layout.
            if (descriptions.length > 1) {
                bindStep(tvStep2Key, tvStep2Value, tvStep2Extra, descriptions[1]);
            }
            if (descriptions.length > 2) {
                bindStep(tvStep3Key, tvStep3Value, tvStep3Extra, descriptions[2]);
            }
        } else {
            llLine2.setVisibility(View.GONE);
            ivState3.setVisibility(View.GONE);
            tvStep3Key.setVisibility(View.GONE);
            tvStep3Value.setVisibility(View.GONE);
            tvStep3Extra.setVisibility(View.GONE);
            viewLine1Bottom.setBackgroundColor(Util.getColorSafe(context, R.color.color_d9dbdb));
            if (1 == stepType) { // 失败
                ivState2.setImageResource(R.drawable.icon_step_fail);
            } else if (2 == stepType) { // 等待
                ivState2.setImageResource(R.drawable.icon_step_wait);
            }

            bindStep(tvStep1Key, tvStep1Value, tvStep1Extra, descriptions[0]);
            if (descriptions.length > 1) {
                bindStep(tvStep2Key, tvStep2Value, tvStep2Extra, descriptions[1]);
            }
        }
        return resultView;
    }

    /**
     * A null entry leaves its step as inflated. An empty extra keeps the layout's text instead of
     * clearing it, while key and value are set even when empty.
     */
    private static void bindStep(TextView tvStepKey, TextView tvStepValue, TextView tvStepExtra, KeyValue keyValue) {
        if (null == keyValue) {
            return;
        }
        tvStepKey.setText(keyValue.key);
        tvStepValue.setText(keyValue.value);
        if (!TextUtils.isEmpty(keyValue.extra)) {
            tvStepExtra.setText(keyValue.extra);
        }
    }
}
