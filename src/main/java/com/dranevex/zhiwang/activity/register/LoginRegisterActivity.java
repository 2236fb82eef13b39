/*
 * Hosts a login form and a register form in one screen and switches between them via the toolbar
 * menu text. onCreate reads the launch extras, then showLoginForm or showRegisterForm swaps in a
 * new fragment and sets currentMode, which drives the title, the menu label and the next toggle.
 * Back navigation is held back while the fragment reports an open keyboard. onLoginSuccess and
 * onRegisterSuccess post login events and upload the push id. They then open the callback URL if
 * one was given, or else route by product, register type, source and nextTarget, often finishing
 * with RESULT_OK.
 */
package com.dranevex.zhiwang.activity.register;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.more.AlarmSettingActivity;
import com.dranevex.zhiwang.activity.more.MyAccountActivity;
import com.dranevex.zhiwang.activity.more.ResetLoginPasswordActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.event.LoginOrOutEvent;
import com.dranevex.zhiwang.event.RefreshAlertEvent;
import com.dranevex.zhiwang.fragment.BaseAuthFragment;
import com.dranevex.zhiwang.fragment.LoginFragment;
import com.dranevex.zhiwang.fragment.RegisterFragment;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DetectEmulatorUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@Layout(R.layout.activity_login_register)
public class LoginRegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * UI
     */
    @InjectView(R.id.tv_toolbar_menu)
    private TextView toolbarMenuText;

    private static final int MODE_REGISTER = 0;
    private static final int MODE_LOGIN = 1;

    /**
     * COMMON FIELDS
     */
    private int currentMode = MODE_REGISTER; // 当前展示的是: 注册表单 or 登陆表单
    /**
     * The fragment currently shown, replaced on each toggle; used to hide the keyboard and check
     * whether it is open.
     */
    private BaseAuthFragment authFragment;
    private String registerType;
    /**
     * Stays -1 when the extra is missing; only the value 1 gets special handling in
     * onRegisterSuccess.
     */
    private int whereUrlFrom = -1;
    private String callbackUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.ic_close, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);

        whereUrlFrom = getIntent().getIntExtra("where_url_come_from", -1);
        registerType = getIntent().getStringExtra("register_type");
        callbackUrl = getIntent().getStringExtra("callback_url");

        toolbarMenuText.setTextColor(Util.getColorSafe(this, R.color.color_666666));
        toolbarMenuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_16));
        toolbarMenuText.setOnClickListener(this);

        // action_type defaults to 1, which opens the login form. Any other value opens the
        // register form through showRegisterForm.
        if (getIntent().getIntExtra("action_type", 1) == 1) {
            showLoginForm(null);
        } else {
            showRegisterForm(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_toolbar_menu) {
            // The keyboard is hidden before the fragment is replaced.
            if (authFragment != null) {
                authFragment.hideKeyboard();
            }

            // The menu always names the other form, e.g. in register mode it reads login, so the
            // click is tracked as login and the login form is shown.
            if (currentMode == MODE_REGISTER) {
                TrackingUtil.trackClick(this, getString(R.string.login));
                showLoginForm(null);
            } else {
                TrackingUtil.trackClick(this, getString(R.string.register));
                showRegisterForm(null);
            }
        }
    }

    @Override
    protected void onNavigateBack() {
        TrackingUtil.trackClick(this, "返回");

        // While the keyboard is open, the toolbar back action only records tracking and leaves the
        // screen open.
        if (authFragment != null && authFragment.isKeyboardOpen()) {
            return;
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returning true consumes the home press while the keyboard is open; otherwise the
                // base class handles it.
                if (authFragment != null && authFragment.isKeyboardOpen()) {
                    TrackingUtil.trackClick(this, "返回");
                    return true;
                }
                break;
            default:
                // Do nothing.
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event, with repeat count 0, is checked; it is consumed while the
        // keyboard is open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (authFragment != null && authFragment.isKeyboardOpen()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageTitle() {
        if (currentMode == MODE_REGISTER) {
            return getString(R.string.register);
        } else {
            return getString(R.string.login);
        }
    }

    /**
     * 展示注册表单
     *
     * @param phone 如果有要回填的注册手机号
     */
    public void showRegisterForm(String phone) {
        setTitle(R.string.register);
        toolbarMenuText.setText(R.string.login);

        currentMode = MODE_REGISTER;

        // A fresh fragment is built on every switch, so only register_type and an optional phone
        // carry over.
        authFragment = new RegisterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("register_type", registerType);
        // An empty or null phone is left out, so the fragment sees no "phone" key at all.
        if (!TextUtils.isEmpty(phone)) {
            bundle.putString("phone", phone);
        }
        authFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment_container, authFragment)
                .commit();
    }

    /**
     * 展示登陆表单
     *
     * @param message 如果有要回填的注册手机号
     */
    public void showLoginForm(String message) {
        setTitle(R.string.login);
        toolbarMenuText.setText(R.string.register);

        currentMode = MODE_LOGIN;

        authFragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("register_type", registerType);
        // The message is stored under "phone", the same key the register form uses.
        if (!TextUtils.isEmpty(message)) {
            bundle.putString("phone", message);
        }
        authFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment_container, authFragment)
                .commit();
    }

    /**
     * 注册完成后调用
     */
    public void onRegisterSuccess(JSONObject json) {
        // Events are posted before any navigation so subscribers refresh their login state first.
        EventBus.getDefault().post(new LoginOrOutEvent());
        EventBus.getDefault().post(new RefreshAlertEvent());


        Util.uploadPushId(this);

        Map<String, String> trackingInfo = new HashMap<>();
        trackingInfo.put("status", "成功");

        trackingInfo.putAll(DetectEmulatorUtil.collectEmulatorInfo(this));

        // register_result is tracked only when the response flags need_tracking_channel;
        // optBoolean gives false when the key is absent.
        if (json.optBoolean("need_tracking_channel")) {
            TrackingUtil.trackEvent(this, "register_result", trackingInfo);
        }

        // A callback URL outranks every other route; this path finishes without setResult, so the
        // caller receives the default cancelled result.
        if (!TextUtils.isEmpty(callbackUrl)) {
            ContextUtil.openUrl(this, callbackUrl);
            finish();
        } else if (this.product != null) {

            // product is inherited; when set, the screen closes only after the delayed real-name
            // launch.
            setResult(RESULT_OK);
            showRegisterSuccessAndLaunchRealName();

        } else {
            // Matched case-insensitively, so "Guide" also goes to the home tab.
            if ("guide".equalsIgnoreCase(registerType)) {
                goToHomeTab();
                setResult(RESULT_OK);
                finish();
            } else {
                if (whereUrlFrom == 1) {
                    // With a null default, a missing key yields null; the web URL path then
                    // finishes without setting RESULT_OK.
                    String stimulateBuyUrl = json.optString("stimulate_buy_url", null);
                    if (!TextUtils.isEmpty(stimulateBuyUrl)) {
                        ContextUtil.openWebUrl(this, stimulateBuyUrl, whereUrlFrom);
                    } else {
                        // nextTarget is inherited and is not cleared here.
                        if ("go_reminder_setting".equalsIgnoreCase(nextTarget)) {
                            startActivity(new Intent(this, AlarmSettingActivity.class));
                        }

                        setResult(RESULT_OK);
                    }
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        }
    }

    /**
     * 登陆完成后调用
     */
    public void onLoginSuccess(JSONObject jsonObject) {
        EventBus.getDefault().post(new LoginOrOutEvent());
        EventBus.getDefault().post(new RefreshAlertEvent());
        Map<String, String> trackingInfo = new HashMap<>();
        trackingInfo.putAll(DetectEmulatorUtil.collectEmulatorInfo(this));
        TrackingUtil.trackEvent(this, "login_result", trackingInfo);

        // If push is stopped it is resumed, and the event is reported with the device id and
        // model.
        if (JPushInterface.isPushStopped(this)) {
            Util.resumePush(this);

            Map<String, String> m = new HashMap<>();
            m.put("device_guid", QxfApplication.deviceGuid);
            m.put("ro.product.model", Build.MODEL);
            TCAgent.onEvent(this, "极光推送", "push_stop_work", m);
        }

        Util.uploadPushId(this);

        if (!TextUtils.isEmpty(callbackUrl)) {
            ContextUtil.openUrl(this, callbackUrl);
            finish();
        } else {
            // go_my_account is cleared to "" once acted on, while go_reminder_setting stays set.
            if ("go_my_account".equalsIgnoreCase(nextTarget)) {
                nextTarget = "";
                startActivity(new Intent(this, MyAccountActivity.class));
            } else if ("go_reminder_setting".equalsIgnoreCase(nextTarget)) {
                startActivity(new Intent(this, AlarmSettingActivity.class));
            }

            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 跳转到忘记密码页面
     */
    public void startResetPassword(String phoneNumber, User user) {
        Class<? extends BaseActivity> clazz = ResetLoginPasswordActivity.class;
        requestAndOpenActivity(phoneNumber, 2, clazz, user);
    }

    /**
     * 注册完成后提示，并延迟跳转
     */
    private void showRegisterSuccessAndLaunchRealName() {

        showToast("注册成功", Toast.LENGTH_SHORT);

        // Runs 1000 ms later on the inherited handler, giving the success toast time to show
        // before the real-name screen opens and this one finishes.
        handler.postDelayed(() -> {
            Intent intent = new Intent();
            putCommonExtras(intent);
            launchRealName(intent);
            finish();
        }, 1000);
    }

    // Display toast

    @Override
    public void showToast(String info, int duration) {
        // A toast with a custom layout, centred on screen, replaces the inherited toast style.
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.view_login_toast, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_toast_content);
        tv.setText(info);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
