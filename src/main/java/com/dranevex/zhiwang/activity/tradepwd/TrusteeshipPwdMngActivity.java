/*
 * Both menu rows open the same hosted password page and differ only in its title. The network
 * request runs inside the callback given to verifyTradeAuth with code 9122. It posts type
 * cgb_init_passwd to URLConfig.queryTrusteeshipUrl. A return_code of 0 with a page_url opens a
 * full-screen web page with the title, a warning tip, request code 7002, and the parsed
 * customer-service and close-icon values. A return_code of 0 with an empty URL shows a fixed
 * message dialog, and any other code shows the server's return_message.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;

import java.util.HashMap;

import org.json.JSONObject;

@Layout(R.layout.activity_trusteeship_trade_pwd_mng)
public class TrusteeshipPwdMngActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.rl_modify_trade_password)
    private ViewGroup modifyPasswordLayout;
    @InjectView(R.id.rl_reset_trade_password)
    private ViewGroup resetPasswordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupListeners();
    }


    private void setupListeners() {
        modifyPasswordLayout.setOnClickListener(this);
        resetPasswordLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_modify_trade_password:
                openTrusteeshipPasswordPage(getString(R.string.modify_trusteeship_trade_password));
                break;
            case R.id.rl_reset_trade_password:
                openTrusteeshipPasswordPage(getString(R.string.reset_trusteeship_trade_password));
                break;
            default:
        }
    }

    protected void openTrusteeshipPasswordPage(final String title) {
        // Nothing is requested unless verifyTradeAuth runs this callback; the title is final so
        // the callback can use it.
        verifyTradeAuth(9122, () -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "cgb_init_passwd");
            CommonHttper.requestWithParams(URLConfig.queryTrusteeshipUrl, params, new ResponseListener(TrusteeshipPwdMngActivity.this,
                    DialogUtil.showProgressDialog(TrusteeshipPwdMngActivity.this)) {
                @Override
                protected void onSuccess(JSONObject resp) {
                    // A missing return_code becomes -1 and is handled as an error through the
                    // return_message dialog.
                    int returnCode = resp.optInt("return_code", -1);
                    String url = resp.optString("page_url");
                    // Both KeyValue fields are parsed before the code is checked, even though only
                    // the success path with a URL uses them.
                    KeyValue close = GsonUtil.fromJson(resp.optString("trusteeship_url_close_icon"), KeyValue.class);
                    KeyValue service = GsonUtil.fromJson(resp.optString("customer_service"), KeyValue.class);
                    if (returnCode == 0) {
                        // A success with an empty or missing page_url does not open a page; it
                        // shows the fixed message instead.
                        if (!TextUtils.isEmpty(url)) {
                            ContextUtil.openWebFull(TrusteeshipPwdMngActivity.this, title, url, resp.optString("trusteeship_url_warn_tip"), 7002, service, close);
                        } else {
                            DialogUtil.buildResMessageDialog(TrusteeshipPwdMngActivity.this, R.string.trusteeship_trade_pwd_mng_msg, R.string.bt_confirm, null);
                        }
                    } else {
                        DialogUtil.buildMessageDialogRes(TrusteeshipPwdMngActivity.this, resp.optString("return_message"), R.string.bt_confirm, null);
                    }

                }

                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }
            });
        });
    }

}
