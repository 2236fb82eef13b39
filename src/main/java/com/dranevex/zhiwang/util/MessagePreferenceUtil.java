/*
 * Persists per-user message data in SharedPreferences files named by the logged-in user's id.
 * "r_msg_<id>" holds one JSON Message per notification id. "r_user_<id>" holds the pension ad, the
 * latest notification id and the unread count. The getters return null, "0" or 0 when no one is
 * logged in. saveNotificationId, saveMessage, saveUnreadCount and removeMessages call
 * getCurrentUser without a login check, so they need a logged-in user. getMessages caps the
 * messages at 100, sorting them and deleting the overflow from storage.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Message;
import com.dranevex.zhiwang.bean.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessagePreferenceUtil {
    public static void saveMessages(ArrayList<Message> messages) {
        // A null or empty list, or no login, means nothing is written.
        if (messages == null || !QxfApplication.isLogin() || messages.isEmpty()) {
            return;
        }
        User user = QxfApplication.getCurrentUser();

        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_msg_" + user.user_id, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        for (Message msg : messages) {
            String json = GsonUtil.toJson(msg);
            // The key is the notification id as a string, so a message whose id is already stored
            // overwrites the earlier entry.
            editor.putString(msg.notification_id + "", json);
        }
        // commit() writes synchronously, unlike the apply() calls in savePensionAd.
        editor.commit();

        // The first element's id is the one remembered as the notification id.
        saveNotificationId(messages.get(0).notification_id + "");
    }

    public static void savePensionAd(KeyValue ad) {
        if (!QxfApplication.isLogin()) {
            return;
        }
        User user = QxfApplication.getCurrentUser();

        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_user_" + user.user_id, Context.MODE_PRIVATE);
        // A null ad clears the stored entry.
        if (ad == null) {
            sp.edit().remove("pension_ad").apply();
        } else {
            sp.edit().putString("pension_ad", GsonUtil.toJson(ad)).apply();
        }
    }

    public static KeyValue getPensionAd() {
        if (!QxfApplication.isLogin()) {
            return null;
        }
        User user = QxfApplication.getCurrentUser();

        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_user_" + user.user_id, Context.MODE_PRIVATE);
        String json = sp.getString("pension_ad", "");
        return GsonUtil.fromJson(json, KeyValue.class);
    }

    public static ArrayList<Message> getMessages() {
        if (!QxfApplication.isLogin()) {
            return null;
        }
        User user = QxfApplication.getCurrentUser();

        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_msg_" + user.user_id, Context.MODE_PRIVATE);
        // getAll returns every key in the message file, and each value is parsed as Message JSON.
        Map<String, String> messages = (Map<String, String>) sp.getAll();
        if (messages.isEmpty()) {
            return null;
        }

        ArrayList<Message> list = new ArrayList<>();
        Iterator<String> iterator = messages.keySet().iterator();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            list.add(GsonUtil.fromJson(messages.get(key), Message.class));
        }
        // A new Message instance serves as the Comparator, so the order follows its compare
        // method.
        Collections.sort(list, new Message());
        // Keeps the first 100 after sorting. For example, with 130 stored, the entries at indexes
        // 100..129 are deleted from storage and then from the list.
        if (list.size() > 100) {
            int len = list.size();
            // Storage removal runs before trimming because subList is a view over list and would
            // change once elements are removed.
            removeMessages(list.subList(100, len));
            // Removing from the end backwards keeps the indexes still to be visited valid.
            for (int i = len - 1; i >= 100; i--) {
                list.remove(i);
            }
        }
        return list;
    }

    public static void saveNotificationId(String notification_id) {
        if (TextUtils.isEmpty(notification_id)) {
            return;
        }
        User user = QxfApplication.getCurrentUser();

        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_user_" + user.user_id, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("notification_id", notification_id);
        editor.commit();
    }

    public static String getNotificationId() {
        if (!QxfApplication.isLogin()) {
            return "0";
        }
        User user = QxfApplication.getCurrentUser();

        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_user_" + user.user_id, Context.MODE_PRIVATE);
        // "0" is also returned when nothing has been saved.
        return sp.getString("notification_id", "0");
    }

    public static void saveMessage(String id, String content) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        User user = QxfApplication.getCurrentUser();
        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_msg_" + user.user_id, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // content is stored as given, so it must be Message JSON for getMessages to read it back.
        editor.putString(id, content);
        editor.commit();
    }

    public static void saveUnreadCount(int count) {
        // Negative counts are ignored, while zero is stored.
        if (count < 0) return;
        User user = QxfApplication.getCurrentUser();

        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_user_" + user.user_id, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("unread_count", count);
        editor.commit();
    }

    public static int getUnreadCount() {
        if (!QxfApplication.isLogin()) {
            return 0;
        }
        User user = QxfApplication.getCurrentUser();
        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_user_" + user.user_id, Context.MODE_PRIVATE);
        return sp.getInt("unread_count", 0);
    }

    public static void removeMessages(List<Message> list) {
        User user = QxfApplication.getCurrentUser();
        SharedPreferences sp = QxfApplication.instance.getSharedPreferences(
                "r_msg_" + user.user_id, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        for (Message msg : list) {
            // Removing an id that is not in the file changes nothing.
            editor = editor.remove(msg.notification_id + "");
        }
        editor.commit();
    }
}
