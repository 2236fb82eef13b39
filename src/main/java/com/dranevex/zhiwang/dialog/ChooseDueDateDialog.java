/*
 * Lets the user pick a due date between the first layer's first_due_date and the last layer's
 * last_due_date, using a month wheel and a day wheel. initDates walks that range one day at a time
 * into a TreeMap keyed by year-month text. Each value is a list of day labels carrying the annual
 * rate that applies to that day. initViews fills the wheels, keeps the day wheel in step with the
 * month, preselects the initial yyyy-MM-dd value and mirrors the current choice in the title. Both
 * buttons pass through onClick(DialogInterface, int): negative notifies the listener and
 * dismisses, while positive only notifies. getSelectedDate rebuilds a yyyy-MM-dd string from the
 * wheels.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dranevex.component.numberpicker.NumberPicker;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AnnualRateLayers;
import com.dranevex.zhiwang.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

public class ChooseDueDateDialog extends Dialog implements DialogInterface.OnClickListener, View.OnClickListener {

    private TextView titleView;

    private TextView negativeButton;
    private TextView positiveButton;

    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    private Context context;

    private Calendar minDate;
    private Calendar maxDate;

    /**
     * The zero-padded month keys sort as strings in date order for four-digit years, so a wheel
     * index equals the key's position in keySet.
     */
    private TreeMap<String, ArrayList<String>> monthDayMap;

    private OnClickListener clickListener;

    private String dueDate;
    private AnnualRateLayers[] rateLayers;

    public ChooseDueDateDialog(Context context, AnnualRateLayers[] rateLayerses, String initialValue) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        this.rateLayers = rateLayerses;
        dueDate = initialValue;

        setContentView(R.layout.dialog_choose_due_date);
        setCanceledOnTouchOutside(false);
        initDates();
        initViews();
    }

    private void initDates() {
        // Assumes the layers are ordered by date, with at least one layer, so the first and last
        // entries bound the range.
        parseDateRange(rateLayers[0].first_due_date, rateLayers[rateLayers.length - 1].last_due_date);
        monthDayMap = new TreeMap<String, ArrayList<String>>();
        fillDates();
    }

    private void fillDates() {
        // A start date after the end date leaves the map empty.
        if (minDate.after(maxDate)) {
            return;
        }

        Calendar tmp = Calendar.getInstance();
        // Iterates over a copy, so minDate itself is never moved and can still serve as day zero
        // for the rate lookup.
        tmp.setTime(minDate.getTime());

        // Inclusive of maxDate, since both dates come from the same date-only format and land at
        // the same time of day.
        while (!tmp.after(maxDate)) {
            addDateEntry(tmp);
            tmp.add(Calendar.DATE, 1);
        }
    }

    private void addDateEntry(Calendar tmp) {
        int month = tmp.get(Calendar.MONTH) + 1;
        // Example: 5 March 2024 gives the key "2024年03月".
        String monthKey = "" + tmp.get(Calendar.YEAR) + "年" + (month < 10 ? "0" + month : month) + "月";
        if (!monthDayMap.containsKey(monthKey)) {
            monthDayMap.put(monthKey, new ArrayList<String>());
        }

        int day = tmp.get(Calendar.DAY_OF_MONTH);
        // Days are padded to two digits, for example "05日(4.5%)", and later code relies on that
        // two-character prefix.
        monthDayMap.get(monthKey).add((day < 10 ? "0" + day : String.valueOf(day)) + "日" + "(" + getAnnualRateLabel(tmp) + ")");

    }

    private String getAnnualRateLabel(Calendar calendar) {
        // Whole days since minDate, rounded so that a 23- or 25-hour day from a daylight-saving
        // shift still counts as one.
        int duration = (int) Math.round((calendar.getTimeInMillis() - minDate.getTimeInMillis()) / 86400000.0);
        
        for (int i = 0; i < rateLayers.length; i++) {
            // Adds the day offset to the first layer's min_days and takes the first layer whose
            // max_days covers it. Example: min_days 30 plus offset 10 gives 40, which picks a
            // layer with max_days 60 over one with 90. Past every layer, the last rate is used.
            if ((rateLayers[0].min_days+duration) <= rateLayers[i].max_days) {
                // The stored rate is divided by 100 for the label, so 450 becomes "4.5%".
                return rateLayers[i].annual_rate / 100f + "%";
            }
        }
        return rateLayers[rateLayers.length - 1].annual_rate / 100f + "%";
    }

    private void parseDateRange(String firstDay, String lastDay) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            minDate = Calendar.getInstance();
            minDate.setTime(simpleDateFormat.parse(firstDay));
            maxDate = Calendar.getInstance();
            maxDate.setTime(simpleDateFormat.parse(lastDay));
        } catch (ParseException e) {
            // A date that cannot be parsed leaves minDate as the only day to pick.
            maxDate = minDate;
            dismiss();
            e.printStackTrace();
        }
    }

    public String getSelectedDate() {
        // Example: key "2024年03月" with label "05日(4.5%)" becomes "2024-03-" plus "05", giving
        // "2024-03-05".
        String monthKey = (String) monthDayMap.keySet().toArray()[monthPicker.getValue()];
        String text = monthDayMap.get(monthKey).get(dayPicker.getValue());
        return monthKey.replace("年", "-").replace("月", "-") + text.substring(0, 2);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        monthPicker = (NumberPicker) findViewById(R.id.np_pick1);
        dayPicker = (NumberPicker) findViewById(R.id.np_pick2);

        negativeButton = (TextView) findViewById(R.id.tv_negative);
        positiveButton = (TextView) findViewById(R.id.tv_positive);

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);

        monthPicker.setMaxValue(monthDayMap.size() - 1);
        monthPicker.setMinValue(0);
        monthPicker.setDisplayedValues(monthDayMap.keySet().toArray(new String[1]));

        // Loads the first month's days. On this first call no day values exist yet, so the first
        // day is selected.
        updateDayPicker(0);

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayPicker(newVal);
                // The title is refreshed after the day wheel, so it shows the day kept or reset by
                // updateDayPicker.
                updateTitle();
            }
        });

        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateTitle();
            }
        });

        selectInitialDate();
        updateTitle();
    }

    private void updateDayPicker(int monthIndex) {
        String monthIndexSubStr = "";
        // Captures the current day number ("15") so the same day can be kept after a month switch.
        // On the first call it stays "", which matches the first entry.
        if (dayPicker.getDisplayedValues() != null) {
            monthIndexSubStr = dayPicker.getDisplayedValues()[dayPicker.getValue()].substring(0, 2);
        }

        String key = (String) monthDayMap.keySet().toArray()[monthIndex];
        ArrayList<String> days = monthDayMap.get(key);

        // Uses the same ordering as the bank dialog: grow the array before the range, or shrink
        // the range before the array.
        if (dayPicker.getDisplayedValues() != null && days.size() > dayPicker.getDisplayedValues().length) {
            dayPicker.setDisplayedValues(days.toArray(new String[1]));
            dayPicker.setMinValue(0);
            dayPicker.setMaxValue(days.size() - 1);

        } else {
            dayPicker.setMinValue(0);
            dayPicker.setMaxValue(days.size() - 1);
            dayPicker.setDisplayedValues(days.toArray(new String[1]));

        }

        // Example: moving from 31日 to a month whose list ends at 30日 finds no match and falls back
        // to the first day.
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).startsWith(monthIndexSubStr)) {
                dayPicker.setValue(i);
                return;
            }
        }

        dayPicker.setValue(0);

    }

    /**
     * Selects the month and day of dueDate when both exist in the map. If the month is missing,
     * the wheels stay as set. If only the day is missing, the day chosen by updateDayPicker stays.
     */
    private void selectInitialDate() {
        if (!TextUtils.isEmpty(dueDate)) {
            Log.debug("picker2", dueDate);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(simpleDateFormat.parse(dueDate));

                int month = calendar.get(Calendar.MONTH) + 1;
                String monthKey = calendar.get(Calendar.YEAR) + "年" + (month < 10 ? "0" + month : String.valueOf(month)) + "月";
                Log.debug("picker2", simpleDateFormat.parse(dueDate).toString());
                int day = calendar.get(Calendar.DATE);

                for (int i = 0; i < monthDayMap.keySet().size(); i++) {
                    if (monthDayMap.keySet().toArray()[i].equals(monthKey)) {
                        monthPicker.setValue(i);
                        updateDayPicker(i);
                        for (int j = 0; j < monthDayMap.get(monthKey).size(); j++) {
                            if (monthDayMap.get(monthKey).get(j).startsWith(day < 10 ? "0" + day : String.valueOf(day))) {
                                dayPicker.setValue(j);
                                return;
                            }
                        }

                        return;
                    }
                }
            } catch (ParseException e) {
                // An unparseable initial value leaves the default first month and day selected.
                e.printStackTrace();
            }

        }
    }

    private void updateTitle() {
        String key = (String) monthDayMap.keySet().toArray()[monthPicker.getValue()];
        String day = monthDayMap.get(key).get(dayPicker.getValue());

        // Example title: "2024年03月05日(4.5%)".
        titleView.setText(key + day);
    }

    /**
     * The listener receives this dialog, so it can call getSelectedDate and dismiss.
     */
    public void setOnDialogClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                if (clickListener != null) {
                    clickListener.onClick(this, BUTTON_NEGATIVE);
                }

                dismiss();
                break;

            case BUTTON_POSITIVE:
                if (clickListener != null) {
                    clickListener.onClick(this, BUTTON_POSITIVE);
                }

                // Positive does not dismiss, which leaves closing the dialog to the listener.
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_negative:
                // View clicks are routed through the DialogInterface handler, so both buttons
                // share one dispatch path.
                onClick(this, BUTTON_NEGATIVE);
                break;

            case R.id.tv_positive:
                onClick(this, BUTTON_POSITIVE);
                break;
        }
    }
}
