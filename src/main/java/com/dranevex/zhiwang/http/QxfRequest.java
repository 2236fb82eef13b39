/*
 * A Volley request that signs its parameters, parses JSON replies, and records timing, API errors
 * and A/B test fields before handing results on. A caller constructs it with a QxfResponseListener
 * and then must call signAndBuildUrl before queueing. That call sets the final URL (or the headers
 * for non-GET requests) and the signature that getCacheKey returns, which is null until then. On
 * the reply path, parseNetworkResponse decodes the body and may extend the cache lifetime, reading
 * fromCache, which addMarker sets on a cache hit. deliverResponse then runs handleSuccess, which
 * updates state and tracking before the listener sees the JSON.
 */
package com.dranevex.zhiwang.http;

import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.SafetyUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.tendcloud.tenddata.TCAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

class QxfRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> successListener;
    /**
     * Holds the same listener that the wrapping Volley callbacks call.
     */
    public QxfResponseListener<JSONObject> responseListener;
    private Map<String, String> headers;
    private String url;
    /**
     * The cache key for this request; it stays null until signAndBuildUrl runs.
     */
    private String signature;
    private boolean fromCache = false; // 是否从缓存读返回数据
    /**
     * Taken at construction, so the reported duration runs from creation to delivery, including
     * any time spent waiting in the queue.
     */
    private long startTimeMillis;

    private QxfRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.successListener = listener;
        this.startTimeMillis = System.currentTimeMillis();
        this.url = url;
    }

    /**
     * Wraps the listener in Volley callbacks that catch exceptions thrown by onSuccess or onError.
     * A caught exception is printed and, if its message is non-null, reported through
     * reportException. The report uses the url parameter captured here, which is the unsigned one.
     * A null listener makes both callbacks do nothing.
     */
    QxfRequest(int method, final String url, QxfResponseListener<JSONObject> listener) {
        this(method, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    try {
                        listener.onSuccess(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            QxfRequest.reportException(e, url);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    try {
                        listener.onError(error);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            e.printStackTrace();
                            QxfRequest.reportException(e,url);
                        }
                    }
                }
            }
        });
        this.responseListener = listener;
    }

    public static void reportException(Exception exception,String tag){
        TCAgent.onEvent(QxfApplication.instance.getApplicationContext(), tag, exception.getMessage());
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        handleSuccess(response);
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The brace check only logs and never rejects a body. A body that is not JSON fails in
            // the JSONObject constructor below and comes back as a ParseError.
            if(!TextUtils.isEmpty(jsonString)){
                if(jsonString.startsWith("{") && jsonString.endsWith("}")){
                    Log.debug("返回的明文数据: " + jsonString );
                }else{
                    Log.debug("返回的数据格式错误：QxfRequest.parseNetworkResponse");
                }
            }
            Log.debug("isCache " + fromCache);

            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            long now = System.currentTimeMillis();

            //接口url设置了cacheDuration时，非缓存返回的GET请求数据按该时长缓存
            if (getMethod() == Method.GET && !fromCache) {
                // The duration is added to currentTimeMillis, so it is in milliseconds; for
                // example, 60000 keeps the entry fresh for one minute. Replies already served from
                // cache are excluded, so their lifetime is not pushed forward on every hit. A null
                // cacheEntry is left alone.
                long cacheDuration = URLConfig.getCacheDuration(this.url);
                if (cacheDuration > 0 && cacheEntry != null) {
                    cacheEntry.softTtl = now + cacheDuration;
                    //softTtl与ttl相同，缓存未过期时直接使用缓存数据
                    cacheEntry.ttl = cacheEntry.softTtl;
                }

            }

            return Response.success(new JSONObject(jsonString), cacheEntry);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    private void trackApiError(JSONObject jsonObject) {
        if (jsonObject == null || TextUtils.isEmpty(url)) {
            return;
        }

        try {
            // A missing return_code defaults to -1 and so counts as an error. A missing
            // return_message makes getString throw, which is caught and only printed.
            int returnCode = jsonObject.optInt("return_code", -1);
            if (returnCode == 0) {
                return;
            }
            Map<String, String> param = new HashMap<>();
            // Keeps the part before the first '?', so a/b?x=1 gives a/b. For a signed GET, this
            // strips the query string that signAndBuildUrl appended.
            if (url.contains("?")) {
                String sub = (String) url.subSequence(0,url.indexOf("?"));
                param.put("api", sub);
            } else {
                param.put("api", url);
            }


            TrackingUtil.onEvent(BaseActivity.currentActivity, "Error", jsonObject.getString("return_message"), param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        // Volley adds this marker when it answers from its cache, and parseNetworkResponse later
        // reads the flag set here.
        if("cache-hit".equalsIgnoreCase(tag)){
            fromCache = true;
            Log.debug("tag: " +tag + " " + getUrl());
        }
    }

    /**
     * Updates the A/B info, then tracks duration and return_code, and only then calls the wrapped
     * listener. So a listener reading the A/B info in QxfApplication already sees the values from
     * this reply.
     */
    protected void handleSuccess(JSONObject jsonObject) {
        updateAbTestInfo(jsonObject);

        TrackingUtil.trackApiDuration(null, url, startTimeMillis);
        trackApiError(jsonObject);

        if (successListener != null) {
            successListener.onResponse(jsonObject);
        }
    }

    /**
     * An empty or absent testid leaves the stored values unchanged, and "-1" clears them to empty
     * strings. Any other id is stored together with testgroup, which optString returns as an empty
     * string when missing. A null jsonObject throws inside the try and is only printed.
     */
    public static void updateAbTestInfo(JSONObject jsonObject) {
        try {
            String testId = jsonObject.optString("testid");
            if (TextUtils.isEmpty(testId)) {
                return;
            } else {
                if (testId.equals("-1")) {
                    QxfApplication.updateABTestInfo("", "");
                    return;
                }
            }
            String testGroup = jsonObject.optString("testgroup");
            QxfApplication.updateABTestInfo(testId, testGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The error's duration is tracked before Volley passes the error on to the error listener.
        TrackingUtil.trackApiDuration(error, url, startTimeMillis);
        super.deliverError(error);
    }


    @Override
    public Map<String, String> getHeaders() {
        return headers == null ? Collections.<String, String>emptyMap() : headers;
    }

    /**
     * 拼装url，计算签名sn
     */
    public void signAndBuildUrl(Map<String, String> commonParams) {
        //先对参数列表按key进行升序排序
        Map<String, String> params;
        // The TreeMap sorts keys in ascending order, which fixes the order for both the hashed
        // JSON and the query string. A null key in commonParams would make the TreeMap copy throw.
        if (commonParams == null) {
            params = new TreeMap<String, String>();
        } else {
            params = new TreeMap<String, String>(commonParams);
        }

        //处理null值问题，null值替换为空串
        Set<String> nullParams = new HashSet<String>();
        for (String key : params.keySet()) {
            Log.debug("请求参数：" + key);
            String value = params.get(key);
            if (value == null) {
                nullParams.add(key);
            }
        }
        // The replacement happens in a separate pass, so the loop over keySet performs no writes.
        for(String key : nullParams){
            params.put(key, "");
        }

        // The hash covers url as it was before this call plus the sorted params as JSON, with
        // nulls already turned into empty strings.
        String string = url + GsonUtil.toJson(params);
        signature = Md5Util.md5(string);

        // Added after the signature is taken, so the timestamp appears in the query string and the
        // sn hash but not in the cache key. This lets identical requests share one cache entry.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));

        int indexOfQA = url.indexOf("?");
        StringBuilder urlBuilder = null;
        // When url already contains '?', parameters are joined with '&' unless url ends in '?':
        // a/b?x=1 becomes a/b?x=1&, and a/b becomes a/b?. A '?' at index 0 counts as absent.
        if (indexOfQA > 0) {
            urlBuilder = new StringBuilder(url.endsWith("?") ? url : url + "&");
        } else {
            urlBuilder = new StringBuilder(url);
            urlBuilder.append("?");
        }

        StringBuilder valuesBuilder = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            String value = param.getValue();
            if (value == null) {
                value = "";
            }
            valuesBuilder.append(encodeParam(key)).append("=").append(encodeParam(value)).append("&");
        }
        // Drops the trailing '&'. params always holds at least timestamp at this point, so the
        // builder is never empty.
        String paramString = valuesBuilder.substring(0, valuesBuilder.length() - 1);
        // sn is the salted MD5 of the encoded, sorted string. It is appended last, so it sits
        // outside the sorted order.
        String signedParamString = paramString + "&" + encodeParam("sn") + "=" + Md5Util.md5(paramString, SafetyUtil.getSalt());

        // GET requests carry everything in the rewritten url. Other methods leave url unsigned and
        // put the sorted params plus sn into headers, which getHeaders then returns.
        if (getMethod() == Method.GET) {
            url = urlBuilder.append(signedParamString).toString();
        } else {
            headers = params;
            headers.put(encodeParam("sn"), Md5Util.md5(paramString, SafetyUtil.getSalt()));
            //把cacheKey手工修改成包含signature的
            RequestManager.getRequestQueue().getCache().remove(signature);
        }

    }


    /**
     * UTF-8 is a charset every Java platform must support, so the empty-string fallback is not
     * reached in practice.
     */
    public static String encodeParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * 缓存用的Key，手动修改为签名信息
     */
    @Override
    public String getCacheKey() {
        return signature;
    }
}
