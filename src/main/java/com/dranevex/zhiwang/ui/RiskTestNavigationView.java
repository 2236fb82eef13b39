/*
 * Draws a step indicator in one of two modes, three steps or two, and highlights the current step.
 * The default titles come from the risk_test, real_identity and buy string resources. Callers
 * drive it through setCurrentProgress, which stores the mode and titles and fills in default
 * titles when none are given. It then sets the step frames' visibility and widths, and finally
 * restyles the background, number circles and title colors for the chosen step. The view starts in
 * three-step mode on the first step, and setContentText can overwrite one title later without
 * changing the highlight.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

public class RiskTestNavigationView extends FrameLayout {

    /**
     * Mode from the latest setCurrentProgress call; it decides whether initTitles builds three or
     * two default titles.
     */
    private boolean riskTestEnabled;
    /**
     * Titles for the visible steps, by step position. They are replaced on every
     * setCurrentProgress call, so a caller-supplied array lasts only until the next call that
     * passes no titles.
     */
    private String[] titles;

    private FrameLayout progressFrame1;
    private FrameLayout progressFrame2;
    private FrameLayout progressFrame3;
    private LinearLayout progressLinear1;
    private LinearLayout progressLinear2;
    private LinearLayout progressLinear3;
    /**
     * Strip container whose background drawable is swapped per step so it matches the highlighted
     * step.
     */
    private LinearLayout riskTestLayout;

    private TextView progressNum1;
    private TextView progressNum2;
    private TextView progressNum3;

    private TextView progressContent1;
    private TextView progressContent2;
    private TextView progressContent3;

    public RiskTestNavigationView(Context context) {
        this(context, null);
    }

    public RiskTestNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end up here. The layout is inflated with this view as parent, so the
     * lookups below resolve against it and must come after the inflate.
     */
    public RiskTestNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_risk_test_navigation, this);
        riskTestLayout = (LinearLayout) findViewById(R.id.linear_view_risk_test);
        progressFrame1 = (FrameLayout) findViewById(R.id.fl_progress1);
        progressFrame2 = (FrameLayout) findViewById(R.id.fl_progress2);
        progressFrame3 = (FrameLayout) findViewById(R.id.fl_progress3);
        progressLinear1 = (LinearLayout) findViewById(R.id.linear_progress1);
        progressLinear2 = (LinearLayout) findViewById(R.id.linear_progress2);
        progressLinear3 = (LinearLayout) findViewById(R.id.linear_progress3);

        progressNum1 = (TextView) findViewById(R.id.tv_progress_num1);
        progressNum2 = (TextView) findViewById(R.id.tv_progress_num2);
        progressNum3 = (TextView) findViewById(R.id.tv_progress_num3);
        progressContent1 = (TextView) findViewById(R.id.tv_progress_content1);
        progressContent2 = (TextView) findViewById(R.id.tv_progress_content2);
        progressContent3 = (TextView) findViewById(R.id.tv_progress_content3);

        adjustTextSize(context);
        // Default state: three steps with the first one highlighted, using the default titles.
        setCurrentProgress(true, 0);
    }

    private void adjustTextSize(Context context) {
        // Width in raw pixels picks the title size: for example a 1080-pixel-wide screen gets
        // font_12, while a 1440-pixel-wide one gets font_14.
        if (context.getResources().getDisplayMetrics().widthPixels < 1280) {
            // getDimensionPixelSize already returns pixels, so the size is applied with
            // COMPLEX_UNIT_PX to avoid scaling by density a second time.
            float textSize = context.getResources().getDimensionPixelSize(R.dimen.font_12);
            progressContent1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            progressContent2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            progressContent3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            float textSize = context.getResources().getDimensionPixelSize(R.dimen.font_14);
            progressContent1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            progressContent2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            progressContent3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public void setCurrentProgress(boolean riskTestEnabled, int progress) {
        setCurrentProgress(riskTestEnabled, progress, null);
    }

    /**
     * Order matters: titles must be resolved before the style methods read titles by index, and
     * the frame layout for the mode is set before the step is styled.
     */
    public void setCurrentProgress(boolean riskTestEnabled, int progress, String[] titles) {
        this.riskTestEnabled = riskTestEnabled;
        this.titles = titles;
        initTitles();
        if (this.riskTestEnabled) {
            showThreeSteps();
            setProgressStyleWithRiskTest(progress);
        } else {
            showTwoSteps();
            setProgressStyleWithoutRiskTest(progress);
        }
    }

    /**
     * Fills default titles only when none were passed. A caller array is used as is, so it needs
     * at least three entries in risk-test mode and two otherwise, or the style methods throw
     * ArrayIndexOutOfBoundsException.
     */
    private void initTitles() {
        if (titles != null) {
            return;
        }
        if (riskTestEnabled) {
            titles = new String[3];
            titles[0] = getContext().getString(R.string.risk_test);
            titles[1] = getContext().getString(R.string.real_identity);
            titles[2] = getContext().getString(R.string.buy);
        } else {
            titles = new String[2];
            titles[0] = getContext().getString(R.string.real_identity);
            titles[1] = getContext().getString(R.string.buy);
        }
    }

    /**
     * Gives each of the three frames zero width and equal weight so they split the parent's width
     * into thirds; the casts require the frames to sit directly inside a LinearLayout.
     */
    private void showThreeSteps() {
        progressFrame1.setVisibility(VISIBLE);
        progressFrame2.setVisibility(VISIBLE);
        progressFrame3.setVisibility(VISIBLE);
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) progressFrame1.getLayoutParams();
        layoutParams1.width = 0;
        layoutParams1.weight = 1;
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) progressFrame2.getLayoutParams();
        layoutParams2.width = 0;
        layoutParams2.weight = 1;
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) progressFrame3.getLayoutParams();
        layoutParams3.width = 0;
        layoutParams3.weight = 1;
    }

    /**
     * The first two frames split the width in halves, and the third is set to GONE rather than
     * INVISIBLE so it takes no space.
     */
    private void showTwoSteps() {
        progressFrame1.setVisibility(VISIBLE);
        progressFrame2.setVisibility(VISIBLE);
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) progressFrame1.getLayoutParams();
        layoutParams1.width = 0;
        layoutParams1.weight = 1;
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) progressFrame2.getLayoutParams();
        layoutParams2.width = 0;
        layoutParams2.weight = 1;
        progressFrame3.setVisibility(GONE);
        // The inner step contents are centered in their now wider frames; the cast requires them
        // to sit directly inside a FrameLayout.
        FrameLayout.LayoutParams layoutParams11 = (FrameLayout.LayoutParams) progressLinear1.getLayoutParams();
        FrameLayout.LayoutParams layoutParams22 = (FrameLayout.LayoutParams) progressLinear2.getLayoutParams();
        layoutParams11.gravity = Gravity.CENTER;
        layoutParams22.gravity = Gravity.CENTER;
    }

    /**
     * progress:0--risk_test, 1--real_identity, other values--buy
     */
    private void setProgressStyleWithRiskTest(int progress) {
        progressContent1.setText(titles[0]);
        progressContent2.setText(titles[1]);
        progressContent3.setText(titles[2]);
        // The highlighted step gets the red circle and a g_red title, the others get the normal
        // circle and a_black, and the strip background changes per step. Any progress other than 0
        // or 1, such as 2 or -1, highlights the third step.
        if (progress == 0) {
            riskTestLayout.setBackgroundResource(R.drawable.bg_risk_test_nav1);
            progressNum1.setBackgroundResource(R.drawable.shape_circle_red_bg);
            progressNum2.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressNum3.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressContent1.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
            progressContent2.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
            progressContent3.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
        } else if (progress == 1) {
            riskTestLayout.setBackgroundResource(R.drawable.bg_risk_test_nav2);
            progressNum1.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressNum2.setBackgroundResource(R.drawable.shape_circle_red_bg);
            progressNum3.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressContent1.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
            progressContent2.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
            progressContent3.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
        } else {
            riskTestLayout.setBackgroundResource(R.drawable.bg_risk_test_nav3);
            progressNum1.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressNum2.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressNum3.setBackgroundResource(R.drawable.shape_circle_red_bg);
            progressContent1.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
            progressContent2.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
            progressContent3.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
        }
    }

    /**
     * progress:1--real_identity, 2--buy; other values leave the style unchanged
     */
    private void setProgressStyleWithoutRiskTest(int progress) {
        progressContent1.setText(titles[0]);
        progressContent2.setText(titles[1]);
        // Steps are counted from 1 here, unlike the zero-based three-step mode: progress 1
        // highlights the first frame with the nav4 background, and 2 the second with nav5.
        if (progress == 1) {
            riskTestLayout.setBackgroundResource(R.drawable.bg_risk_test_nav4);
            progressNum1.setBackgroundResource(R.drawable.shape_circle_red_bg);
            progressNum2.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressContent1.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
            progressContent2.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
        } else if (progress == 2) {
            riskTestLayout.setBackgroundResource(R.drawable.bg_risk_test_nav5);
            progressNum1.setBackgroundResource(R.drawable.shape_circle_normal_bg);
            progressNum2.setBackgroundResource(R.drawable.shape_circle_red_bg);
            progressContent1.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
            progressContent2.setTextColor(Util.getColorSafe(getContext(), R.color.g_red));
        }
    }

    public void setContentText(int index, String text) {
        // Indexes 0 and 1 pick the first two titles; any other index, negatives included, falls
        // through to the third title, which is hidden in two-step mode. The text is not written
        // back to titles, so the next setCurrentProgress call restores the stored titles.
        TextView contentTv = (index == 0) ? progressContent1 :
                (index == 1) ? progressContent2 : progressContent3;
        contentTv.setText(text);
    }

}
