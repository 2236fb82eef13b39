package com.dranevex.zhiwang;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dranevex.tracking.TrackingAgent;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.provider.ScreenShotManager;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.UniqueIDFactory;

/**
 * The application: holds the logged-in user, the session id and the device values the requests
 * carry, and makes the start-up calls the rest of the app relies on.
 */
public class QxfApplication extends Application {

    /** Set first thing in onCreate; static initialisers elsewhere read it. */
    public static QxfApplication instance;

    /** Read by RequestManager.init, so it is set before that call. SplashActivity may replace it. */
    public static String deviceGuid;
    public static String userAgent;
    /** The API host, with ":port" when the address has one. */
    public static String host = Uri.parse(URLConfig.userUrl).getEncodedAuthority();

    public static String test_id = "";
    public static String test_group = "";

    /** Written by BaseActivity.onPause; the lock screen shows when a resume comes later than GESTURE_SHOW_DURATION. */
    public static long TIME_WHEN_SCREEN_CLOSE;
    public static final long GESTURE_SHOW_DURATION = 5 * 60 * 1000;

    private static User currentUser;
    private static String sessionId;
    private static Bitmap avatar;

    private SportStepClient sportStepClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        userAgent = "Android ZW/5.8.2 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        if (TextUtils.isEmpty(deviceGuid)) {
            deviceGuid = UniqueIDFactory.readIdFromFile(this);
        }
        RequestManager.init(this);
        TrackingAgent.getInstance(this);
        ScreenShotManager.getInstance().startListen(this);
    }

    public static QxfApplication getInstance() {
        return instance;
    }

    /** The user in memory, else the one stored by the last setCurrentUser; null when logged out. */
    public static User getCurrentUser() {
        if (currentUser == null && instance != null) {
            currentUser = SharedPrefsUtil.getUser();
        }
        return currentUser;
    }

    /** null logs out: the stored user and session id are removed. */
    public static void setCurrentUser(User user) {
        currentUser = user;
        if (user == null) {
            sessionId = null;
            SharedPrefsUtil.clearUser();
        } else {
            SharedPrefsUtil.saveUser(user);
        }
    }

    public static boolean isLogin() {
        return getCurrentUser() != null && !TextUtils.isEmpty(getSessionId());
    }

    /** Never null: "" when there is no session. */
    public static String getSessionId() {
        if (sessionId == null && instance != null) {
            sessionId = SharedPrefsUtil.getString("session_id");
        }
        return sessionId == null ? "" : sessionId;
    }

    public static void setSessionId(String id) {
        sessionId = id;
        if (TextUtils.isEmpty(id)) {
            SharedPrefsUtil.removeKeys("session_id");
        } else {
            SharedPrefsUtil.putString("session_id", id);
        }
    }

    public static Bitmap getAvatar() {
        return avatar;
    }

    public static void setAvatar(Bitmap bitmap) {
        avatar = bitmap;
    }

    /** The A/B test the server put the user in (QxfRequest reads it from each response). */
    public static void updateABTestInfo(String testId, String testGroup) {
        test_id = testId;
        test_group = testGroup;
    }

    public SportStepClient getSportStepClient() {
        if (sportStepClient == null) {
            sportStepClient = new SportStepClient(this);
        }
        return sportStepClient;
    }

    /** The device step counter (steps since boot), as TodayStepUtil reads it. */
    public static class SportStepClient implements SensorEventListener {
        private final boolean available;
        private int stepCount;

        SportStepClient(Context context) {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            available = sensor != null && sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public int getStepCount() {
            if (!available) {
                throw new IllegalStateException("no step counter");
            }
            return stepCount;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            stepCount = (int) event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
