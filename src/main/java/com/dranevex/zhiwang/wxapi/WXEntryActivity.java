/*
 * Receives WeChat's replies for this app and turns them into app events. onCreate hands the
 * launching intent to the SDK, which calls back onResp. Share replies are posted on EventBus with
 * a result code and tracked along with the share details saved under wx_share_content. A granted
 * login reply instead trades its code for an access token over HTTP, and the raw token JSON is
 * posted as an OnWxAuthResultEvent.
 */
package com.dranevex.zhiwang.wxapi;

import android.os.Bundle;
import android.text.TextUtils;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.bean.ShareContent;
import com.dranevex.zhiwang.event.OnShareToWxResultEvent;
import com.dranevex.zhiwang.event.OnWxAuthResultEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.WXUtil;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXEntryActivity extends BaseShareActivity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXUtil.createWXAPI(this);
        // handleIntent dispatches the reply to onReq or onResp on this instance.
        wxApi.handleIntent(getIntent(), this);
    }

    /**
     * Requests started from inside WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Stays empty for login replies; only share replies set it.
        String shareresult = "";
        switch (resp.errCode) {
            // Share replies map to result code 1 for success, 2 for cancel and 0 for any other
            // error; a granted login starts the token exchange instead.
            case BaseResp.ErrCode.ERR_OK:
                if (!isAuthResp(resp)) {
                    shareresult = getString(R.string.share_success);
                    postShareResult(1, resp.errStr);
                } else {
                    requestAccessToken(((SendAuth.Resp) resp).code);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Nothing is posted here for a cancelled or failed login; the screen just closes
                // below.
                if (!isAuthResp(resp)) {
                    shareresult = getString(R.string.cancel_share);
                    postShareResult(2, resp.errStr);
                }
                break;
            default:
                if (!isAuthResp(resp)) {
                    shareresult = getString(R.string.fail_share);
                    postShareResult(0, resp.errStr);
                }
                break;
        }
        if (!isAuthResp(resp)) {
            Map<String, String> trackingMap = new HashMap<>();
            // The map is filled only when the stored channel is the Moments or chat channel;
            // otherwise an event with an empty map is still tracked.
            ShareContent shareContent = SharedPrefsUtil.getObject("wx_share_content", ShareContent.class);
            if (shareContent != null && shareContent.channel != null && (shareContent.channel.equalsIgnoreCase(ShareContent.ChannelPYQ) || shareContent.channel.equalsIgnoreCase(ShareContent.ChannelWX))) {
                if (shareContent.link != null) {
                    trackingMap.put("shareurl", shareContent.link);
                }
                if (shareContent.desc != null) {
                    trackingMap.put("sharecontent", shareContent.desc);
                }
                if (shareContent.channel != null) {
                    trackingMap.put("sharetarget", shareContent.channel);
                }
                trackingMap.put("shareresult", shareresult);
            }
            TrackingUtil.trackEvent(this, "shareresult", trackingMap);
        }
        // A granted auth first exchanges its code: the screen closes when that answer came (a finishing screen gets none).
        if (!isAuthResp(resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
        }
    }

    private boolean isAuthResp(BaseResp resp) {
        // Both checks are needed: a SendAuth.Resp whose state differs from the one
        // WXUtil.sendWxAuth sets is handled as a share reply.
        return resp instanceof SendAuth.Resp && TextUtils.equals(((SendAuth.Resp) resp).state, "wechat_sdk_auth");
    }

    // 用来分发分享结果消息的方法
    private void postShareResult(int resultCode, String resultMsg) {
        OnShareToWxResultEvent result = new OnShareToWxResultEvent();
        result.resultCode = resultCode;
        result.resultMsg = resultMsg;
        // Subscribers on the default EventBus receive the code chosen in onResp together with
        // WeChat's error text.
        EventBus.getDefault().post(result);
    }

    @Override
    protected void onWxAccessToken(String message) {
        OnWxAuthResultEvent authResultEvent = new OnWxAuthResultEvent();
        // The token response is passed on as its raw JSON string, unparsed.
        authResultEvent.result = message;
        EventBus.getDefault().post(authResultEvent);
    }

    private void requestAccessToken(String code) {
        Map<String, String> tokenParams = new HashMap<>();
        tokenParams.put("appid", getString(R.string.wx_app_id));
        tokenParams.put("secret", getString(R.string.wx_app_secret));
        tokenParams.put("code", code);
        tokenParams.put("grant_type", "authorization_code");
        // The base address can be overridden with the zhiwang.wx.url system property and defaults
        // to WeChat's public API host; app id and secret both come from string resources.
        RequestManager.request(Request.Method.GET, System.getProperty("zhiwang.wx.url", "https://api.weixin.qq.com") + "/sns/oauth2/access_token", tokenParams, new BaseQxfResponseListener(this, null) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // The auth event is posted before the screen closes, and only on a successful
                // response.
                onWxAccessToken(response.toString());
                finish();
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                // An HTTP failure closes the screen without posting any auth event.
                finish();
            }
        });
    }
}
