/*
 * Renders one question as a vertical list: a title row, then one row per option with a radio
 * button, and tracks which option is chosen. setQuestionData stores the data and rebuilds every
 * row. Tapping a row records its index and rebuilds again, so only the selected row's radio is
 * checked.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class RiskTestQuestionView extends LinearLayout {

    private String questionTitle;
    private String[] options;
    private int selectedIndex;
    private boolean showAllOptions;
    //maximum number of viewable options
    private int maxVisibleOptions;

    public RiskTestQuestionView(Context context) {
        this(context, null);
    }

    public RiskTestQuestionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RiskTestQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /**
     * Shows all options with the first one selected.
     */
    public void setQuestionData(String title, String[] options) {
        setQuestionData(title, options, 0, true, 4);
    }

    public void setQuestionData(String title, String[] options, int selectedIndex,
                                boolean showAllOptions, int maxVisibleOptions) {
        this.questionTitle = title;
        this.options = options;
        this.selectedIndex = selectedIndex;
        this.showAllOptions = showAllOptions;
        this.maxVisibleOptions = maxVisibleOptions;
        rebuildViews();
    }

    /**
     * Drops and re-inflates every row on each call, and options must be non-null. The radio
     * buttons are not grouped, so single selection comes only from this rebuild.
     */
    private void rebuildViews() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View titleView = inflater.inflate(R.layout.view_risk_test_question_title, null);
        TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_risk_test_title);
        tvTitle.setText(questionTitle);
        addView(titleView);

        for (int i = 0; i < options.length; i++) {
            View contentView = inflater.inflate(R.layout.view_risk_test_question_content, null);
            bindOption(contentView, options[i], i);

            // When truncating, rows with an index at or above maxVisibleOptions are left out: with
            // a limit of 4, rows 0 to 3 are shown.
            if (!showAllOptions && i >= maxVisibleOptions) {
                break;
            }

            addView(contentView);
        }
        invalidate();
    }

    private void bindOption(View contentView, String option, int index) {
        TextView tvLeftContent = (TextView) contentView.findViewById(R.id.tv_left_content);
        RadioButton rbRight = (RadioButton) contentView.findViewById(R.id.rb_right);

        tvLeftContent.setText(option);
        rbRight.setChecked(index == selectedIndex);

        // The row's index is stored in its tag and read back by the click handler, which updates
        // selectedIndex before rebuilding.
        contentView.setTag(index);
        contentView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int index = (Integer) v.getTag();
                selectedIndex = index;
                rebuildViews();
            }
        });
    }

    //获取选择的答案
    public int getSelectedIndex() {
        // May be outside the option range if setQuestionData was given such an index; in that case
        // no row is checked.
        return selectedIndex;
    }

}
