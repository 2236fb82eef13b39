/*
 * Shows an appointment form built from an AppointmentInfo argument and submits it through a chain
 * of screens and requests. initView fills the duration, amount, yield, balance and tip areas with
 * inflaters and sets up the protocol checkbox. The confirm button then either sends the user to
 * read the contract first or asks the server whether a trusteeship web page is needed. That check
 * leads either to the web page, whose return submits without a password, or to a trade password
 * dialog that submits with one. onActivityResult ties the launched screens back into this chain by
 * request code, and a successful submit opens the result screen.
 */
package com.dranevex.zhiwang.fragment.asset;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.P2pProtocolActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.asset.AppointmentActivity;
import com.dranevex.zhiwang.activity.result.AppointmentHandleResultActivity;
import com.dranevex.zhiwang.bean.AppointmentInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.inflater.impl.AppointmentDateInflater;
import com.dranevex.zhiwang.ui.inflater.impl.AppointmentMoneyInflater;
import com.dranevex.zhiwang.ui.inflater.impl.AppointmentTipInflater;
import com.dranevex.zhiwang.ui.inflater.impl.AppointmentYieldInflater;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.fragment_make_appointment)
public class MakeAppointmentFragment extends BaseFragment {
    /**
     * Request code for the trusteeship web page; any result under it, OK or not, triggers a submit
     * with no password.
     */
    private static final int NAVIGATE_TO_APPOINTMENT_TRUSTEESHIP_WEB_PAGE = 9108;
    /**
     * Passed to AmountUtil when the password dialog is requested; an OK result under this code
     * reopens the dialog.
     */
    private static final int REQUEST_CODE_FOR_PASSWORD = 7012;
    /**
     * Reading the contract from the linked text or contract area; an OK result only ticks the
     * checkbox.
     */
    private static final int REQUEST_CODE_READ_PROTOCOL = 7315;
    /**
     * Reading the contract before paying; an OK result ticks the checkbox and reruns
     * submitAppointment, which then goes on to the trusteeship check.
     */
    private static final int REQUEST_CODE_READ_PROTOCOL_AND_PAY = 7316;
    /**
     * Argument key under which initView reads the serializable AppointmentInfo.
     */
    private static final String FRAGMENT_PARAM_APPOINTMENT_INFO = "appointment_fragment_info";

    @InjectView(R.id.bt_confirm_appointment)
    private Button confirmButton;
    @InjectView(R.id.linear_days_info_container)
    private LinearLayout daysInfoContainer;
    @InjectView(R.id.linear_money_info_container)
    private LinearLayout moneyInfoContainer;
    @InjectView(R.id.linear_yield_info_container)
    private LinearLayout yieldInfoContainer;

    @InjectView(R.id.tv_remaining_balance)
    private TextView remainingBalanceText;
    @InjectView(R.id.tv_recharge)
    private TextView rechargeText;
    @InjectView(R.id.tips_container)
    private LinearLayout tipsContainer;
    @InjectView(R.id.pv_make_appointment)
    private ProtocolView protocolView;

    /**
     * Read from the fragment arguments; every builder below dereferences it, so initView stops
     * before building anything when it is null.
     */
    private AppointmentInfo appointmentInfo;
    /**
     * The three inflaters are kept after the views are built because confirmAppointment and the
     * parameter helpers later read the chosen duration, amount and rate from them.
     */
    private AppointmentYieldInflater yieldInflater;
    private AppointmentDateInflater dateInflater;
    private AppointmentMoneyInflater moneyInflater;
    private AppointmentActivity appointmentActivity;
    /**
     * Created on first use and reused afterwards, so its buy button listener is set only once.
     */
    private InputTradePasswordDialog tradePasswordDialog;

    @Override
    public void initView() {
        // The cast assumes the host is an AppointmentActivity; with no activity or no argument the
        // view stays unfilled and the confirm button gets no listener.
        appointmentActivity = ((AppointmentActivity) getActivity());
        if (getArguments() != null) {
            appointmentInfo = (AppointmentInfo) getArguments().getSerializable(FRAGMENT_PARAM_APPOINTMENT_INFO);
        }

        if (appointmentActivity == null || appointmentInfo == null) {
            return;
        }

        // The inflaters must exist before the confirm button can be clicked, since submitting
        // reads their values.
        addDateInfo();
        addMoneyInfo();
        addYieldInfo();
        bindBalance();
        showTips();

        setupProtocol();

        confirmButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.trackClick(appointmentActivity, confirmButton.getText().toString());
                submitAppointment();
            }
        });
    }

    /**
     * Routes to reading the contract first when isProtocolAgreed is true, which happens only while
     * the box is unchecked and the view demands reading; otherwise the trusteeship check runs.
     * After the read-and-pay screen returns OK the box is ticked, so the second call takes the
     * trusteeship branch.
     */
    private void submitAppointment() {
        if (isProtocolAgreed()) {
            openPayProtocol();
        } else {
            requestTrusteeship();
        }
    }

    private void bindBalance() {
        // Both texts come from the same tips entry with id remain_amount: its key becomes the
        // red-tagged balance label and its value the recharge link text.
        String keyText = KeyValueUtil.getValueByType(appointmentInfo.tips, "remain_amount", KeyValueUtil.TypeEnum.KEY);
        String valueText = KeyValueUtil.getValueByType(appointmentInfo.tips, "remain_amount", KeyValueUtil.TypeEnum.VALUE);
        remainingBalanceText.setText(StringFormatUtil.applyColorTags(keyText,
                ContextCompat.getColor(appointmentActivity, R.color.g_red)));
        rechargeText.setText(valueText);

        rechargeText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                User user = QxfApplication.getCurrentUser();
                // Without a current user the click does nothing, not even tracking.
                if (user == null) {
                    return;
                }

                // The tracking label appends whether the balance account is in use, e.g. the link
                // text followed by -已使用.
                String rechargeStr = rechargeText.getText().toString()
                        + "-" + (user.isBalanceAccountUsed() ? "已使用" : "未使用");
                TrackingUtil.trackClick(appointmentActivity, rechargeStr);

                appointmentActivity.startRecharge();
            }
        });
    }

    private void showTips() {
        // Only entries whose id equals tip, ignoring case, are shown; with none the tips container
        // is left untouched.
        List<KeyValue> keyValueList = new ArrayList<>();
        for (KeyValue keyValue : appointmentInfo.tips) {
            if ("tip".equalsIgnoreCase(keyValue.id)) {
                keyValueList.add(keyValue);
            }
        }

        if (keyValueList.isEmpty()) {
            return;
        }

        KeyValue[] keyValues = new KeyValue[keyValueList.size()];
        for (int i = 0; i < keyValues.length; ++i) {
            keyValues[i] = keyValueList.get(i);
        }
        AppointmentTipInflater tipInflater = new AppointmentTipInflater();
        tipInflater.inflateView(appointmentActivity, tipsContainer, keyValues);
    }

    private void addDateInfo() {
        // Clearing first keeps a repeated call from stacking a second view in the container; the
        // money and yield builders below do the same.
        daysInfoContainer.removeAllViews();
        dateInflater = new AppointmentDateInflater();
        View dateView = dateInflater.createView(appointmentActivity, daysInfoContainer);
        dateInflater.bindView(dateView, appointmentInfo.duration);
        daysInfoContainer.addView(dateView);
    }

    private void addMoneyInfo() {
        moneyInfoContainer.removeAllViews();
        moneyInflater = new AppointmentMoneyInflater();
        View moneyView = moneyInflater.createView(appointmentActivity, moneyInfoContainer);
        // The amount bound here is what getAmountParam and the password dialog later read back
        // through moneyInflater.
        moneyInflater.bindView(moneyView, appointmentInfo.amount);
        moneyInfoContainer.addView(moneyView);
    }

    private void addYieldInfo() {
        yieldInfoContainer.removeAllViews();
        yieldInflater = new AppointmentYieldInflater();
        View yieldView = yieldInflater.createView(appointmentActivity, yieldInfoContainer);
        // The rate bound here is what getRateParam later reads back through yieldInflater.
        yieldInflater.bindView(yieldView, appointmentInfo.rate);
        yieldInfoContainer.addView(yieldView);
    }

    private void setupProtocol() {
        // The listener is registered before any setChecked below, so check changes they report
        // also refresh the confirm button; setContractUrl(null) clears any earlier URL so only the
        // contract-URL branch sets one.
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> updateConfirmButton());
        protocolView.setContractUrl(null);

        final ProtocolEntity protocolEntity = appointmentInfo.protocol_entity;
        // No protocol: the view is hidden and pre-checked, so submitting skips the contract and
        // goes straight to the trusteeship check.
        if (protocolEntity == null) {
            protocolView.setVisibility(View.GONE);
            protocolView.setChecked(true);
        } else if (!TextUtils.isEmpty(protocolEntity.contract_url)) {
            protocolView.setContractUrl(protocolEntity.contract_url);
            protocolView.setChecked(protocolEntity.is_selected);
            protocolView.setText(StringFormatUtil.linkify(protocolView.getTextView(),
                    protocolEntity.protocol_content, R.color.f_link, appointmentActivity, v -> {
                        startActivityForResult(P2pProtocolActivity.createIntent(appointmentActivity, protocolEntity.contract_url), REQUEST_CODE_READ_PROTOCOL);
                        appointmentActivity.overridePendingTransition(R.anim.in_from_bottom, 0);
                    }));
            protocolView.setContractClickListener(v -> {
                startActivityForResult(P2pProtocolActivity.createIntent(appointmentActivity, protocolEntity.contract_url), REQUEST_CODE_READ_PROTOCOL);
                appointmentActivity.overridePendingTransition(R.anim.in_from_bottom, 0);
            });
        } else if (protocolEntity.contents != null && protocolEntity.contents.length >= 2) {
            int linkColor = Util.getColorSafe(appointmentActivity, R.color.f_link);
            protocolView.setText(StringFormatUtil.applyColorTags(protocolEntity.protocol_content, linkColor));
            protocolView.setProtocolList(protocolEntity.contents);
            protocolView.setChecked(protocolEntity.is_selected);
        } else {
            protocolView.setText(StringFormatUtil.setServiceProtocolLink(protocolView.getTextView(),
                    protocolEntity.protocol_content, protocolEntity.h5, R.color.f_link, appointmentActivity));
            protocolView.setChecked(protocolEntity.is_selected);
        }
    }

    /**
     * Returns true only when the box is unchecked and the view requires reading before agreeing; a
     * checked box always yields false.
     */
    protected boolean isProtocolAgreed() {
        if (protocolView.isChecked())
            return false;
        return protocolView.isNeedReadBeforeAgree();
    }

    protected void openPayProtocol() {
        // The next_step=pay query parameter is added to the contract URL, and an OK result under
        // REQUEST_CODE_READ_PROTOCOL_AND_PAY resumes the submit.
        if (protocolView.isNeedReadBeforeAgree()) {
            Intent intent = P2pProtocolActivity.createIntent(appointmentActivity,
                    UrlUtil.appendQueryParam(protocolView.getContractUrl(), "next_step", "pay"));
            startActivityForResult(intent, REQUEST_CODE_READ_PROTOCOL_AND_PAY);
            appointmentActivity.overridePendingTransition(R.anim.in_from_bottom, 0);
        }
    }

    private void updateConfirmButton() {
        // The button stays enabled while unchecked if reading is required, because pressing it
        // then opens the contract rather than submitting.
        ContextUtil.setButtonEnabled(appointmentActivity, confirmButton,
                protocolView.isChecked() || protocolView.isNeedReadBeforeAgree());
    }

    private void requestTrusteeship() {
        // 检查预约托管页面那
        Map<String, String> params = new HashMap<>();
        // The amount is sent in the same scaled form as in confirmAppointment.
        params.put("amount", getAmountParam());
        params.put("target", "set");

        CommonHttper.requestWithParams(URLConfig.userCheckAppointmentUrl, params,
                new ResponseListener(appointmentActivity, DialogUtil.showProgressDialog(appointmentActivity)) {
            @Override
            protected void onSuccess(JSONObject obj) {
                // Only return code 0 continues; any other code, or a missing one read as -1, ends
                // here with no further step.
                int returnCode = obj.optInt("return_code", -1);
                if (returnCode == 0) {
                    boolean needTrusteeship = obj.optBoolean("need_trusteeship", false);
                    String trusteeShipUrl = obj.optString("trusteeship_url", "");
                    KeyValue closeIcon = GsonUtil.fromJson(obj.optString("trusteeship_url_close_icon"), KeyValue.class);
                    KeyValue customer_service = GsonUtil.fromJson(obj.optString("customer_service"), KeyValue.class);
                    // The web page is used only when the server asks for it and gives a non-empty
                    // URL; otherwise the flow falls back to the trade password dialog.
                    if (needTrusteeship && !TextUtils.isEmpty(trusteeShipUrl)) {
                        Intent intent = new Intent(appointmentActivity, WebActivity.class);
                        intent.putExtra("activity_title",
                                MakeAppointmentFragment.this.getString(R.string.trusteeship_pwd_verify));
                        intent.putExtra("url", trusteeShipUrl);
                        intent.putExtra("where_url_come_from", -1);
                        // The warn tip, customer service and close icon extras are added only when
                        // the response carries them.
                        if (!TextUtils.isEmpty(obj.optString("trusteeship_url_warn_tip"))) {
                            intent.putExtra("warn", obj.optString("trusteeship_url_warn_tip"));
                        }
                        if (customer_service != null) {
                            intent.putExtra("customer_service", customer_service);
                        }
                        if (closeIcon != null) {
                            intent.putExtra("trusteeship_url_close_icon", closeIcon);
                        }
                        MakeAppointmentFragment.this.startActivityForResult(intent,
                                NAVIGATE_TO_APPOINTMENT_TRUSTEESHIP_WEB_PAGE);
                    } else {
                        showTradePasswordDialog();
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void showTradePasswordDialog() {
        // AmountUtil gets this fragment and REQUEST_CODE_FOR_PASSWORD; an OK result under that
        // code makes onActivityResult call this method again.
        AmountUtil.runIfReadyFromFragment(this, REQUEST_CODE_FOR_PASSWORD, () -> {
            if (tradePasswordDialog == null) {
                tradePasswordDialog = new InputTradePasswordDialog(appointmentActivity);
                tradePasswordDialog.setTitle(R.string.input_trade_password_title);
                tradePasswordDialog.setBankHintText(null);
                // Confirming sends the encrypted password, then dismisses the dialog and clears
                // the entry so it is not kept for the next showing.
                tradePasswordDialog.setBuyButton(R.string.confirm_appointment_text, (dialog, which) -> {
                    confirmAppointment(tradePasswordDialog.getEncryptedPassword());
                    tradePasswordDialog.dismiss();
                    tradePasswordDialog.clearPassword();
                });
            }
            // The message shows the unscaled amount from moneyInflater, not the request parameter,
            // e.g. 5000 appears as ¥5000.
            tradePasswordDialog.setMessage(StringFormatUtil.applyColorTags("预约投标\n[¥" + moneyInflater.getValue() + "]",
                    ContextCompat.getColor(appointmentActivity, R.color.g_red)));
            // Clearing on every show matters because the dialog instance is reused.
            tradePasswordDialog.clearPassword();
            tradePasswordDialog.show();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the trusteeship page, even a cancel, submits without a password and
        // returns before the checks below.
        if (requestCode == NAVIGATE_TO_APPOINTMENT_TRUSTEESHIP_WEB_PAGE) {
            confirmAppointment(null);
            return;
        } else if (requestCode == REQUEST_CODE_FOR_PASSWORD && resultCode == Activity.RESULT_OK) {
            showTradePasswordDialog();
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_READ_PROTOCOL) {
            protocolView.setChecked(true);
            TrackingUtil.trackClick(appointmentActivity,
                    getString(R.string.agree_protocol));
        } else if (requestCode == REQUEST_CODE_READ_PROTOCOL_AND_PAY) {
            protocolView.setChecked(true);
            submitAppointment();
        }
    }

    private void showErrorDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        DialogUtil.createAlertBuilder(appointmentActivity)
                .setMessage(message)
                .setPositiveButton("知道了", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void confirmAppointment(String pwd) {
        Map<String, String> params = new HashMap<>();
        // A null or empty password, as after the trusteeship page, leaves trade_password out of
        // the request.
        if (!TextUtils.isEmpty(pwd)) {
            params.put("trade_password", pwd);
        }
        // The duration sent is the id of the entry selected in the date inflater.
        params.put("duration", dateInflater.getSelected().id);
        params.put("amount", getAmountParam());
        params.put("rate", getRateParam());

        ProductHttper.requestWithParams(URLConfig.userSetAppointmentUrl,
                params, new ResponseListener(appointmentActivity, DialogUtil.showPayProgressDialog(appointmentActivity)) {
                    @Override
                    protected void onSuccess(JSONObject obj) {
                        int returnCode = obj.optInt("return_code", -1);
                        // A wrong password (40003) offers a retry that reruns the trusteeship
                        // check.
                        if (returnCode == 40003) {
                            appointmentActivity.showPasswordErrorDialog(() -> MakeAppointmentFragment.this.requestTrusteeship());
                        } else if (returnCode != 0) {
                            // Other non-zero codes show the server message in a top snackbar and
                            // leave the form as it is.
                            TopSnackbarUtil.show(MakeAppointmentFragment.this.getActivity(), obj.optString("return_message"));
                        } else {
                            // Code 0 parses the whole response as a PayResult and opens the result
                            // screen.
                            PayResult result = GsonUtil.fromJson(obj.toString(), PayResult.class);
                            MakeAppointmentFragment.this.showPayResult(result);
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        // A network error shows its message in an alert, unless the message is
                        // empty.
                        showErrorDialog(error.getMessage());
                        return false;
                    }
                });
    }

    private String getRateParam() {
        // Multiplies the yield by 100 in float and truncates toward zero, e.g. 8.5 gives 85000f /
        // 100 = 850, sent as 850.
        int value = (int) (yieldInflater.getValue() * 10000f / 100);
        return String.valueOf(value);
    }

    private String getAmountParam() {
        // Multiplying by 10000L is done in long arithmetic, so a large amount does not overflow
        // int; the result is 100 times the value, e.g. 5000 gives 50000000 / 100 = 500000.
        long value = moneyInflater.getValue() * 10000L / 100;
        return String.valueOf(value);
    }

    private void showPayResult(PayResult payResult) {
        // Started without a request code, so nothing comes back to onActivityResult from the
        // result screen.
        Intent intent = AppointmentHandleResultActivity.createIntent(appointmentActivity, payResult);
        appointmentActivity.startActivity(intent);
    }
}
