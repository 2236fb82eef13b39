/*
 * Static helpers that read and write typed values and Gson JSON in the single private
 * SharedPreferences file "qxf", prefixing every key with "r_" so callers pass bare names. The
 * generic methods take a bare key, while the about-us, recommend, reminder and investment-plan
 * entries use fixed stored names that already contain the prefix. The user and real-name entries
 * are JSON encrypted with AesUtil under the key from UniqueIDFactory, then stored through
 * putString. Each write builds its own editor and commits it synchronously.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.InvestmentPlanBean;
import com.dranevex.zhiwang.bean.RealNameInfo;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.bean.Reminders;
import com.dranevex.zhiwang.bean.User;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SharedPrefsUtil {

    private static final String SPREFS_NAME = "qxf";

    /**
     * Checks the prefixed name, so hasKey("x") is true for an entry written by any put method
     * under "x"; use it to tell an absent entry from the defaults the getters return.
     */
    public static boolean hasKey(String key) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        return pref.contains("r_" + key);
    }

    public static long getLong(String key) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        // Absent keys read as 0, the same as a stored 0; call hasKey to tell them apart.
        return pref.getLong("r_" + key, 0);
    }

    public static void putLong(String key, long value) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("r_" + key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("r_" + key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("r_" + key, value);
        editor.commit();
    }

    public static String getString(String key) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        // Absent keys read as the empty string rather than null.
        return pref.getString("r_" + key, "");
    }

    public static void putString(String key, String value) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("r_" + key, value);
        editor.commit();
    }

    public static void putInt(String key, int value) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("r_" + key, value);
        editor.commit();
    }

    public static int getInt(String key) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt("r_" + key, 0);
    }

    public static void saveAboutUsUrls(AboutUsUrls urls) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("r_about_us_urls", GsonUtil.toJson(urls));
        editor.commit();
    }

    public static AboutUsUrls getAboutUsUrls() {
        // Returns null when the application instance is not set, when nothing is stored, or when
        // the stored text is not valid JSON for AboutUsUrls; only JsonSyntaxException is caught.
        if (QxfApplication.getInstance() == null) {
            return null;
        }
        AboutUsUrls urls = null;
        String json = QxfApplication.getInstance().getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE).getString("r_about_us_urls", "");
        if (TextUtils.isEmpty(json)) {
            return urls;
        }
        try {
            urls = GsonUtil.fromJson(json, AboutUsUrls.class);
        } catch (JsonSyntaxException e) {
            // malformed cache: treated as absent
        }
        return urls;
    }

    public static void putObject(String key, Object value) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("r_" + key, GsonUtil.toJson(value));
        editor.commit();
    }

    public static <T> T getObject(String key, Class<T> clazz) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        // Unlike getObjectValue, an absent key is not turned into null here: the empty default is
        // handed to GsonUtil.fromJson as it is.
        String object = pref.getString("r_" + key, "");
        return GsonUtil.fromJson(object, clazz);
    }

    public static Object getObjectValue(String key, Class clazz) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        String value = pref.getString("r_" + key, "");
        // Absent or empty entries return null without calling GsonUtil.
        if (TextUtils.isEmpty(value)) return null;
        return GsonUtil.fromJson(value, clazz);
    }

    /**
     * Alias for removeKeys with one key; the "r_" prefix is added there.
     */
    public static void removeOne(String key) {
        removeKeys(key);
    }

    public static void saveRecommend(Recommend recommend) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("r_recommend", GsonUtil.toJson(recommend));
        editor.commit();
    }

    public static Recommend getRecommend() {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        // An absent entry passes the empty default straight to GsonUtil.fromJson, as getObject
        // does.
        String recommend = pref.getString("r_recommend", "");
        return GsonUtil.fromJson(recommend, Recommend.class);
    }

    public static void saveUser(User user) {
        // The user is stored encrypted: JSON from GsonUtil, then AesUtil.encrypt with the key from
        // UniqueIDFactory, saved under "se_user", which putString turns into "r_se_user".
        final String originString = GsonUtil.toJson(user);
        final String encryptString = AesUtil.encrypt(originString, UniqueIDFactory.getEncryptionKey(QxfApplication.instance));
        Log.debug("encrypt string: " + encryptString);
        putString("se_user", encryptString);
    }

    public static User getUser() {
        final String encryptString = getString("se_user");
        if (TextUtils.isEmpty(encryptString)) return null;
        // Decryption needs the same key UniqueIDFactory gave at save time; getString's empty
        // default makes an absent user return null before any decrypting.
        final String originString = AesUtil.decrypt(encryptString, UniqueIDFactory.getEncryptionKey(QxfApplication.instance));
        return GsonUtil.fromJson(originString, User.class);
    }

    public static void saveRealNameInfo(RealNameInfo realNameInfo) {
        String json = GsonUtil.toJson(realNameInfo);
        final String encryptString = AesUtil.encrypt(json, UniqueIDFactory.getEncryptionKey(QxfApplication.instance));
        // The stored name is computed by Util.md5WithUserId, and getRealNameInfo and
        // clearRealNameInfo compute it the same way, so they find this entry only while that call
        // returns the same value it did here.
        putString(Util.md5WithUserId("se_real_name_info"), encryptString);
    }

    public static RealNameInfo getRealNameInfo() {
        String json = getString(Util.md5WithUserId("se_real_name_info"));
        if (TextUtils.isEmpty(json)) return null;
        final String originString = AesUtil.decrypt(json, UniqueIDFactory.getEncryptionKey(QxfApplication.instance));
        return GsonUtil.fromJson(originString, RealNameInfo.class);
    }

    public static void clearRealNameInfo() {
        removeKeys(Util.md5WithUserId("se_real_name_info"));
    }

    public static void clearUser() {
        // Removes the user entry and the session id together in one commit.
        removeKeys("se_user", "session_id");
    }

    public static void removeKeys(String... keys) {
        // A null or empty key array returns without opening an editor; otherwise every key gets
        // the "r_" prefix, so removeKeys("a", "b") deletes "r_a" and "r_b", and all removals share
        // one commit.
        if (keys == null || keys.length == 0) return;
        SharedPreferences pref = QxfApplication.instance.getApplicationContext()
                .getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        for (String key : keys) {
            editor.remove("r_" + key);
            Log.debug("delete " + key);
        }
        editor.commit();
    }

    public static List<Reminders> getReminders() {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext()
                .getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        // The stored name "r__alarm_" is the prefix "r_" plus "_alarm_", so removeKeys("_alarm_")
        // deletes it; the "[]" default makes an absent list parse as an empty JSON array.
        String items = pref.getString("r__alarm_", "[]");
        return GsonUtil.fromJsonType(items, new TypeToken<List<Reminders>>() {
        }.getType());
    }

    public static void saveReminders(List<Reminders> lists) {
        // A null or empty list leaves the previously saved reminders in place, so this method
        // cannot clear them; removeKeys("_alarm_") does.
        if (lists == null || lists.size() == 0) {
            return;
        }
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().
                getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("r__alarm_", GsonUtil.toJson(lists));
        editor.commit();
    }

    // 缓存投资计划
    public static void saveInvestmentPlan(InvestmentPlanBean bean) {
        // Uses the application object itself rather than its application context, but opens the
        // same "qxf" file as the other helpers.
        SharedPreferences preferences = QxfApplication.instance.getSharedPreferences(SPREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String toJson = GsonUtil.toJson(bean);
        editor.putString("r_investment_plan", toJson);
        editor.commit();

    }

    // 获取缓存投资计划
    public static InvestmentPlanBean getInvestmentPlan() {
        SharedPreferences preferences = QxfApplication.instance.getSharedPreferences(SPREFS_NAME,
                Context.MODE_PRIVATE);
        String string = preferences.getString("r_investment_plan", "");
        // An absent plan passes the empty default to GsonUtil.fromJson unchanged.
        return GsonUtil.fromJson(string, InvestmentPlanBean.class);
    }
}
