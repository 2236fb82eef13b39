/*
 * Uploads key/value pairs through MoreHttper.submitTokenTarget one at a time. Deferred or failed
 * pairs are kept in a queue persisted with SharedPrefsUtil under "notify_shared". The requesting
 * flag allows one request in flight, and anything arriving meanwhile goes straight to the queue.
 * Each success removes the pair and calls sendPending, which uploads the first queued pair, so the
 * queue drains one by one. A pair is dropped after maxRetry attempts.
 */
package com.dranevex.zhiwang.util;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.MoreHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NotifySharedUtil {
    private static NotifySharedUtil instance;
    private static NotifyKVSet cache;
    /**
     * Limits attempts per pair. retryCount counts uploads started, not failures.
     */
    private static int maxRetry = 5;

    private NotifySharedUtil() {

    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static NotifySharedUtil getInstance() {
        if (instance == null) {
            instance = new NotifySharedUtil();
        }
        return instance;
    }

    private boolean requesting = false;

    public void save(String key, String value) {
        // A null key or empty value is ignored.
        if (key == null || TextUtils.isEmpty(value)) {
            return;
        }
        final KeyValueWithCount kv = new KeyValueWithCount();
        kv.key = key;
        kv.value = value;
        // A new pair starts at zero, and upload raises it to 1 before sending.
        kv.retryCount = 0;
        upload(kv);
    }

    /**
     * 发送消息，整理剩下的所有历史消息上传
     */
    public void sendPending() {
        // Reloads from storage each time so it sees pairs queued by addToStorage.
        cache = loadCache();
        if (cache == null || cache.keyValues == null || cache.keyValues.length == 0) {
            return;
        }
        final KeyValueWithCount kv = cache.keyValues[0];
        upload(kv);
    }

    private void upload(final KeyValueWithCount kv) {
        if (requesting) {
            // A pair deferred here keeps its retry count, since the increment below is skipped.
            addToStorage(kv);
            return;
        }
        requesting = true;
        // Incremented before sending, so the count includes the attempt in progress.
        kv.retryCount++;
        MoreHttper.submitTokenTarget(new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                requesting = false;
                int status = response.optInt("return_code", -1);
                // Only return_code 0 counts as success. A missing code reads as -1 and requeues
                // the pair.
                if (status == 0) {
                    removeFromStorage(kv);
                    sendPending();
                } else {
                    addToStorage(kv);
                }
            }

            @Override
            public void onError(VolleyError error) {
                requesting = false;
                // Network errors requeue the pair for a later sendPending.
                addToStorage(kv);
            }
        }, kv.value, kv.key);
    }

    private void removeFromStorage(KeyValueWithCount kv) {
        cache = loadCache();
        if (cache == null || cache.keyValues == null || cache.keyValues.length == 0) {
            return;
        }
        List<KeyValueWithCount> list = new ArrayList<>(Arrays.asList(cache.keyValues));
        Iterator<KeyValueWithCount> iterator = list.iterator();
        boolean needUpdate = false;
        while (iterator.hasNext()) {
            KeyValueWithCount next = iterator.next();
            // Pairs match on equal key and value, and every matching copy is removed.
            if (kv.key.equals(next.key) && kv.value.equals(next.value)) {
                iterator.remove();
                needUpdate = true;
            }
        }
        // Storage is rewritten only when something was removed.
        if (needUpdate) {
            cache.keyValues = new KeyValueWithCount[list.size()];
            list.toArray(cache.keyValues);
            SharedPrefsUtil.putObject("notify_shared", cache);
        }
    }

    private void addToStorage(KeyValueWithCount kv) {
        // For example, after the fifth attempt fails, retryCount is 5, so the pair is removed
        // instead of stored again.
        if (kv.retryCount >= maxRetry) {
            // so much retries
            removeFromStorage(kv);
            return;
        }
        cache = loadCache();
        if(cache == null) {
            cache = new NotifyKVSet();
        }
        if (cache.keyValues == null) {
            cache.keyValues = new KeyValueWithCount[]{
                    kv
            };
        } else {
            boolean isExist = false;
            for(KeyValueWithCount lkv : cache.keyValues) {
                // An identical queued pair takes the new retry count instead of being duplicated.
                if(lkv.key.equals(kv.key) && lkv.value.equals(kv.value)) {
                    lkv.retryCount = kv.retryCount;
                    isExist = true;
                }
            }
            if(!isExist) {
                // Grows the array by one slot to append the new pair.
                cache.keyValues = Arrays.copyOf(cache.keyValues, cache.keyValues.length + 1);
                cache.keyValues[cache.keyValues.length - 1] = kv;
            }
        }
        SharedPrefsUtil.putObject("notify_shared", cache);
    }

    private NotifyKVSet loadCache() {
        return SharedPrefsUtil.getObject("notify_shared", NotifyKVSet.class);
    }

    private class NotifyKVSet implements Serializable {
        public KeyValueWithCount[] keyValues;
    }


    class KeyValueWithCount extends KeyValue {
        int retryCount = 0;
    }
}
