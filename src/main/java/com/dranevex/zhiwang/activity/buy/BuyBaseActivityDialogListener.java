/*
 * Dialog click listener that captures a purchase's details when it is built and, on click, hands
 * them back to BuyBaseActivity.handleDialogClick together with the dialog and the clicked button.
 * Every field is final, so each listener is a fixed snapshot of one purchase. The activity decides
 * what each button does.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;

final class BuyBaseActivityDialogListener implements DialogInterface.OnClickListener {
    /**
     * The activity stays referenced for as long as the dialog holds this listener.
     */
    private final BuyBaseActivity activity;
    private final long productId;
    private final long planId;
    private final String bankCardNumber;
    private final long assetId;
    private final long amount;
    private final String productName;
    private final int type;
    private final String title;
    private final String message;
    private final int code;
    private final String label;
    private final String hint;

    /**
     * Several long and String parameters sit next to each other, so swapping two arguments still
     * compiles but passes wrong values on.
     */
    BuyBaseActivityDialogListener(BuyBaseActivity activity, long productId, long planId,
                                  String bankCardNumber, long assetId, long amount,
                                  String productName, int type, String title,
                                  String message, int code, String label, String hint) {
        this.activity = activity;
        this.productId = productId;
        this.planId = planId;
        this.bankCardNumber = bankCardNumber;
        this.assetId = assetId;
        this.amount = amount;
        this.productName = productName;
        this.type = type;
        this.title = title;
        this.message = message;
        this.code = code;
        this.label = label;
        this.hint = hint;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // The arguments go in the same order as the constructor's parameters, followed by the
        // dialog and the index of the clicked button.
        this.activity.handleDialogClick(this.productId, this.planId, this.bankCardNumber, this.assetId,
                this.amount, this.productName, this.type, this.title, this.message, this.code,
                this.label, this.hint, dialogInterface, i);
    }
}
