/*
 * Subclasses the component library's NumberPicker and hooks every addView overload, so that each
 * EditText child, whenever it is added, gets black text and cannot take focus in either normal or
 * touch mode. Children of other types pass through unchanged.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dranevex.component.numberpicker.NumberPicker;

/**
 * 重写NumberPicker，修复编辑框能输入的缺陷
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context) {
        this(context, null);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void addView(View child) {
        // Each overload calls super first, so the child is attached before updateView runs;
        // updateView only sets fixed values, so running it more than once for the same child,
        // should the overloads reach one another, changes nothing.
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        updateView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        updateView(child);
    }

    /**
     * 确保NumberPicker中的编辑框使用的textColor正确，并禁用编辑功能
     *
     * @param view 新添加的子View
     */
    private void updateView(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(Color.BLACK);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
    }
}
