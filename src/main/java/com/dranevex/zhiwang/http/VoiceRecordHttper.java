package com.dranevex.zhiwang.http;

import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

public class VoiceRecordHttper {

    /**
     * Each call takes a fresh common-params map, so adding keys here never leaks into other
     * requests.
     */
    public static void uploadVoiceWithScript(String voice, String script, QxfResponseListener listener){
        Map<String,String> params = RequestManager.getCommonParams();
        params.put("voice",voice);
        params.put("script",script);
        // 1 = POST
        RequestManager.request(1, URLConfig.voiceCreateUrl, params, listener);
    }

    public static void uploadVoice(String voice,QxfResponseListener listener){
        Map<String,String> params = RequestManager.getCommonParams();
        params.put("voice",voice);
        // 1 = POST, as in uploadVoiceWithScript.
        RequestManager.request(1, URLConfig.voiceCheckUrl, params, listener);
    }

    public static void sendVoice(String voice,QxfResponseListener listener){
        Map<String,String> params = RequestManager.getCommonParams();
        params.put("voice",voice);
        // 1 = POST. Only voice is added to the common params.
        RequestManager.request(1, URLConfig.voiceTestUrl, params, listener);
    }
}
