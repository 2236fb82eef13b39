/*
 * Posts voice data to three endpoints through RequestManager.request, each call starting from a
 * fresh common-params map. uploadVoiceWithScript also sends a script to voiceCreateUrl, while
 * uploadVoice and sendVoice send just the voice to voiceCheckUrl and voiceTestUrl.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

public class VoiceRecordHttper {

    public static void uploadVoiceWithScript(String voice, String script, QxfResponseListener listener){
        Map<String,String> params = RequestManager.getCommonParams();
        // Adding to the map is allowed because getCommonParams returns a new TreeMap on each call.
        params.put("voice",voice);
        params.put("script",script);
        RequestManager.request(Request.Method.POST, URLConfig.voiceCreateUrl, params, listener);
    }

    public static void uploadVoice(String voice,QxfResponseListener listener){
        Map<String,String> params = RequestManager.getCommonParams();
        params.put("voice",voice);
        RequestManager.request(Request.Method.POST, URLConfig.voiceCheckUrl, params, listener);
    }

    public static void sendVoice(String voice,QxfResponseListener listener){
        Map<String,String> params = RequestManager.getCommonParams();
        params.put("voice",voice);
        // Only voice is added to the common params.
        RequestManager.request(Request.Method.POST, URLConfig.voiceTestUrl, params, listener);
    }
}
