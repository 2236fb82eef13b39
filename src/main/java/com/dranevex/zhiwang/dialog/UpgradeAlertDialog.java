/*
 * Upgrade prompt built on AlertOnCreateBaseDialog that adds a download icon before the positive
 * button's text.
 */
package com.dranevex.zhiwang.dialog;

import android.content.Context;

import com.dranevex.zhiwang.R;

public class UpgradeAlertDialog extends AlertOnCreateBaseDialog {

    public UpgradeAlertDialog(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    public AlertOnCreateBaseDialog withPositive(CharSequence title) {
        super.withPositive(title);

        // If the base class has not created positiveView yet, the title is set without an icon.
        if (positiveView == null) {
            return this;
        }

        // The icon is drawn at its intrinsic size on the left, with a margin_5 gap before the
        // text.
        positiveView.setCompoundDrawablesWithIntrinsicBounds(
                context.getResources().getDrawable(R.drawable.ic_download), null, null, null);
        positiveView.setCompoundDrawablePadding(
                context.getResources().getDimensionPixelOffset(R.dimen.margin_5));

        return this;
    }

}
