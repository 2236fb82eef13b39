package com.dranevex.zhiwang.util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Saves entities by id and loads them all back, with a stored last id beside them.
 */
public interface ISaveNewGetAll {
    <T> ArrayList<T> loadAll(Class<T> clazz);

    <T> void saveAll(Map<String, T> idWithEntityMap);

    long getLastId();

    void setLastId(long lastId);
}
