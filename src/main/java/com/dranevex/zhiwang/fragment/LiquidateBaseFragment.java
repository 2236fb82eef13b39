/*
 * Shared liquidation flow for subclasses: format rates, confirm a liquidation with the server,
 * collect a trade password or route through a trusteeship web page, then submit and show the
 * result. confirmLiquidate stores the message, amount, code and type in fields because the
 * trusteeship page (9110) and the readiness step (7018) come back through onActivityResult, which
 * resumes from those fields. submitLiquidate sends the password, null after trusteeship; on
 * success it opens the result screen and finishes the host activity, and on a password error it
 * offers a retry through confirmLiquidate. The protocol helpers bind a ProtocolView in one of
 * several display modes and start the contract page with request codes 7315 and 7316, whose
 * results this class does not handle.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.P2pProtocolActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.result.LiquidateResultActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.LiquidateHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 清盘共用逻辑
 */
public abstract class LiquidateBaseFragment extends BaseFragment {

    /**
     * Arguments of the latest confirmLiquidate call, reused when a screen started from here
     * returns and when retrying after a password error.
     */
    private long pendingAmount;
    private String pendingCode;
    private int pendingType;
    private CharSequence pendingMessage;

    protected String formatRate(long rate, boolean withSign) {
        // Divides by 100, rounding half up to two places; for example rate 1234 gives 12.34, or
        // 12.34% with the sign, and -5 gives -0.05.
        BigDecimal value = new BigDecimal(rate).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(value) + (withSign ? "%" : "");
    }


    protected void showPasswordDialog(final CharSequence message, final long amount, final String code, final int type) {
        // Request code 7018 matches the onActivityResult branch that reopens this dialog from the
        // pending fields after RESULT_OK.
        AmountUtil.runIfReadyFromFragment(LiquidateBaseFragment.this, 7018,
                () -> {
                    InputTradePasswordDialog dialog = new InputTradePasswordDialog(getActivity());
                    dialog.setTitle(R.string.input_trade_password_title);
                    dialog.setMessage(message);
                    dialog.setBankHintText(null);
                    dialog.setBuyButton(R.string.bt_confirm, (dialogInterface, i) -> {
                        dismissDialog();
                        // The encrypted password from the dialog is sent with the same amount,
                        // code and type that opened it.
                        submitLiquidate(dialog.getEncryptedPassword(), amount, code, type);
                    });
                    showDialog(dialog);
                });
    }

    protected void confirmLiquidate(CharSequence message, final long amount, final String code, final int type) {
        pendingMessage = message;
        pendingAmount = amount;
        pendingCode = code;
        pendingType = type;
        // The confirm step's response decides the next step: a trusteeship web page or the
        // password dialog; a pay progress dialog is shown while it runs.
        LiquidateHttper.requestLiquidateTarget(amount, code, type, "confirm", new ResponseListener(getActivity(), DialogUtil.showPayProgressDialog(getContext())) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // A missing return_code defaults to -1, which counts as failure and shows the
                // server message.
                int returnCode = jsonObject.optInt("return_code", -1);
                if (returnCode == 0) {
                    boolean needTrusteeship = jsonObject.optBoolean("need_trusteeship", false);
                    String url = jsonObject.optString("trusteeship_url", "");
                    KeyValue closeIcon = GsonUtil.fromJson(jsonObject.optString("trusteeship_url_close_icon"), KeyValue.class);
                    KeyValue customerService = GsonUtil.fromJson(jsonObject.optString("customer_service"), KeyValue.class);
                    // Trusteeship is used only when it is flagged and a URL is present; otherwise
                    // the password dialog appears.
                    if (needTrusteeship && !TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("activity_title", getString(R.string.trusteeship_pwd_verify));
                        intent.putExtra("url", url);
                        intent.putExtra("where_url_come_from", -1);
                        if (!TextUtils.isEmpty(jsonObject.optString("trusteeship_url_warn_tip"))) {
                            intent.putExtra("warn", jsonObject.optString("trusteeship_url_warn_tip"));
                        }
                        if (customerService != null) {
                            intent.putExtra("customer_service", customerService);
                        }
                        if (closeIcon != null) {
                            intent.putExtra("trusteeship_url_close_icon", closeIcon);
                        }
                        // The 9110 result makes onActivityResult submit with a null password.
                        startActivityForResult(intent, 9110);
                    } else {
                        showPasswordDialog(message, amount, code, type);
                    }
                } else {
                    TopSnackbarUtil.show(getContext(), jsonObject.optString("return_message"));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked for 9110, so submission runs however the web page was closed.
        if (requestCode == 9110) {
            submitLiquidate(null, pendingAmount, pendingCode, pendingType);
        } else if (requestCode == 7018 && resultCode == BaseActivity.RESULT_OK) {
            showPasswordDialog(pendingMessage, pendingAmount, pendingCode, pendingType);
        }
    }

    private void submitLiquidate(String password, final long amount, final String code, final int type) {
        // Sends the final liquidation request; password is null on the trusteeship path.
        LiquidateHttper.requestLiquidateConfirm(amount, code, type, password, new ResponseListener(getActivity(), DialogUtil.showPayProgressDialog(getContext())) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                int returnCode = jsonObject.optInt("return_code", -1);
                if (returnCode == 0) {
                    // On success the result screen receives the parsed liquidate_result, and the
                    // host activity is finished.
                    KeyValue result = GsonUtil.fromJson(jsonObject.optString("liquidate_result"), KeyValue.class);
                    Intent successIntent = new Intent(getContext(), LiquidateResultActivity.class);
                    successIntent.putExtra("activity_title", getString(R.string.apply_success));
                    successIntent.putExtra("liquidate_result", result);
                    startActivity(successIntent);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else if (returnCode == 40003) {
                    // Hosts that are not a BaseActivity show nothing for this code.
                    if (getActivity() instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.showPasswordErrorDialog(() -> {
                            confirmLiquidate(pendingMessage, amount, code, pendingType);
                        });
                    }
                } else {
                    TopSnackbarUtil.show(getContext(), jsonObject.optString("return_message"));
                }
            }
        });
    }

    /**
     * 绑定协议
     */
    protected void bindProtocol(ProtocolEntity protocolEntity, final ProtocolView protocolView) {
        // The contract URL is reset first so a URL from an earlier binding does not remain in the
        // list or single-link modes.
        protocolView.setContractUrl(null);
        protocolView.setVisibility(View.VISIBLE);
        if (protocolEntity == null || getActivity() == null) {
            // With no protocol or a detached fragment, the view is hidden and marked as agreed.
            protocolView.setChecked(true);
            protocolView.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(protocolEntity.contract_url)) {
            // Contract mode: the linkified text and the contract control both open the contract
            // page with request code 7315, sliding in from the bottom.
            protocolView.setContractUrl(protocolEntity.contract_url);
            protocolView.setChecked(protocolEntity.is_selected);
            CharSequence charSequence = StringFormatUtil.linkify(
                    protocolView.getTextView(),
                    protocolEntity.protocol_content,
                    R.color.f_link, getActivity(), v -> {
                        startActivityForResult(P2pProtocolActivity.createIntent(getActivity(), protocolEntity.contract_url), 7315);
                        getActivity().overridePendingTransition(R.anim.in_from_bottom, 0);
                    });
            protocolView.setText(charSequence);
            protocolView.setContractClickListener(v -> {
                startActivityForResult(P2pProtocolActivity.createIntent(getActivity(), protocolEntity.contract_url), 7315);
                getActivity().overridePendingTransition(R.anim.in_from_bottom, 0);
            });
        } else if (protocolEntity.contents != null && protocolEntity.contents.length >= 2) {
            protocolView.setText(StringFormatUtil.applyColorTags(protocolEntity.protocol_content, Util.getColorSafe(getActivity(), R.color.f_link)));
            protocolView.setProtocolList(protocolEntity.contents);
            protocolView.setChecked(protocolEntity.is_selected);
        } else {
            protocolView.setText(StringFormatUtil.setServiceProtocolLink(protocolView.getTextView(),
                    protocolEntity.protocol_content, protocolEntity.h5, R.color.f_link, getActivity()));
            protocolView.setChecked(protocolEntity.is_selected);
        }
    }

    /**
     * 协议未勾选且需要先阅读
     */
    protected boolean isProtocolValid(ProtocolView protocolView) {
        // A null view returns false; otherwise true only when the box is unchecked and reading is
        // required first.
        return protocolView != null && !protocolView.isChecked() && protocolView.isNeedReadBeforeAgree();
    }

    /**
     * 打开协议界面
     */
    protected void openProtocolPage(ProtocolView protocolView) {
        // Nothing opens unless the view requires reading before agreeing; the contract URL gets
        // next_step=pay appended and the page starts with request code 7316.
        if (protocolView == null || getActivity() == null) return;
        if (protocolView.isNeedReadBeforeAgree()) {
            Intent intent = P2pProtocolActivity.createIntent(getActivity(),
                    UrlUtil.appendQueryParam(protocolView.getContractUrl(), "next_step", "pay"));
            startActivityForResult(intent, 7316);
            getActivity().overridePendingTransition(R.anim.in_from_bottom, 0);
        }
    }


}
