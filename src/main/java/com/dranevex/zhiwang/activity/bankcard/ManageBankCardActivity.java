/*
 * Shows the two actions available for one bank card passed in the launching intent: unbinding it
 * and changing its reserved phone number. The card's has_open_trusteeship flag decides whether the
 * unbind row appears at all. Tapping unbind first asks the server whether unbinding is allowed.
 * Only a zero return code opens the unbind screen; otherwise a server-supplied alert is shown.
 * Both sub-screens receive a copy of this activity's extras and are started for a result. A
 * RESULT_OK from either makes this activity finish with its own result code: 3015 after a phone
 * change, 3016 after an unbind.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

import org.json.JSONObject;

/**
 * 管理银行卡
 */
@Layout(R.layout.activity_manage_bank_card)
public class ManageBankCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Unbind row. It is hidden when the card has trusteeship opened, so its click branch cannot be
     * reached then.
     */
    @InjectView(R.id.rl_unbind_bank_card)
    RelativeLayout unbindBankCardLayout;

    @InjectView(R.id.rl_modify_reserved_phone)
    RelativeLayout modifyReservedPhoneLayout;

    /**
     * Card read from the "bank_card" extra in setupViews. The unbind check sends its
     * user_bank_account_id.
     */
    BankCard bankCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void onClick(View v) {
        // Both rows share this listener. Each click is first tracked with the row's title string
        // and then dispatched to its action.
        switch (v.getId()) {
            case R.id.rl_unbind_bank_card:
                TrackingUtil.trackClick(this, getString(R.string.unbind_bank_card));
                checkUnbindAllowed();
                break;
            case R.id.rl_modify_reserved_phone:
                TrackingUtil.trackClick(this, getString(R.string.modify_reserved_phone));
                openModifyReservedPhone();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the launch intent. The card travels as a Serializable under "bank_card", the key
     * setupViews reads back.
     */
    public static Intent newIntent(Context context, BankCard bankCard) {

        Intent intent = new Intent(context, ManageBankCardActivity.class);
        intent.putExtra("bank_card", bankCard);
        return intent;
    }

    private void setupViews() {

        bankCard = (BankCard) getIntent().getSerializableExtra("bank_card");
        // With trusteeship opened, the unbind row is removed from the layout. Otherwise its shared
        // title view is filled and styled the same way as the phone row below.
        if (bankCard.has_open_trusteeship) {
            unbindBankCardLayout.setVisibility(View.GONE);
        } else {
            unbindBankCardLayout.setVisibility(View.VISIBLE);
            TextView textTitle = (TextView) (unbindBankCardLayout.findViewById(R.id.tv_action_view_title));
            textTitle.setText(R.string.unbind_bank_card);
            // The unit is COMPLEX_UNIT_PX because getDimensionPixelSize already converts the dimen
            // to pixels; any other unit would scale the value a second time.
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_15));
            textTitle.setTextColor(Util.getColorSafe(this, R.color.color_363636));
        }
        TextView modifyReservedPhoneTv = (TextView) (modifyReservedPhoneLayout.findViewById(R.id.tv_action_view_title));
        modifyReservedPhoneTv.setText(R.string.modify_reserved_phone);
        modifyReservedPhoneTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_15));
        modifyReservedPhoneTv.setTextColor(Util.getColorSafe(this, R.color.color_363636));

        unbindBankCardLayout.setOnClickListener(this);
        modifyReservedPhoneLayout.setOnClickListener(this);
    }


    /**
     * Asks the server whether this card may be unbound, with a GET carrying the common parameters
     * plus the card's account id, and shows a progress dialog while waiting.
     */
    private void checkUnbindAllowed() {

        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_bank_account_id", StringUtil.longToString(bankCard.user_bank_account_id));

        RequestManager.request(Request.Method.GET, URLConfig.unbindingUbaValidUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject jsonData) {


                // A missing return_code defaults to -1, so an incomplete response takes the
                // refusal branch.
                int returnCode = jsonData.optInt("return_code", -1);
                final MsgAlert alert = GsonUtil.fromJson(jsonData.optString("alert"), MsgAlert.class);

                if (returnCode == 0) {

                    openUnbindCard();
                } else {
                    // On refusal with no parseable alert, nothing is shown. The confirm button
                    // acts only when more_action_target is "phone_call" (case-insensitive),
                    // dialing the number in more_action_context; any other target just closes the
                    // dialog.
                    if (alert != null) {
                        DialogUtil.buildConfirmDialog(ManageBankCardActivity.this, alert.message, alert.more_action_tip, alert.close_tip, (dialog, which) -> {

                            if ("phone_call".equalsIgnoreCase(alert.more_action_target)) {
                                IntentUtil.callPhone(ManageBankCardActivity.this, alert.more_action_context);
                            }

                        }, null);
                    }
                }
            }
        });
    }

    //解绑银行卡
    private void openUnbindCard() {
        Intent intent = new Intent(this, UnbindBankCardActivity.class);
        // Copies all of this activity's extras, so the next screen receives the same "bank_card"
        // entry.
        intent.putExtras(this.getIntent());
        // Request code 3013 identifies the unbind flow in onActivityResult.
        startActivityForResult(intent, 3013);
    }

    //跳转到修改预留手机号表单页面
    private void openModifyReservedPhone() {

        Intent intent = new Intent(this, ModifyReservedPhoneActivity.class);
        intent.putExtras(this.getIntent());
        // Request code 3012 identifies the phone-change flow in onActivityResult.
        startActivityForResult(intent, 3012);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, for example a back press, leaves this screen open. The
        // custom codes 3015 and 3016 tell the caller which action completed.
        if (requestCode == 3012 && resultCode == Activity.RESULT_OK) {

            setResult(3015);
            finish();
        }

        if (requestCode == 3013 && resultCode == Activity.RESULT_OK) {

            setResult(3016);
            finish();
        }
    }
}
