/*
 * Collects a phone number, asks the server whether it is registered, and sends the user to
 * LoginActivity or RegisterActivity with the number stripped of spaces. Both screens are started
 * for a result. When either one returns RESULT_OK, this activity passes RESULT_OK up to its own
 * caller. Then the inherited statusCode decides whether it fetches notifications and opens
 * MessageListActivity, or simply finishes. The Next button starts disabled and is toggled through
 * the Clickable interface.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.annotation.ContentView;
import com.dranevex.annotation.ViewInject;
import com.dranevex.text.annotation.ViewText;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Message;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.MessageHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.EditTextFormatHint;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.ui.PhoneTextWatcher;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.MessagePreferenceUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

@ContentView(R.layout.activity_input_phone)
public class InputPhoneActivity extends BaseActivity implements View.OnClickListener, Clickable {

    /**
     * The text may contain spaces, so every read removes them first: "123 4567 8901" becomes
     * "12345678901" before it is sent to the server or put in an intent.
     */
    @ViewInject(R.id.phone)
    ClearableEditText phoneEditText;

    @ViewInject(R.id.btn_next)
    @ViewText("下一步")
    Button nextButton;

    /**
     * Receives the format hint that the EditTextFormatHint watcher writes for the verify_phone
     * rule.
     */
    @ViewInject(R.id.hint)
    TextView hintView;

    private void openLogin(User user) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("phone", phoneEditText.getText().toString().replaceAll(" ", ""));
        intent.putExtra("user", user);
        prepareIntent(intent);
        // request code for login
        startActivityForResult(intent, 2001);
    }

    final void openRegister(String userProtocolUrl) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("phone", phoneEditText.getText().toString().replaceAll(" ", ""));
        intent.putExtra("user_protocol_url", userProtocolUrl);
        prepareIntent(intent);
        // request code for register
        startActivityForResult(intent, 2002);
    }

    private void checkPhoneExists() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        // The value is final so the callback can copy it into the user returned by the server.
        final String phone = phoneEditText.getText().toString().replaceAll(" ", "");
        UserHttper.checkPhone(phone, new CommonQxfResponseListener(this, dialog) {

            @Override
            public void onSuccess(JSONObject obj) {
                // optBoolean yields false when "exist" is missing, so a reply without that key
                // leads to registration.
                boolean exist = obj.optBoolean("exist");
                if (!exist) {
                    String userProtocolUrl = obj.optString("user_protocol_url");
                    openRegister(userProtocolUrl);
                } else {
                    JSONObject userObj = obj.optJSONObject("user");
                    User user = new Gson().fromJson(userObj.toString(), User.class);
                    // The number as typed, without spaces, replaces whatever mobile_phone the
                    // server sent before the user is handed to LoginActivity.
                    user.mobile_phone = phone;
                    openLogin(user);
                }
            }

        });
    }

    private void handleMessageStatus() {
        // statusCode is inherited from BaseActivity; only 1006 leads to fetching notifications,
        // and any other value just closes this screen.
        switch (statusCode) {
        case 1006:
            fetchMessages();
            break;
        default:
            finish();
            break;
        }
    }

    private void fetchMessages() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(this);
        // Requests notifications after the last stored mark. Both the error path and the success
        // path dismiss the dialog, open MessageListActivity and finish, so the list opens even
        // when the fetch fails.
        MessageHttper.getNotifications(MessagePreferenceUtil.getLastMessageMark(), new QxfResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Intent i = new Intent(InputPhoneActivity.this, MessageListActivity.class);
                startActivity(i);
                finish();
            }

            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();

                // A missing return_code reads as -1, so the parsed notifications are saved only
                // when the code is explicitly 0.
                int return_code = response.optInt("return_code", -1);
                if (return_code == 0) {
                    ArrayList<Message> list = new Gson().fromJson(
                            response.optString("notifications"),
                            new TypeToken<ArrayList<Message>>() {
                            }.getType());

                    MessagePreferenceUtil.saveMessages(list);
                }

                Intent i = new Intent(InputPhoneActivity.this, MessageListActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reacts only to a successful return from login (2001) or register (2002). RESULT_OK is
        // set for this activity's own caller before deciding where to go next.
        if (resultCode == RESULT_OK && (requestCode == 2002 || requestCode == 2001)) {
            setResult(RESULT_OK);
            handleMessageStatus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_next:
            checkPhoneExists();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneEditText.addTextChangedListener(new PhoneTextWatcher(phoneEditText));
        phoneEditText.addTextChangedListener(new EditTextFormatHint(hintView, "verify_phone",
                RuleUtil.rules));

        nextButton.setOnClickListener(this);

        // The button starts disabled. setClickable routes to setButtonClickable, and
        // GroupClickableWatcher is handed this Clickable together with the verify_phone rule key
        // that the hint watcher also uses.
        setClickable(false);

        GroupClickableWatcher.watch(this, phoneEditText, "verify_phone");
    }

    @Override
    public void setClickable(boolean clickable) {
        setButtonClickable(clickable, nextButton);
    }

}
