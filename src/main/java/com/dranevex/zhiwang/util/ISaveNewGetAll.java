package com.dranevex.zhiwang.util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface ISaveNewGetAll {
    <T> ArrayList<T> loadAll(Class<T> clazz);

    <T> void saveAll(Map<String, T> idWithEntityMap);

    long getLastId();

    void setLastId(long lastId);
}
