/*
 * Stores a map of entities as JSON strings in one private SharedPreferences file and reads them
 * all back as a list, with a second file holding a single long counter. Both file names come from
 * the constructor argument: a name n gives "r_n_data" for entities and "r_n_id" for the counter.
 * saveAll only adds or overwrites keys, so entries left out of a later map stay stored and still
 * come back from loadAll.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dranevex.zhiwang.QxfApplication;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

public class SaveNewGetAllImpl implements ISaveNewGetAll {

    private final String dataSuffix = "_data";
    private final String idSuffix = "_id";
    private final String lastIdKey = "lastId";

    private String prefsName;

    public SaveNewGetAllImpl(String preferenceName) {
        if (TextUtils.isEmpty(preferenceName)) {
            throw new IllegalArgumentException("shared preference's name can not be empty");
        }
        prefsName = preferenceName;
    }

    protected String prefsDataName() {
        return "r_" + prefsName + dataSuffix;
    }

    private String prefsIdName() {
        return "r_" + prefsName + idSuffix;
    }

    @Override
    public <T> ArrayList<T> loadAll(Class<T> clazz) {
        ArrayList<T> results = new ArrayList<T>();
        SharedPreferences preferences = QxfApplication.instance.getSharedPreferences(prefsDataName(), Context.MODE_PRIVATE);
        Map<String, ?> all = preferences.getAll();
        if (all.isEmpty()) return results;
        // Values come back in the map's iteration order, not the order they were saved; non-String
        // values are skipped and each String is parsed into clazz with a fresh Gson.
        for (Object value : all.values()) {
            if (value instanceof String)
                results.add(new Gson().fromJson(value.toString(), clazz));
        }
        return results;
    }

    @Override
    public <T> void saveAll(Map<String, T> idWithEntityMap) {
        SharedPreferences preferences = QxfApplication.instance.getSharedPreferences(prefsDataName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, T> entry : idWithEntityMap.entrySet()) {
            editor.putString(entry.getKey(), new Gson().toJson(entry.getValue()));
        }
        // commit writes to disk on the calling thread before returning.
        editor.commit();
    }

    @Override
    public long getLastId() {
        SharedPreferences preferences = QxfApplication.instance.getSharedPreferences(prefsIdName(), Context.MODE_PRIVATE);
        // Returns -1 until setLastId has stored a value.
        return preferences.getLong(lastIdKey, -1L);
    }

    @Override
    public void setLastId(long lastId) {
        SharedPreferences preferences = QxfApplication.instance.getSharedPreferences(prefsIdName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(lastIdKey, lastId);
        editor.commit();
    }
}
