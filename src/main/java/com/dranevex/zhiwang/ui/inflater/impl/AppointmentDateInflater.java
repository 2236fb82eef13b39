/*
 * Drives a horizontal wheel for picking an appointment duration: bindView fills the wheel with one
 * card per option, then selects the default option in a posted task. Each selection callback
 * stores the chosen option, shows its value in the yield text and restyles every card, so only the
 * chosen one is enlarged and red. getSelected returns the last option delivered by that callback,
 * or null before the first one.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AppointmentInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.HorizontalWheelView;
import com.dranevex.zhiwang.ui.inflater.ViewInflater;
import com.dranevex.zhiwang.util.StringUtil;

public class AppointmentDateInflater implements ViewInflater<AppointmentInfo.Duration> {
    /**
     * Written only from the wheel's onSelect callback; it stays null until the posted default
     * selection fires.
     */
    private KeyValue selected;

    public View createView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.layout_date_selector, parent, false);
    }

    public void bindView(View view, AppointmentInfo.Duration info) {
        if (info == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(view.getContext());

        final HorizontalWheelView wheelView = (HorizontalWheelView) view.findViewById(R.id.horizontal_wheel_view);
        final TextView yieldView = (TextView) view.findViewById(R.id.tv_yield);

        wheelView.removeAllViews();

        // With no options the wheel is left empty and no selection is scheduled, so the yield text
        // keeps its earlier content.
        final KeyValue[] options = info.options;
        if (options == null) {
            return;
        }

        final Context context = view.getContext();
        // Each card is two fifths of the screen width; for example, a 1080 px screen gives
        // (int)(1080 * 2 / 5) = 432 px.
        final int childWidth = (int) ((context.getResources().getDisplayMetrics().widthPixels * 2.0f / 5.0f));

        for (int i = 0; i < options.length; i++) {
            View childView = inflater.inflate(R.layout.item_appointment_date, wheelView, false);
            TextView descriptionView = (TextView) childView.findViewById(R.id.tv_description);
            TextView selectView = (TextView) childView.findViewById(R.id.tv_select);

            // Every card shows the same duration tip as its description; only the big text
            // differs, built from the option's key followed by its extra.
            descriptionView.setText(StringUtil.objectToString(info.tip));
            selectView.setText(StringUtil.objectToString(options[i].key) + StringUtil.objectToString(options[i].extra));

            ViewGroup.LayoutParams lp = childView.getLayoutParams();
            lp.width = childWidth;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            wheelView.addView(childView);
        }

        // Falls back to the first option when default_id is empty or matches no option id.
        final int defaultIndex = findDefaultIndex(info.default_id, info.options);

        // The selection is posted to the view's message queue, so it runs after this bind returns,
        // once the cards just added are part of the wheel.
        wheelView.post(new Runnable() {
            @Override
            public void run() {
                wheelView.select(defaultIndex, new HorizontalWheelView.OnSelectListener() {
                    @Override
                    public void onSelect(View view, int index) {
                        // The wheel's index is used directly into info.options, which relies on
                        // the cards having been added in option order.
                        selected = info.options[index];
                        yieldView.setText(selected.value);
                        updateSelection(wheelView, index);
                    }
                });
            }
        });
    }

    /**
     * Restyles every card for the given selected index. Margins are changed on the existing layout
     * params in place, which is why each card asks for a new layout at the end of the loop.
     */
    private void updateSelection(HorizontalWheelView view, int selected) {
        Context context = view.getContext();

        final int childCount = view.getChildCount();

        final int normalColor = ContextCompat.getColor(context, R.color.c_light_grey);
        final int highlightColor = ContextCompat.getColor(context, R.color.g_red);
        final int spaceStep1 = (int) context.getResources().getDimension(R.dimen.dp_2);
        final int spaceStep2 = (int) context.getResources().getDimension(R.dimen.dp_4);
        final int spaceStep3 = (int) context.getResources().getDimension(R.dimen.dp_8);
        final int smallTextSize = context.getResources().getDimensionPixelOffset(R.dimen.font_11);
        final int expectedTextSize = context.getResources().getDimensionPixelOffset(R.dimen.font_12);
        final int bigTextSize = context.getResources().getDimensionPixelOffset(R.dimen.font_30);

        int selectedIndex = selected;

        View childView;
        TextView descriptionView;
        TextView selectView;
        ViewGroup.MarginLayoutParams descriptionLp;
        ViewGroup.MarginLayoutParams selectLp;

        for (int i = 0; i < childCount; i++) {
            childView = view.getChildAt(i);
            descriptionView = (TextView) childView.findViewById(R.id.tv_description);
            selectView = (TextView) childView.findViewById(R.id.tv_select);
            descriptionLp = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
            selectLp = (ViewGroup.MarginLayoutParams) selectView.getLayoutParams();

            // Selected card: the description uses font_12 in red with a dp_8 gap below it, and the
            // big text uses font_30 in red with no gap, plus a grow-in animation.
            if (i == selectedIndex) {
                selectLp.bottomMargin = 0;
                descriptionLp.bottomMargin = spaceStep3;
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expectedTextSize);
                descriptionView.setTextColor(highlightColor);
                selectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
                selectView.setTextColor(highlightColor);
                // The starting scale is the small size over the big one, e.g. 33 px / 90 px ≈
                // 0.37, so the text seems to grow from the unselected size to full size.
                animateScale(selectView, smallTextSize * 1.0f / bigTextSize);
            } else {
                // Other cards: both texts use font_11 in grey, with dp_4 below the big text and
                // dp_2 below the description.
                selectLp.bottomMargin = spaceStep2;
                descriptionLp.bottomMargin = spaceStep1;
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                descriptionView.setTextColor(normalColor);
                selectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                selectView.setTextColor(normalColor);
            }

            childView.requestLayout();
        }
    }

    /**
     * Scales width and height from fromValue up to 1 over 300 ms, with the pivot at the middle of
     * the parent's size.
     */
    private void animateScale(final TextView view, float fromValue) {
        ScaleAnimation animation = new ScaleAnimation(fromValue, 1, fromValue, 1, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.5f);
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    public KeyValue getSelected() {
        return selected;
    }

    /**
     * Returns the index of the first option whose id equals desireId, or 0 when the id is empty,
     * the array is null or nothing matches.
     */
    private int findDefaultIndex(String desireId, KeyValue[] options) {
        if (TextUtils.isEmpty(desireId) || options == null) {
            return 0;
        }

        for (int i = 0; i < options.length; i++) {
            if (TextUtils.equals(desireId, options[i].id)) {
                return i;
            }
        }

        return 0;
    }
}
