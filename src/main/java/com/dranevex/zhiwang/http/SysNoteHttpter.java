/*
 * Sends a GET to the system-note URL with only the common parameters, and passes the response to
 * the given listener.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class SysNoteHttpter {
    public static void requestSysNotes(QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.SYS_NOTE_URL, params, listener);
    }
}
