/*
 * Binds a yield picker that works like the amount picker on the same layout, but it keeps the
 * ruler's float value and shows it with a percent sign.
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

public class AppointmentYieldInflater implements ViewInflater<KeyValue> {
    /**
     * A percentage kept as a float straight from the ruler, unlike the whole-number amount picker.
     */
    private float value;

    public View createView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.layout_appointment_inflater, parent, false);
    }

    public void bindView(View view, KeyValue info) {
        final TextView descView = (TextView) view.findViewById(R.id.tv_desc);
        final TextView selectView = (TextView) view.findViewById(R.id.tv_select);
        final MeasureRulerView measureRulerView = (MeasureRulerView) view.findViewById(R.id.measure_ruler_view);

        descView.setText(info.id);

        // Same encoding as the amount picker: key is min,max, extra the start and value the step,
        // each divided by 100. For example, key 300,800 with value 50 gives 3 to 8 in steps of
        // 0.5.
        String v = info.key;
        String[] split = v.split(",");
        float min = StringUtil.parseFloatOrZero(split[0]) / 100.f;
        float max = StringUtil.parseFloatOrZero(split[1]) / 100.f;
        float current = StringUtil.parseFloatOrZero(info.extra) / 100.f;
        float step = StringUtil.parseFloatOrZero(info.value) / 100.f;

        this.value = current;
        selectView.setText(StringUtil.objectToString(current) + "%");

        measureRulerView.setRange(min, max, current, step, 0, new MeasureRulerView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                // The label and the stored value follow the ruler on each change; the ruler's own
                // tick labels use floatToString through the formatter below.
                AppointmentYieldInflater.this.value = value;

                selectView.setText(StringUtil.objectToString(value) + "%");
            }
        }, new MeasureRulerView.OnValueFormatter() {
            @Override
            public String format(float value) {
                return StringUtil.floatToString(value);
            }
        });
    }

    public float getValue() {
        return value;
    }
}
