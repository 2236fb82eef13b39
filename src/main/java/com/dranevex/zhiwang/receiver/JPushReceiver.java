/*
 * Handles JPush broadcasts: every delivery first installs a default notification builder with the
 * app's status-bar icon, then branches on the intent action. A received notification is logged as
 * a "push" tracking event built from the JSON extras and the alert text. An opened notification is
 * first routed by handleNotificationOpen, then logged as a "pushopen" event whose target is turned
 * into a display label by translateTarget. Routing either saves the parsed target while a
 * lock-verification screen is current, dispatches it through OuterTargetUtil, or falls back to the
 * tab container.
 */
package com.dranevex.zhiwang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.lock.LockBaseVerifyActivity;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.OuterTargetUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送消息到达
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent, a null context or missing extras ends handling before any builder is
        // installed or any event is tracked.
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (context == null || bundle == null) {
            return;
        }
        // This is set again on each broadcast, so notifications the SDK shows after this use the
        // app's small icon.
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
        builder.statusBarDrawable = R.drawable.ic_stat_name;
        JPushInterface.setDefaultPushNotificationBuilder(builder);
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            //message监听
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // Keys are the tracking field names. If the extras are empty, or the JSONObject
            // constructor throws on bad JSON before any put, the map carries only pushcontent.
            // optString yields an empty string for absent fields.
            Map<String, String> map = new HashMap<>();
            String pushExtras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            try {
                if (!TextUtils.isEmpty(pushExtras)) {
                    JSONObject jo = new JSONObject(pushExtras);
                    map.put("pushid", jo.optString("request_id"));
                    map.put("pushtarget", jo.optString("target"));
                    map.put("pushts", jo.optString("push_ts"));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            // A missing alert is stored as an empty string, so the pushcontent key is always
            // present.
            String message = bundle.getString(JPushInterface.EXTRA_ALERT);
            map.put("pushcontent", TextUtils.isEmpty(message) ? "" : message);
            //通知栏收到消息时回调
            TrackingUtil.trackEventWithCategory(context, "push", "push", map);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // Navigation is handled before the tracking map is built, and each parses the same
            // EXTRA_EXTRA string on its own.
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            handleNotificationOpen(context,extra);
            Map<String, String> map = new HashMap<>();
            String pushExtras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            try {
                if (!TextUtils.isEmpty(pushExtras)) {
                    JSONObject jo = new JSONObject(pushExtras);
                    map.put("pushid", jo.optString("request_id"));
                    // Unlike the received branch, the target is logged as its display label and
                    // the raw context is also logged as productid. For an h5 target, both fields
                    // therefore carry the context value.
                    map.put("pushtarget", translateTarget(jo.optString("target"),jo.optString("context")));
                    map.put("pushts", jo.optString("push_ts"));
                    map.put("productid", jo.optString("context"));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            String message = bundle.getString(JPushInterface.EXTRA_ALERT);
            map.put("pushcontent", TextUtils.isEmpty(message) ? "" : message);
            //通知栏打开消息时回调
            TrackingUtil.trackEvent(context, "pushopen", map);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            //富媒体回调
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            //连接变化
        }
    }

    /**
     * Maps a push target keyword, ignoring case, to a fixed display label. "h5" returns the
     * accompanying context unchanged, and an unknown keyword returns an empty string. target must
     * be non-null; onReceive passes optString results, which are empty rather than null when the
     * field is absent, so a missing target yields "".
     */
    public static String translateTarget(String target,String context){
        if(target.equalsIgnoreCase("more")){
            return "\u66f4\u591a";
        }
        if(target.equalsIgnoreCase("productlist")){
            return "\u4ea7\u54c1\u5217\u8868";
        }
        if(target.equalsIgnoreCase("assets")){
            return "\u6211\u7684\u8d44\u4ea7";
        }
        if(target.equalsIgnoreCase("home")){
            return "\u7cbe\u9009\u63a8\u8350";
        }
        if(target.equalsIgnoreCase("productdetail")){
            return "\u4ea7\u54c1\u4ecb\u7ecd";
        }
        if(target.equalsIgnoreCase("h5")){
            return context;
        }
        if(target.equalsIgnoreCase("login")){
            return "\u767b\u5f55";
        }
        if(target.equalsIgnoreCase("buy_product")){
            return "\u8d2d\u4e70";
        }
        return "";
    }

    /**
     * Records an analytics event the first time any notification is opened, guarded by the
     * push_on_notification preference, then parses the extras into an OuterTarget and chooses
     * where to send the user. Empty extras, malformed JSON, an invalid target and a failed
     * dispatch all start the tab container.
     */
    public void handleNotificationOpen(Context context,String extra) {
        if(!SharedPrefsUtil.getBoolean("push_on_notification")) {
            Map<String, String> para = new HashMap<String, String>();
            // The device guid and model are sent only with this first-open event; once the flag is
            // stored, later opens skip it.
            para.put("device_guid", QxfApplication.deviceGuid);
            para.put("ro.product.model",android.os.Build.MODEL);
            TCAgent.onEvent(context, "极光推送", "push_on_notification_click", para);
            SharedPrefsUtil.putBoolean("push_on_notification",true);
        }

        try {
            if (!TextUtils.isEmpty(extra)) {
                JSONObject jo = new JSONObject(extra);
                OuterTarget target = new OuterTarget();
                target.target = jo.optString("target", "");
                target.context = jo.optString("context", "");
                Log.debug(OuterTargetUtil.EXTRA_OUTER_TARGET, "target and context is\t" + target.target + "\t" + target.context);
                // While a lock-verification screen is current, nothing is launched here: the
                // target is only persisted under outer_target.
                if(BaseActivity.currentActivity instanceof LockBaseVerifyActivity){
                    SharedPrefsUtil.putObject("outer_target", target);
                }else {
                    if (OuterTargetUtil.isValidTarget(target)) {
                        Intent intent = new Intent();
                        // NEW_TASK is required because the activity is started from a receiver's
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OuterTargetUtil.dispatchOuterTarget(context, intent, target, new OuterTargetUtil.IOnHandleOuterTargetFail() {
                            @Override
                            public void onFail(String msg) {
                                startTabContainer(context);
                            }

                            // On success nothing more is started here.
                            @Override
                            public void onSuccess(String msg) {

                            }
                        });
                    } else {
                        startTabContainer(context);
                    }
                }
            } else {
                startTabContainer(context);
            }
        } catch (JSONException e) {
            // Malformed extras also fall back to the tab container.
            e.printStackTrace();
            startTabContainer(context);
        }
    }

    /**
     * Opens the main tab screen in a new task; every path that cannot dispatch a target ends here.
     */
    private void startTabContainer(Context context){
        Intent intent = new Intent(context, TabContainerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
