/*
 * Reacts to screen broadcasts: screen-off is only logged. Screen-on unregisters the shared
 * receiver held by BaseActivity and then, off the main thread, opens the gesture-entry screen when
 * a user is logged in and has the gesture lock enabled.
 */
package com.dranevex.zhiwang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.lock.InputGestureActivity;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

public class UnlockReceiver extends BroadcastReceiver {

    /**
     * Log tag used for both screen events.
     */
    public static String TAG = "UnlockReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.debug(TAG, "on screen off");
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Log.debug(TAG, "on screen on");
            // Unregistering a receiver that is not registered throws IllegalArgumentException; any
            // exception here is ignored, so the gesture check still runs.
            try{
                context.unregisterReceiver(BaseActivity.unlockReceiver);
            }catch (Exception e){

            }

            new AsyncTask<Context, Void, Void>() {
                @Override
                protected Void doInBackground(Context... params) {
                    if (params != null && params.length > 0 && QxfApplication.isLogin()) {
                        Log.debug(TAG, "create activity");
                        // The gesture switch is stored per user under "open_gesture" followed by
                        // the user id. It is read only after isLogin confirms there is a current
                        // user.
                        if (SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id)) {
                            Intent intent = new Intent(params[0], InputGestureActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            params[0].startActivity(intent);
                        }
                    }
                    return null;
                }
            }.execute(context);
        }
    }
}
