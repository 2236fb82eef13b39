/*
 * Binds an amount picker: a ruler whose range, start and step all come from one KeyValue, with the
 * picked whole number mirrored in a text view and kept for getValue.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.MeasureRulerView;
import com.dranevex.zhiwang.ui.inflater.ViewInflater;
import com.dranevex.zhiwang.util.StringUtil;

public class AppointmentMoneyInflater implements ViewInflater<KeyValue> {
    /**
     * Held in whole units after dividing by 100; it is set on bind and on every ruler change, and
     * the int cast drops any fraction.
     */
    private int value;

    public View createView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.layout_appointment_inflater, parent, false);
    }

    public void bindView(View view, KeyValue info) {
        final TextView descView = (TextView) view.findViewById(R.id.tv_desc);
        final TextView selectView = (TextView) view.findViewById(R.id.tv_select);
        final MeasureRulerView measureRulerView = (MeasureRulerView) view.findViewById(R.id.measure_ruler_view);

        descView.setText(info.id);

        // key holds min and max separated by a comma, extra the start value and value the step,
        // each divided by 100. For example, key 100000,5000000 with extra 1000000 and value 10000
        // gives a 1000 to 50000 ruler that starts at 10000 and moves in steps of 100.
        String v = info.key;
        String[] split = v.split(",");
        float min = StringUtil.parseFloatOrZero(split[0]) / 100;
        float max = StringUtil.parseFloatOrZero(split[1]) / 100;
        float current = StringUtil.parseFloatOrZero(info.extra) / 100;
        float step = StringUtil.parseFloatOrZero(info.value) / 100;

        // The cast truncates, so a start of 12.75 is held and shown as 12.
        this.value = (int) current;
        selectView.setText(StringUtil.intToString(value));

        measureRulerView.setRange(min, max, current, step, 0, new MeasureRulerView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                AppointmentMoneyInflater.this.value = (int) value;
                selectView.setText(StringUtil.objectToString(AppointmentMoneyInflater.this.value));
            }
        }, new MeasureRulerView.OnValueFormatter() {
            @Override
            public String format(float value) {
                // Ruler tick labels are also truncated to whole numbers before formatting.
                return StringUtil.intToString((int) value);
            }
        });
    }

    public int getValue() {
        return this.value;
    }
}
