/*
 * Edit text that shows a clear icon as its right compound drawable while it is focused and
 * non-empty, and empties the field when that icon area is tapped. It registers itself as its own
 * touch and focus listener through super, while the overridden setters only store the caller's
 * listeners, which it calls after its own handling. Text changes come in through a
 * TextWatcherAdapter that has this view as its listener, and setIconVisible can suppress the icon
 * altogether.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dranevex.zhiwang.R;

public class ClearableEditText extends AppCompatEditText
        implements View.OnFocusChangeListener, View.OnTouchListener, TextWatcherAdapter.TextWatcherListener {

    private Drawable clearIcon;

    private Listener listener;

    private OnTouchListener userTouchListener;
    private OnFocusChangeListener userFocusListener;

    private boolean iconVisible = true;

    public interface Listener {
        void onClear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public ClearableEditText(Context context) {
        super(context);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    /**
     * Overridden so a caller cannot replace the internal listener; the caller's listener is
     * consulted only for touches outside the icon.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        userTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        userFocusListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            // The hit area is the strip left of the right padding, one icon wide. With width 400,
            // right padding 20 and icon width 48, any x above 332 counts.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null) {
                        listener.onClear();
                    }
                }
                // Down and move events over the icon are consumed too, so the clear happens only
                // on release and the caller's listener never sees that gesture.
                return true;
            }
        }
        if (userTouchListener != null) {
            return userTouchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus the icon shows only if there is text to clear; losing focus always
            // hides it.
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }
        if (userFocusListener != null) {
            userFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(EditText v, String text) {
        // Text changes while unfocused, such as a programmatic setText, leave the icon as it is.
        if (isFocused()) {
            setClearIconVisible(!TextUtils.isEmpty(text));
        }
    }

    private void initClearIcon() {

        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            //如果没有，则默认提供一个
            clearIcon = getResources().getDrawable(R.drawable.presence_offline);
        }
        // Bounds must be set because setClearIconVisible uses setCompoundDrawables, which draws
        // with the drawable's own bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.margin_10));
        // super is called because this class's own override would only store the listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcherAdapter(this, this));
    }

    protected void setClearIconVisible(boolean visible) {
        // The left, top and bottom drawables are passed back unchanged, so only the right slot is
        // toggled.
        Drawable right = iconVisible && visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * Takes effect at the next focus or text change, because it does not redraw the icon itself.
     */
    public void setIconVisible(boolean visible) {
        iconVisible = visible;
    }
}
