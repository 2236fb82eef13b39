/*
 * Shows the details of a current appointment, passed in the arguments as a serialized
 * CurrentAppointment. initView fills each section from entries in appointment.tips, matched by id,
 * and from the products array and cancel_info. Cancelling runs as a chain. The button calls
 * confirmCancel, which may show a confirm dialog first, then requestCancel checks with the server.
 * If need_trusteeship is true, submitCancel sends the request without a password; otherwise the
 * trade-password dialog collects one first. On return_code 0, openResultPage opens
 * CancelAppointmentResultActivity.
 */
package com.dranevex.zhiwang.fragment.asset;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.asset.AppointmentActivity;
import com.dranevex.zhiwang.adapter.AppointmentProductListAdapter;
import com.dranevex.zhiwang.bean.CurrentAppointment;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.impl.AppointmentTipInflater;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TopSnackbarUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @description: 预约的详情
 * 参数：
 * appointment_fragment_info
 */
@Layout(R.layout.fragment_current_appointment)
public class CurrentAppointmentFragment extends BaseFragment {

    @InjectView(R.id.fragment_current_appointment_content)
    private ScrollView contentScroll;

    @InjectView(R.id.tv_appointment_state)
    private TextView stateText;

    @InjectView(R.id.tv_amount_key)
    private TextView amountKeyText;

    @InjectView(R.id.view_appointment_amount)
    private View amountView;

    @InjectView(R.id.tv_amount_value)
    private TextView amountValueText;

    @InjectView(R.id.list_product_view)
    private NonScrollableListView productList;

    /**
     * Created lazily on the first showPasswordDialog call and reused for later cancels.
     */
    private InputTradePasswordDialog passwordDialog;
    @InjectView(R.id.list_tips_container)
    private LinearLayout tipsContainer;

    @InjectView(R.id.tv_appointment_condition_hint)
    private TextView conditionHintText;

    @InjectView(R.id.btn_cancel_appointment)
    private Button cancelButton;

    @InjectView(R.id.product_top_divider)
    private View productTopDivider;

    private CurrentAppointment appointment;

    private AppointmentActivity activity;

    @Override
    public void initView() {
        // The host context is cast directly, so this fragment must be hosted by
        // AppointmentActivity.
        activity = (AppointmentActivity)getContext();
        if(getArguments() != null) {
            appointment = (CurrentAppointment)getArguments().getSerializable("appointment_fragment_info");
        }
        // If the appointment or host is missing, none of the bind steps run and the views keep
        // their layout defaults.
        if (appointment == null || activity == null) {
            return;
        }

        bindSuccessTip();
        bindProductList();
        bindConditionHint();
        bindTips();
        bindCancelButton();
    }

    private void bindSuccessTip() {
        // The "success_item" tip supplies three values: extra becomes the state line, and key and
        // value become the amount row.
        KeyValue successItem =  KeyValueUtil.findById(appointment.tips, "success_item");
        if (successItem == null) {
            stateText.setVisibility(View.GONE);
            amountView.setVisibility(View.GONE);
        } else {
            stateText.setVisibility(View.VISIBLE);
            amountView.setVisibility(View.VISIBLE);

            stateText.setText(successItem.extra);
            amountKeyText.setText(StringUtil.objectToString(successItem.key));
            amountValueText.setText(StringUtil.objectToString(successItem.value));
        }
    }

    private void bindProductList() {
        // The divider is hidden for a null or empty products array, but the adapter is still
        // created with that array.
        if (appointment.products == null || appointment.products.length == 0) {
            productTopDivider.setVisibility(View.GONE);
        } else {
            productTopDivider.setVisibility(View.VISIBLE);
        }
        AppointmentProductListAdapter adapter = new AppointmentProductListAdapter(activity, appointment.products);
        productList.setAdapter(adapter);

        // Posted so the scroll to the top happens after the list has been laid out.
        productList.post(() -> contentScroll.scrollTo(0, 0));
    }

    private void bindConditionHint() {
        // The hint text is taken from the tips entry with id "condition".
        String hintText = KeyValueUtil.getValueByType(appointment.tips, "condition", KeyValueUtil.TypeEnum.KEY);
        conditionHintText.setText(hintText);
    }

    private void bindTips() {
        List<KeyValue> tipList = new ArrayList<>();
        for(KeyValue tip : appointment.tips) {
            // The match ignores case, so "tip" and "TIP" both count, and every matching entry is
            // kept in order.
            if ("tip".equalsIgnoreCase(tip.id)) {
                tipList.add(tip);
            }
        }
        // 没有提示
        if (tipList.isEmpty()) {
            return;
        }
        // Copied into an array because AppointmentTipInflater.inflateView takes a KeyValue array.
        KeyValue[] tips = new KeyValue[tipList.size()];
        for(int index = 0; index < tips.length; index ++) {
            tips[index] = tipList.get(index);
        }

        new AppointmentTipInflater().inflateView(activity, tipsContainer, tips);
    }

    private void bindCancelButton() {
        // With no cancel_info the button is hidden, so confirmCancel, showPasswordDialog and
        // openResultPage, which all read cancel_info, are reachable only when it is set.
        if (appointment.cancel_info == null) {
            cancelButton.setVisibility(View.GONE);
            return;
        }
        // cancel_info.value serves as the button label here and also as the dialog message and the
        // result screen's title.
        cancelButton.setText(StringUtil.objectToString(appointment.cancel_info.value));
        cancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                TrackingUtil.onEvent(activity, "Click", cancelButton.getText().toString());
                confirmCancel();
            }
        });
    }

    private void requestCancel() {
        final HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("target", "cancel");

        CommonHttper.requestWithParams(URLConfig.userCheckAppointmentUrl, paramMap, new ResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
            @Override
            protected void onSuccess(JSONObject response) {
                // A missing return_code reads as -1, so any non-zero result ends the flow
                // silently, with no message shown.
                int returnCode = response.optInt("return_code", -1);
                if (returnCode != 0) {
                    return;
                }
                boolean needTrusteeship = response.optBoolean("need_trusteeship", false);

                // For a trustee account, the cancel is submitted with a null password and no
                // password prompt is shown.
                if (needTrusteeship) {
                    submitCancel(null);
                } else {
                    showPasswordDialog();
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void confirmCancel() {
        // An empty key skips confirmation; otherwise key, value and extra become the dialog's
        // title, content and button text.
        if (TextUtils.isEmpty(appointment.cancel_info.key)) {
            requestCancel();
        } else {
            String title = StringUtil.objectToString(appointment.cancel_info.key);
            String content = StringUtil.objectToString(appointment.cancel_info.value);
            String btnText = StringUtil.objectToString(appointment.cancel_info.extra);
            DialogUtil.buildConfirmDialog(activity, title, content, btnText, (dialog, which) -> {
                // 确定
                requestCancel();
            }, null);
        }
    }

    private void showPasswordDialog() {
        if (passwordDialog == null) {
            passwordDialog = new InputTradePasswordDialog(activity);
            passwordDialog.setTitle(R.string.input_trade_password_title);
            passwordDialog.setMessage(StringUtil.objectToString(appointment.cancel_info.value));
            passwordDialog.setBankHintText(null);
            passwordDialog.setBuyButton(R.string.string_confirm, (dialog, which) -> {
                // The encrypted password is read before clearPassword runs, because clearing first
                // would submit an empty value.
                submitCancel(passwordDialog.getEncryptedPassword());
                passwordDialog.dismiss();
                passwordDialog.clearPassword();
            });
        }
        // Cleared on every show so that input from an earlier attempt never carries over.
        passwordDialog.clearPassword();
        passwordDialog.show();
    }

    private void submitCancel(String password) {
        final HashMap<String, String> paramMap = new HashMap<String, String>();
        // A null or empty password, as in the trustee path, omits the trade_password parameter
        // entirely.
        if (!TextUtils.isEmpty(password)) {
            paramMap.put("trade_password", password);
        }

        ProductHttper.requestWithParams(URLConfig.userCancelAppointmentUrl, paramMap, new ResponseListener(activity, DialogUtil.showPayProgressDialog(activity)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                if (returnCode != 0) {
                    // Unlike requestCancel, a failure here is shown to the user through the
                    // server's return_message.
                    TopSnackbarUtil.show(getContext(), response.optString("return_message"));
                    return;
                }
                openResultPage();
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void openResultPage() {
        // cancel_info.value becomes the result screen's title; if it is empty, that screen keeps
        // its default title.
        Intent intent = CancelAppointmentResultActivity.newIntent(activity, appointment.cancel_info.value);
        activity.startActivity(intent);
    }

}
