package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class SysNoteHttper {
    /**
     * Fetches system notes with one GET to URLConfig.sysNoteUrl. It carries only the common params
     * and uses RequestManager's default timeout and current-activity tag.
     */
    public static void loadSysNotes(QxfResponseListener<JSONObject> listener){
        Map<String,String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET,URLConfig.sysNoteUrl,params,listener);
    }
}
