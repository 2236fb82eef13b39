/*
 * Lazily builds one shared Gson on first use and routes JSON parsing and serialisation through it.
 * The two parse methods return null for null or empty input rather than passing it to Gson.
 */
package com.dranevex.zhiwang.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class GsonUtil {

    /**
     * Shared by all three conversion methods through getGson; it stays null until the first call.
     */
    private static Gson gson;

    private GsonUtil() {
    }

    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return getGson().fromJson(json, classOfT);
    }

    public static <T> T fromJsonType(String json, Type typeOfT) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return getGson().fromJson(json, typeOfT);
    }

    public static String toJson(Object src) {
        return getGson().toJson(src);
    }

}
