/*
 * Keeps red-point notices for the asset screen in shared preferences and broadcasts which ones to
 * show. The server is asked at most once every 30 minutes unless forced, and newer results are
 * stored. Then an EventBus event maps each notify type to its text, or "" when hidden. Read state
 * is a stored last-read notify_id per type, so a notice shows until markRedPointRead records an id
 * at least as high. Every key goes through Util.md5WithUserId.
 */
package com.dranevex.zhiwang.util;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.RedPointInfo;
import com.dranevex.zhiwang.event.RefreshAssetRedPointEvent;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AssetRedPointUtil {
    /**
     * Package-private so the response listener can repost the event after saving new points.
     */
    static void reloadRedPoints() {
        postRedPointEvent();
    }

    public static void refreshRedPoints(boolean ignoreFlashbackTime) {
        if (QxfApplication.isLogin()) {
            long lastTime = SharedPrefsUtil.getLong(Util.md5WithUserId("last_refresh_asset_point_time"));
            // Unless forced, the server is asked at most once every 30 minutes.
            if (!ignoreFlashbackTime && System.currentTimeMillis() - lastTime < 1800000L) {
                postRedPointEvent();
                return;
            }
            // The time is saved before the request, so a failed request, which onError ignores,
            // still holds back the next unforced refresh for 30 minutes.
            SharedPrefsUtil.putLong(Util.md5WithUserId("last_refresh_asset_point_time"), System.currentTimeMillis());
            AssetHttper.requestAssetOverview(new QxfResponseListener<JSONObject>() {
                @Override
                public void onError(VolleyError error) {
                }

                @Override
                public void onSuccess(JSONObject response) {
                    if (response.optInt("return_code", -1) == 0) {
                        RedPointInfo[] redPoints = GsonUtil.getGson().fromJson(response.optString("points"), RedPointInfo[].class);
                        // Nothing is posted when the points are not newer, so a forced refresh
                        // with unchanged data sends no event.
                        if (AssetRedPointUtil.hasNewerPoints(redPoints)) {
                            SharedPrefsUtil.putObject(Util.md5WithUserId("asset_red_point_info"), redPoints);
                            AssetRedPointUtil.reloadRedPoints();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true when nothing is stored, when a fetched type is unknown, or when any fetched id
     * is at least the stored one. Equal ids count, so stored {A:5} and fetched {A:5} gives true. A
     * null or empty fetch returns false, which keeps the stored points.
     */
    private static boolean hasNewerPoints(RedPointInfo[] redPoints) {
        if (redPoints == null || redPoints.length == 0) {
            return false;
        }
        RedPointInfo[] oldPoints = SharedPrefsUtil.getObject(Util.md5WithUserId("asset_red_point_info"), RedPointInfo[].class);
        if (oldPoints == null || oldPoints.length == 0) {
            return true;
        }
        Map<String, RedPointInfo> oldMap = new HashMap<>();
        for (RedPointInfo point : oldPoints) {
            // If a type appears twice in the stored list, the later entry wins.
            oldMap.put(point.notify_type, point);
        }
        for (RedPointInfo point : redPoints) {
            RedPointInfo oldPoint = oldMap.get(point.notify_type);
            if (oldPoint == null) {
                return true;
            }
            if (point.notify_id >= oldPoint.notify_id) {
                return true;
            }
        }
        return false;
    }

    private static void postRedPointEvent() {
        // With nothing stored, the event carries an empty map.
        RedPointInfo[] redPoints = SharedPrefsUtil.getObject(Util.md5WithUserId("asset_red_point_info"), RedPointInfo[].class);
        Map<String, String> redPointDesc = new HashMap<>();
        if (redPoints != null) {
            for (RedPointInfo point : redPoints) {
                // A point shows its text only while unexpired and newer than the last one read.
                redPointDesc.put(point.notify_type, point.expired_at > System.currentTimeMillis() && point.notify_id > SharedPrefsUtil.getLong(redPointKey(point.notify_type)) ? point.desc : "");
            }
        }
        RefreshAssetRedPointEvent event = new RefreshAssetRedPointEvent();
        event.redPointStates = redPointDesc;
        EventBus.getDefault().post(event);
    }

    public static void markRedPointRead(String type) {
        RedPointInfo[] redPoints = SharedPrefsUtil.getObject(Util.md5WithUserId("asset_red_point_info"), RedPointInfo[].class);
        if (redPoints != null) {
            RedPointInfo info = null;
            for (RedPointInfo point : redPoints) {
                // The type matches here ignoring case, but redPointKey uses it as given. It must
                // therefore be spelled as notify_type for postRedPointEvent to find the read id.
                if (point.notify_type.equalsIgnoreCase(type)) {
                    info = point;
                    break;
                }
            }
            if (info != null) {
                String key = redPointKey(type);
                long redPointReadId = SharedPrefsUtil.getLong(key);
                // only a point newly read changes the dots: its event redraws the categories, which mark
                // their points read again
                if (info.notify_id > redPointReadId) {
                    SharedPrefsUtil.putLong(key, info.notify_id);
                    postRedPointEvent();
                }
            }
        }
    }

    private static String redPointKey(String type) {
        // One key per type, so marking one type read leaves the other types' dots as they are.
        return "AssetRedPointUtil_" + Util.md5WithUserId(type) + "_id";
    }
}
