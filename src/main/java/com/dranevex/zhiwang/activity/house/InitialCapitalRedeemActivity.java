/*
 * Releases the first investment of a housing asset in one step. The option from the intent
 * supplies the screen title, a tip, and an "amount" entry whose key and value are shown; the OK
 * button is wired only when all of these exist. Tapping it opens a reusable trade-password dialog
 * whose message repeats the amount. Confirming posts to the same house redeem endpoint as
 * HouseRedeemActivity with a fixed portion of 100. On success it stores a refresh flag, posts a
 * redeem event, opens the success screen with the parsed p2p_result and closes this screen.
 */
package com.dranevex.zhiwang.activity.house;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.InitialCapitalRedeemSuccessActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.RedeemOption;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.event.OnHouseRedeemEvent;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@Layout(R.layout.activity_initial_capital_redeem)
public class InitialCapitalRedeemActivity extends BaseActivity implements View.OnClickListener {

    private RedeemOption redeemOption;

    @InjectView(R.id.value)
    TextView valueView;

    /**
     * Created lazily on the first prompt and reused afterwards; its password is cleared before
     * each showing.
     */
    InputTradePasswordDialog passwordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntentExtras();
        initRedeemViews();
    }

    public static Intent createIntent(Context context, long assetId, RedeemOption redeemOption) {
        Intent intent = new Intent(context, InitialCapitalRedeemActivity.class);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("redeem_option", redeemOption);
        return intent;
    }

    private void parseIntentExtras() {
        redeemOption = (RedeemOption) getIntent().getSerializableExtra("redeem_option");
    }

    private void initRedeemViews() {
        // A missing option, type or tips array stops setup before the button listener is attached,
        // so the OK button then does nothing.
        if (redeemOption == null || redeemOption.redeem_type == null || redeemOption.redeem_tips == null || redeemOption.redeem_tips.length == 0) {
            return;
        }
        setTitle(redeemOption.redeem_type.key);
        ((TextView) findViewById(R.id.tip)).setText(redeemOption.redeem_type.value);
        KeyValue redeemPortionKv = KeyValueUtil.findById(redeemOption.redeem_tips, "amount");
        // Without an amount entry, the key and value views keep their layout text and the button
        // stays unwired.
        if (redeemPortionKv == null) {
            return;
        }
        ((TextView) findViewById(R.id.key)).setText(redeemPortionKv.key);
        valueView.setText(redeemPortionKv.value);
        findViewById(R.id.btn_ok).setOnClickListener(InitialCapitalRedeemActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                TrackingUtil.trackClick(this, "立即释放");
                showRedeemPasswordInput();
                break;
        }
    }

    private void showRedeemPasswordInput() {
        if (passwordDialog == null) {
            passwordDialog = new InputTradePasswordDialog(this);
        }
        passwordDialog.clearPassword();
        passwordDialog.setTitle(getString(R.string.input_trade_password_with_safe_alert));
        StringBuilder builder = new StringBuilder();
        // The message is the release label, a newline and the amount value in brackets; the
        // closing bracket is appended together with the value. The whole string is coloured red
        // through applyColorTags.
        builder.append("释放首笔投资\n[");
        if (redeemOption != null && redeemOption.redeem_tips != null && redeemOption.redeem_tips.length != 0) {
            KeyValue redeemPortionKv = KeyValueUtil.findById(redeemOption.redeem_tips, "amount");
            if (redeemPortionKv != null) {
                builder.append(redeemPortionKv.value);
                builder.append("]");
            }
        }
        passwordDialog.setMessage(StringFormatUtil.applyColorTags(builder.toString(), Util.getColorSafe(this, R.color.g_red)));
        // Confirming dismisses the dialog first and then submits its encrypted password.
        passwordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
            passwordDialog.dismiss();
            submitRedeem(passwordDialog.getEncryptedPassword());
        });
        showManagedDialog(passwordDialog);
    }

    private void submitRedeem(String password) {
        Map<String, String> params = RequestManager.getCommonParams();
        // The portion is always 100, unlike the user-entered percentage sent by
        // HouseRedeemActivity.
        params.put("portion", StringUtil.intToString(100));
        params.put("trade_password", password);
        if (redeemOption.redeem_type != null) {
            params.put("redeem_type", redeemOption.redeem_type.id);
        }
        // The asset id is read from the intent at submit time and defaults to 0.
        params.put("asset_id", StringUtil.longToString(getIntent().getLongExtra("asset_id", 0)));
        RequestManager.request(Request.Method.POST, URLConfig.houseRedeemUrl, params, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject json) {
                int returnCode = json.optInt("return_code");
                String returnMessage = json.optString("return_message");
                if (returnCode == 0) {
                    // Both a stored refresh_asset flag and a redeem event signal that the asset
                    // changed.
                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                    EventBus.getDefault().post(new OnHouseRedeemEvent());
                    // p2p_result is parsed from its JSON string into a single KeyValue for the
                    // success screen.
                    Intent intent = InitialCapitalRedeemSuccessActivity.newIntent(InitialCapitalRedeemActivity.this,
                            GsonUtil.fromJson(json.optString("p2p_result"), KeyValue.class));
                    startActivity(intent);
                    finish();
                } else if(!TextUtils.isEmpty(returnMessage)) {
                    showToast(returnMessage, Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
