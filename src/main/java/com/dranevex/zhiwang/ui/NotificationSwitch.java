/*
 * A vertical layout that inflates a title, a content line and a ToggleButton from
 * notification_switch_layout. The text setters forward resource ids or strings to the two
 * TextViews, and the checked state and change listener go to the toggle.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class NotificationSwitch extends LinearLayout {
    private TextView titleView;
    private TextView contentView;
    private ToggleButton toggleButton;

    public NotificationSwitch(Context context) {
        super(context);
        initViews(context);
    }

    public NotificationSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NotificationSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflated into this view and attached, so the three children can be looked up here; every
     * constructor calls this, so the setters can use the fields.
     */
    private void initViews(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.notification_switch_layout, this, true);
        titleView = (TextView) findViewById(R.id.notification_switch_title);
        contentView = (TextView) findViewById(R.id.notification_switch_content);
        toggleButton = (ToggleButton) findViewById(R.id.notification_switch_toggle_btn);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }

    public void setContent(int resId) {
        contentView.setText(resId);
    }

    public void setContent(CharSequence text) {
        contentView.setText(text);
    }

    /**
     * A boolean maps to the toggle's setToggleOn or setToggleOff call.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            toggleButton.setToggleOn();
        } else {
            toggleButton.setToggleOff();
        }
    }

    public void setOnToggleChanged(ToggleButton.OnToggleChanged listener) {
        toggleButton.setOnToggleChanged(listener);
    }
}
