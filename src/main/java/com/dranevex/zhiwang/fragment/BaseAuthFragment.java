/*
 * Base fragment that shows or hides the soft keyboard and detects it opening or closing from
 * changes in the root view's bottom edge. onViewCreated attaches a layout-change listener that
 * compares the old and new bottom. A shrink of more than 150 pixels calls onKeyboardShown, a
 * growth of more than 150 calls onKeyboardHidden, and smaller changes call neither. Subclasses
 * override those two empty hooks.
 */
package com.dranevex.zhiwang.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dranevex.zhiwang.activity.BaseFragment;

public abstract class BaseAuthFragment extends BaseFragment {

    protected void showKeyboard(EditText editText) {
        Context context = getContext();
        // Returns without action while the fragment is not attached and has no context.
        if (context == null) {
            return;
        }
        InputMethodManager inputManger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManger != null) {
            inputManger.showSoftInput(editText, 0);
        }
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // only when some view has focus:
        if (inputManager != null && activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            maxBottom = Math.max(maxBottom, oldBottom);

            // Positive means the view got shorter. For example, an old bottom of 1800 and a new
            // one of 1000 give 800, which is above 150 and counts as shown; the reverse gives -800
            // and counts as hidden.
            int keyboardSizeDiff = oldBottom - bottom;
            if (keyboardSizeDiff > 150) {
                onKeyboardShown();
            } else if (keyboardSizeDiff < -150) {
                onKeyboardHidden();
            }
        }
    };


    int maxBottom;

    protected void onKeyboardShown() {
    }

    protected void onKeyboardHidden() {
    }

    public boolean isKeyboardOpen() {
        return false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            view.addOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
