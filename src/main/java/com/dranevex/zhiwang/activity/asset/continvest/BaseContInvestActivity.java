/*
 * Drives a continuous-invest request through server checks and then submission. The shared
 * actionParams, set by saveContInvestParams, is read by every later step. startContInvest sends a
 * trusteeship status check with request code 9104 and continues in checkContInvest. Depending on
 * the server's answer, checkContInvest submits directly, opens a trusteeship web page with request
 * code 9101, or asks for the trade password. submitContInvest then sends the create, update or
 * cancel request by mode. Success opens ReinvestSuccessActivity or calls onCancelSucceeded, and
 * onActivityResult resumes the flow when either external step returns.
 */
package com.dranevex.zhiwang.activity.asset.continvest;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.activity.result.ReinvestSuccessActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.Reinvest;
import com.dranevex.zhiwang.bean.ReinvestType;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.MsgAlertHandle;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs the create, update and cancel flows for a continuous-invest plan. Subclasses call
 * saveContInvestParams, then startContInvest, and handle a successful cancel in
 * onCancelSucceeded.
 */
public abstract class BaseContInvestActivity extends BuyBaseActivity {

    /**
     * Null until saveContInvestParams runs. checkContInvest, the submit methods and
     * trackPasswordInput read it without a null check, so params must be saved before the flow
     * starts.
     */
    private ContInvestActionParams actionParams;

    /**
     * Each call builds a fresh params object, replacing all previous values rather than merging
     * with them.
     */
    protected void saveContInvestParams(long assetId, long productId, long amount, ReinvestType reinvestType, long contInvestId, String paybackDay, long couponId, int couponType, int mode) {
        actionParams = new ContInvestActionParams();
        actionParams.assetId = assetId;
        actionParams.productId = productId;
        actionParams.amount = amount;
        actionParams.reinvestType = reinvestType;
        actionParams.contInvestId = contInvestId;
        actionParams.paybackDay = paybackDay;
        actionParams.couponId = couponId;
        actionParams.couponType = couponType;
        actionParams.mode = mode;
    }

    /**
     * Reports false when no params have been saved yet.
     */
    protected boolean isCancelMode() {
        return actionParams != null && actionParams.mode == 2;
    }

    protected void startContInvest() {
        if (actionParams == null)
            throw new IllegalStateException("must call method prepare() first when create/update cont invest plan");

        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", StringUtil.longToString(actionParams.productId));
        params.put("from", "cont_invest");

        // Passing 9104 as the request code is what lets onActivityResult restart this method when
        // that screen returns; checkContInvest is the continuation.
        checkTrusteeshipStatus(params, 9104, this::checkContInvest);
    }

    /**
     * Chooses the server "target" by mode. Cancel sends only cont_invest_id. Create sends asset,
     * amount and product; update sends those plus cont_invest_id. Coupon fields are added only
     * when couponId is positive, so a couponId of 0 sends none.
     */
    protected void checkContInvest() {
        Map<String, String> params = new HashMap<String, String>();
        if (actionParams.mode == 2) {
            params.put("target", "cancel");
            params.put("cont_invest_id", String.valueOf(actionParams.contInvestId));
        } else {
            if (actionParams.mode == 0) {
                params.put("target", "create");
            } else {
                params.put("target", "update");
                params.put("cont_invest_id", String.valueOf(actionParams.contInvestId));
            }

            params.put("asset_id", String.valueOf(actionParams.assetId));
            params.put("amount", String.valueOf(actionParams.amount));
            params.put("product_id", String.valueOf(actionParams.productId));

            if (actionParams.couponId > 0) {
                params.put("coupon_id", String.valueOf(actionParams.couponId));
                params.put("coupon_type", String.valueOf(actionParams.couponType));
            }
        }

        ProductHttper.requestWithParams(URLConfig.contInvestCheckUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                // A response without return_code reads as -1 and falls through to the generic
                // error branch.
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    boolean needTrustBuy = response.optBoolean("need_trusteeship", false);
                    // In cancel mode, need_trusteeship true submits the cancel at once without a
                    // password, and false goes through the trade password prompt.
                    if (actionParams.mode == 2) {
                        if (needTrustBuy) {
                            submitCancel(null);
                        } else {
                            askTradePassword();
                        }
                        return;
                    }

                    // need_password defaults to true, so a response lacking the field still goes
                    // on to the trusteeship or password step.
                    boolean mNeedPassword = response.optBoolean("need_password", true);
                    if (!mNeedPassword) {// 无需交易密码时直接提交
                        submitContInvest(null);
                        return;
                    }

                    String trusteeshipUrl = response.optString("trusteeship_url");
                    String trusteeshipUrlCloseIcon = response.optString("trusteeship_url_close_icon");
                    // The close icon and customer service entries are parsed from JSON strings and
                    // handed to the web page opened below.
                    KeyValue closeIcon = GsonUtil.fromJson(trusteeshipUrlCloseIcon, KeyValue.class);
                    String kfCustomServer = response.optString("customer_service");
                    KeyValue service = GsonUtil.fromJson(kfCustomServer, KeyValue.class);

                    // The web page is used only when trusteeship is required and a URL is present;
                    // its result arrives in onActivityResult under 9101.
                    if (needTrustBuy && !TextUtils.isEmpty(trusteeshipUrl)) {
                        // go to trusteeship web page
                        ContextUtil.openWebFull(BaseContInvestActivity.this, getString(R.string.trusteeship_pwd_verify), trusteeshipUrl, response.optString("trusteeship_url_warn_tip"), 9101, service, closeIcon);
                    } else {
                        askTradePassword();
                    }
                } else if (returnCode == 1507) {
                    // show dialog
                    DialogUtil.buildMessageDialogRes(BaseContInvestActivity.this, response.optString("return_message"), R.string.bt_confirm, null);
                } else {
                    // A server "alert" object takes priority and is shown through MsgAlertHandle,
                    // whose "h5" action opens the given URL if non-empty; otherwise a toast shows
                    // return_message, falling back to network_error.
                    if (response.has("alert")) {
                        MsgAlert msgAlert = GsonUtil.fromJson(response.optJSONObject("alert").toString(), MsgAlert.class);
                        MsgAlertHandle msgAlertHandle = new MsgAlertHandle(BaseContInvestActivity.this, msgAlert, response.optString("return_message"));
                        msgAlertHandle.addCallback("h5", data -> {
                            if (TextUtils.isEmpty(data)) {
                                return;
                            }
                            ContextUtil.openUrl(BaseContInvestActivity.this, data);
                        });
                        msgAlertHandle.show();
                    } else {
                        showToast(response.optString("return_message", getString(R.string.network_error)), Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * The entered password is fed to submitContInvest, so the same prompt serves create, update
     * and cancel. A user without a trade password gets the set-password hint, and nothing is
     * submitted.
     */
    protected void askTradePassword() {
        if (QxfApplication.getCurrentUser().has_trade_password) {
            showTradePasswordInput("", this::submitContInvest);
        } else {
            dismissCurrentDialog();
            DialogUtil.showSetPasswordHint(this);
        }
    }

    /**
     * 按当前模式提交开启、更新或取消自动续投的请求
     *
     * @param tradePassword 交易密码
     */
    protected void submitContInvest(String tradePassword) {
        // A mode other than 0, 1 or 2 submits nothing.
        if (actionParams.mode == 0) {
            submitCreate(tradePassword);
        } else if (actionParams.mode == 1) {
            submitUpdate(tradePassword);
        } else if (actionParams.mode == 2) {
            submitCancel(tradePassword);
        }
    }

    /**
     * A null or empty password, as on the no-password and trusteeship paths, leaves trade_password
     * out. payback_day is sent only when set, and coupon fields only for a positive couponId.
     */
    private void submitCreate(final String tradePassword) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("asset_id", String.valueOf(actionParams.assetId));

        if (!TextUtils.isEmpty(tradePassword)) {
            params.put("trade_password", tradePassword);
        }

        params.put("amount", String.valueOf(actionParams.amount));
        params.put("product_id", String.valueOf(actionParams.productId));

        if (actionParams.couponId > 0) {
            params.put("coupon_id", String.valueOf(actionParams.couponId));
            params.put("coupon_type", String.valueOf(actionParams.couponType));
        }

        if (!TextUtils.isEmpty(actionParams.paybackDay)) {
            params.put("payback_day", actionParams.paybackDay);
        }

        ProductHttper.requestWithParams(URLConfig.contInvestCreateUrl, params, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                // Every create response is tracked twice: a "gfpassword" event with the status,
                // and the password-input event from trackPasswordInput.
                Map<String, String> customProperties = new HashMap<String, String>();
                if (returnCode == 0) {
                    customProperties.put("status", "成功");
                    TrackingUtil.onEvent(BaseContInvestActivity.this, "gfpassword", null, customProperties);
                    trackPasswordInput("成功");
                    Reinvest invest = (Reinvest) GsonUtil.fromJson(response.optString("cont_invest"), Reinvest.class);
                    openReinvestSuccess(invest, true);
                } else {
                    customProperties.put("status", "失败");
                    TrackingUtil.onEvent(BaseContInvestActivity.this, "gfpassword", null, customProperties);
                    trackPasswordInput("失败");
                    // After a wrong password (40003), the retry reruns the check in
                    // checkContInvest instead of resubmitting directly.
                    if (returnCode == 40003) {
                        showPasswordErrorDialog(() -> checkContInvest());
                    } else {
                        // Other create failures show return_message in a top snackbar.
                        TopSnackbarUtil.show(BaseContInvestActivity.this, response.optString("return_message"));
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // Network errors are tracked as a failed password input before default error
                // handling continues.
                trackPasswordInput("失败");
                return false;
            }
        });

    }

    /**
     * Sends the same fields as submitCreate plus cont_invest_id. On success it opens the success
     * screen with isCreate false, and other failures show a toast instead of a snackbar.
     */
    private void submitUpdate(final String tradePassword) {
        HashMap<String, String> params = new HashMap<String, String>();

        if (actionParams.couponId > 0) {
            params.put("coupon_id", String.valueOf(actionParams.couponId));
            params.put("coupon_type", String.valueOf(actionParams.couponType));
        }

        params.put("asset_id", String.valueOf(actionParams.assetId));
        params.put("amount", String.valueOf(actionParams.amount));
        if (!TextUtils.isEmpty(tradePassword)) {
            params.put("trade_password", tradePassword);
        }
        params.put("product_id", String.valueOf(actionParams.productId));
        params.put("cont_invest_id", String.valueOf(actionParams.contInvestId));

        if (!TextUtils.isEmpty(actionParams.paybackDay)) {
            params.put("payback_day", actionParams.paybackDay);
        }

        ProductHttper.requestWithParams(URLConfig.contInvestUpdateUrl, params, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                Map<String, String> customProperties = new HashMap<String, String>();
                if (returnCode == 0) {
                    customProperties.put("status", "成功");
                    TrackingUtil.onEvent(BaseContInvestActivity.this, "gfpassword", null, customProperties);
                    trackPasswordInput("成功");
                    Reinvest invest = (Reinvest) GsonUtil.fromJson(response.optString("cont_invest"), Reinvest.class);
                    openReinvestSuccess(invest, false);
                } else {
                    customProperties.put("status", "失败");
                    TrackingUtil.onEvent(BaseContInvestActivity.this, "gfpassword", null, customProperties);
                    trackPasswordInput("失败");
                    if (returnCode == 40003) {
                        showPasswordErrorDialog(() -> checkContInvest());
                    } else {
                        showToast(response.optString("return_message", ""), Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                trackPasswordInput("失败");
                return false;
            }
        });
    }

    /**
     * Sends only cont_invest_id and the optional password. Success goes to onCancelSucceeded with
     * no tracking events, and failure shows return_message in a toast.
     */
    private void submitCancel(final String tradePassword) {

        HashMap<String, String> params = new HashMap<String, String>();

        if (!TextUtils.isEmpty(tradePassword)) {
            params.put("trade_password", tradePassword);
        }

        params.put("cont_invest_id", String.valueOf(actionParams.contInvestId));

        ProductHttper.requestWithParams(URLConfig.contInvestCancelUrl, params, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    onCancelSucceeded();
                } else {
                    showToast(response.optString("return_message", ""), Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Records the outcome under "contbuy" and the reinvest type's type_name under "conttype".
     */
    private void trackPasswordInput(String status) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("contbuy", status);
        if (actionParams.reinvestType != null) {
            props.put("conttype", actionParams.reinvestType.type_name);
        } else {// 未指定类型时默认本息续投
            props.put("conttype", "本息续投");
        }

        TrackingUtil.onEvent(this, "Click", "输入交易密码", props);
    }

    /**
     * Finishing here removes the form from the back stack once the success screen opens.
     */
    private void openReinvestSuccess(Reinvest invest, boolean isCreate) {
        startActivity(ReinvestSuccessActivity.createIntent(this, invest, isCreate));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled return is ignored. Otherwise a return from 9104 reruns the check, and a
        // return from 9101 submits with a null password.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == 9104) {
            startContInvest();
        } else if (requestCode == 9101) {
            submitContInvest(null);
        }
    }

    /**
     * Called only after the cancel request returns code 0; subclasses decide what the screen does
     * next.
     */
    protected abstract void onCancelSucceeded();

    /**
     * Holds the inputs captured by saveContInvestParams for a single create, update or cancel
     * action.
     */
    public static class ContInvestActionParams {
        public long assetId;
        public long productId;
        public long contInvestId;
        public long amount;
        /**
         * Only a value above 0 adds coupon_id and coupon_type to the check, create and update
         * requests.
         */
        public long couponId;
        public int couponType;
        public ReinvestType reinvestType;
        public String paybackDay;
        // 0 开启，1 更新，2 取消
        public int mode;
    }
}
