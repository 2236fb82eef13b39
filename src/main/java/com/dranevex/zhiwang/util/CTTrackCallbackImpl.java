/*
 * Forwards each tracking label to TrackingUtil as a Button/Click event for the stored context,
 * logging it first at debug level.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;

import com.dranevex.tracking.Callback;

public class CTTrackCallbackImpl implements Callback {

    private Context context;

    public CTTrackCallbackImpl(Context context) {
        this.context = context;
    }

    @Override
    public void accept(String label) {
        Log.debug("tracking click " + label);
        TrackingUtil.onEvent(context, "Button", "Click", label);
    }
}
