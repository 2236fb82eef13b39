/*
 * Dialog subclass with the default theme. Its one constructor is protected and only passes the
 * context on.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class TestDialog extends Dialog implements DialogInterface {

    protected TestDialog(Context context) {
        super(context);
    }
}
