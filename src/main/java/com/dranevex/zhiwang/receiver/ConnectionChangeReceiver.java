/*
 * Keeps the shared static Config.networkType label current: on each connectivity broadcast it
 * waits two seconds, then classifies the active network as Wifi, 2g, 3g, 4g or Unknown and logs
 * the result. The delay is posted on a Handler created in onReceive, so the classification runs
 * later on that thread's looper rather than inside the broadcast call.
 */
package com.dranevex.zhiwang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.dranevex.zhiwang.Config;
import com.dranevex.zhiwang.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A no-argument Handler binds to the looper of the thread running onReceive.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNetworkType();
                Log.error("network type: " + Config.networkType);
            }

            private void updateNetworkType() {
                // Any exception is swallowed, leaving Config.networkType at whatever it held
                // before.
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager
                        .getActiveNetworkInfo();
                    // With no active network, the label is Unknown.
                    if (networkInfo == null) {
                        Config.networkType = "Unknown";
                        return;
                    }
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        Config.networkType = "Wifi";
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // mobile type
                        TelephonyManager mobileManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                        // Mobile connections are graded by radio technology, for example EDGE
                        // gives 2g, HSDPA gives 3g, and LTE or HSPAP gives 4g. Any type not listed
                        // here falls to Unknown.
                        int type = mobileManager.getNetworkType();
                        switch (type) {
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                Config.networkType = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                Config.networkType = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                Config.networkType = "4g";
                                break;
                            default:
                                Config.networkType = "Unknown";
                                break;
                        }
                    } else {
                        // Any other transport type is also Unknown.
                        Config.networkType = "Unknown";
                    }
                } catch (Exception e) {
                }
            }
        }, 2000);
    }
}
