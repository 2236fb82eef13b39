/*
 * Runs a phone-and-password sign-in screen, where text watchers keep the login button enabled only
 * while both fields pass the RuleUtil checks. A click first sends the phone number to
 * UserHttper.checkPhone, and its reply decides what happens next. A registered number goes to the
 * password login, to a voice-code dialog first, or, on the forgot-password path, to the activity's
 * reset-password screen. An unknown number opens a prompt to register, and codes 1502 and 1503
 * open a picture-captcha dialog whose submit repeats checkPhone with the typed text. The progress,
 * captcha and voice dialogs are fields shared by all these callbacks, and loginType is carried
 * through every retry so a captcha round returns to the flow that started it.
 */
package com.dranevex.zhiwang.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.register.LoginRegisterActivity;
import com.dranevex.zhiwang.bean.CaptchaBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.CaptchaDialog;
import com.dranevex.zhiwang.dialog.PhoneExistDialog;
import com.dranevex.zhiwang.dialog.VoiceVerificationDialog;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.PhoneTextWatcher;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录Fragment
 */
@Layout(R.layout.fragment_login)
public class LoginFragment extends BaseAuthFragment implements View.OnClickListener {

    /**
     * Passed as loginType through requestLogin, showCaptchaDialog and reloadCaptcha, so the
     * checkPhone reply knows whether to log in or to open password reset.
     */
    private static final int LOGIN_TYPE_LOGIN = 0;
    private static final int LOGIN_TYPE_RESET_PASSWORD = 1;

    /**
     * 手机
     */
    @InjectView(R.id.edit_phone) private ClearableEditText editPhone;
    /**
     * 密码
     */
    @InjectView(R.id.edit_password) private ClearableEditText editPassword;
    /**
     * 登录
     */
    @InjectView(R.id.btn_login) private Button btnLogin;
    /**
     * 忘记密码
     */
    @InjectView(R.id.tv_forget_password) private TextView tvForgetPassword;
    /**
     * 放于底部的电话号
     */
    @InjectView(R.id.tv_bottom_phone) private TextView tvBottomPhone;

    /**
     * Set in initView from getActivity(); every toast, dialog and navigation call goes through it,
     * so initView must run before any click or callback.
     */
    private LoginRegisterActivity loginActivity;

    /**
     * 语音验证码对话框
     */
    private VoiceVerificationDialog voiceVerificationDialog;

    /**
     * Read from the arguments under "register_type" and forwarded unchanged to each checkPhone
     * request; it stays null when the fragment has no arguments.
     */
    private String registerType;

    /**
     * Shared by requestLogin and loginWithPassword. In requestLogin it stays open when the reply
     * leads straight to loginWithPassword, which then reuses it instead of opening a second one.
     */
    private Dialog loginProgressDialog;

    /**
     * 验证码对话框
     */
    private CaptchaDialog captchaDialog;

    @Override
    public void initView() {
        // The cast requires the fragment to be hosted by LoginRegisterActivity; any other host
        // throws ClassCastException here.
        loginActivity = (LoginRegisterActivity) getActivity();
        TrackingUtil.trackPageStart(loginActivity, getString(R.string.login));

        // 添加手机输入监听
        editPhone.addTextChangedListener(new PhoneTextWatcher(editPhone));
        // 添加输入框监听
        editPhone.addTextChangedListener(new LoginTextWatcher());
        // Both fields get this watcher, so an edit in either one re-evaluates the button through
        // updateLoginButton.
        editPassword.addTextChangedListener(new LoginTextWatcher());

        // 追踪手机号和密码输入
        Map<String, String> phoneExtra = new HashMap<>();
        phoneExtra.put("page", getString(R.string.login));
        phoneExtra.put("process", getString(R.string.login));
        ContextUtil.trackTextInput(loginActivity, editPhone, "input", "手机号码", phoneExtra);

        // The same extras map tags both the phone and the password input with the login page and
        // process.
        ContextUtil.trackTextInput(loginActivity, editPassword, "input", "登录密码", phoneExtra);
        // Arguments are optional; without them no phone is prefilled, no keyboard is raised and
        // registerType stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            registerType = bundle.getString("register_type");
            String phone = bundle.getString("phone");
            if (!TextUtils.isEmpty(phone)) {
                // Setting the text runs both watchers, so updateLoginButton checks the prefilled
                // number at once; focus then moves to the password field after a 300 ms post on
                // handler.
                editPhone.setText(phone);
                // 手机号不为空，弹出密码输入键盘
                handler.postDelayed(() -> {
                    editPassword.requestFocus();
                    showKeyboard(editPassword);
                }, 300L);
            } else {
                // 手机号为空，弹出手机号输入键盘
                handler.postDelayed(() -> {
                    editPhone.requestFocus();
                    showKeyboard(editPhone);
                }, 300L);
            }
        }

        btnLogin.setOnClickListener(this);
        tvForgetPassword.setOnClickListener(this);
        tvBottomPhone.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TrackingUtil.trackPageEnd(loginActivity, getString(R.string.login));
    }

    /**
     * Spaces are stripped before validation, so "138 0013 8000" is checked as "13800138000", 11
     * characters. The format toast needs the phone field to be focused and at least 11 characters
     * long, so partial typing and password edits never trigger it.
     */
    private void updateLoginButton() {
        String phone = editPhone.getText().toString().replace(" ", "");
        boolean phoneEnable = RuleUtil.isValidPhone(phone);
        if (!phoneEnable && editPhone.isFocused() && phone.length() >= 11) {
            loginActivity.showToastResource(R.string.phone_format_error, 0);
        }
        boolean passwordEnable = RuleUtil.isValidPassword(editPassword.getText().toString());

        // The button is enabled only when both checks pass; it is this gate that lets the click
        // handler skip validation for the login case.
        btnLogin.setEnabled(phoneEnable && passwordEnable);
    }

    /**
     * Paired with onKeyboardHidden, which restores the hotline, so the bottom link is hidden only
     * while the keyboard is up.
     */
    @Override
    protected void onKeyboardShown() {
        // 隐藏客服热线
        tvBottomPhone.setVisibility(View.GONE);
    }

    @Override
    protected void onKeyboardHidden() {
        // 显示客服热线
        tvBottomPhone.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The forgot-password link is always clickable, unlike the gated login button, so its case
        // validates the phone before calling requestLogin.
        switch (v.getId()) {
            case R.id.btn_login:
                TrackingUtil.trackClick(loginActivity, getString(R.string.next));
                // 登录
                requestLogin(null, LOGIN_TYPE_LOGIN);
                break;
            case R.id.tv_forget_password:
                // 忘记密码
                TrackingUtil.trackClick(loginActivity, getString(R.string.forget_login_password));
                if (validatePhoneForPasswordReset()) {
                    requestLogin(null, LOGIN_TYPE_RESET_PASSWORD);
                }
                break;
            case R.id.tv_bottom_phone:
                IntentUtil.callPhone(loginActivity, getString(R.string.service_phone_number));
                break;
        }
    }

    /**
     * 忘记密码，检查手机号码是否正确输入
     */
    private boolean validatePhoneForPasswordReset() {
        // Spaces are stripped as in updateLoginButton. An invalid number opens one of two message
        // dialogs, one for an empty field and one for a wrong format, and returns false so no
        // request is sent.
        String phone = editPhone.getText().toString().replace(" ", "");
        if (RuleUtil.isValidPhone(phone)) {
            return true;
        }

        if (TextUtils.isEmpty(phone)) {
            DialogUtil.buildMessageDialogRes(loginActivity, "忘记密码需要手机号，请先输入手机号", R.string.bt_confirm, null);
        } else {
            DialogUtil.buildMessageDialogRes(loginActivity, "忘记密码需要正确格式的手机号，请先输入正确的手机号", R.string.bt_confirm, null);
        }
        return false;

    }

    /**
     * 登录 or 忘记密码
     *
     * @param captcha 图形验证码
     */
    private void requestLogin(String captcha, final int loginType) {
        // Closing any showing progress dialog first keeps repeated calls, such as a captcha
        // resubmission, from stacking dialogs.
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
        loginProgressDialog = DialogUtil.showProgressDialog(loginActivity);

        final String phone = editPhone.getText().toString().replace(" ", "");

        // captcha is null on the first attempt and holds the typed text when the captcha dialog
        // resubmits.
        UserHttper.checkPhone(phone, captcha, registerType, 1,
                new ResponseListener(loginActivity, null) {
                    @Override
                    protected void onSuccess(JSONObject result) {
                        // A missing return_code defaults to -1, which falls to the last branch and
                        // only shows return_message if there is one.
                        int returnCode = result.optInt("return_code", -1);
                        String returnMessage = result.optString("return_message");
                        // 检查是否返回图形验证码，或者需要图形验证码
                        if (returnCode == 0) {
                            boolean exist = result.optBoolean("exist");
                            if (exist) {
                                String voiceAuth = result.optString("voice_auth");
                                if (loginType == LOGIN_TYPE_LOGIN) {
                                    // 检查是否有语音验证码认证
                                    if (!TextUtils.isEmpty(voiceAuth)) {
                                        // The progress dialog is closed before the voice dialog
                                        // opens; when voice_auth is empty it stays open for
                                        // loginWithPassword to reuse.
                                        loginProgressDialog.dismiss();
                                        // voice_auth arrives as a JSON string; if parsing yields
                                        // null, showVoiceVerification returns without showing
                                        // anything.
                                        KeyValue keyValue = GsonUtil.fromJson(voiceAuth, KeyValue.class);
                                        showVoiceVerification(phone, keyValue);
                                    } else {
                                        loginWithPassword(null);
                                    }
                                } else {
                                    loginProgressDialog.dismiss();
                                    // On the reset path the user object is parsed and given the
                                    // stripped phone; a null user is still passed to
                                    // startResetPassword.
                                    User user = GsonUtil.fromJson(result.optString("user"), User.class);
                                    if (user != null) {
                                        user.mobile_phone = phone;
                                    }
                                    // 已注册，跳转到重设密码
                                    loginActivity.startResetPassword(phone, user);
                                }
                            } else {
                                // An unknown number leads to the register prompt on both the login
                                // and the reset path.
                                loginProgressDialog.dismiss();
                                // 该手机号尚未注册
                                showPhoneNotRegistered(phone);
                            }
                        } else if (returnCode == 1503 || returnCode == 1502) {
                            // Both codes open the captcha dialog; for 1502 showCaptchaDialog also
                            // toasts returnMessage.
                            loginProgressDialog.dismiss();
                            // A missing captcha object becomes an empty string, and a null bean
                            // makes showCaptchaDialog return without showing anything.
                            CaptchaBean captchaBean = GsonUtil.fromJson(result.optString("captcha", ""), CaptchaBean.class);
                            showCaptchaDialog(captchaBean, returnCode, returnMessage, loginType);
                        } else {
                            loginProgressDialog.dismiss();
                            if (!TextUtils.isEmpty(returnMessage)) {
                                loginActivity.showToast(returnMessage, 0);
                            }
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError volleyError) {
                        // Network errors close the progress dialog; returning false leaves further
                        // error handling to ResponseListener.
                        loginProgressDialog.dismiss();
                        return false;
                    }
                });
    }

    /**
     * 显示图形验证码对话框
     */
    private void showCaptchaDialog(final CaptchaBean captchaBean, int returnCode, String returnMessage, final int loginType) {
        // A null bean shows nothing; the progress dialog has already been closed by the caller.
        if (captchaBean == null) {
            return;
        }

        // The dialog is created once and reused. Each call resets its image, texts and listeners,
        // so nothing from an earlier captcha carries over.
        if (captchaDialog == null) {
            captchaDialog = new CaptchaDialog(loginActivity);
        }
        // The old picture is cleared so the dialog shows no image until the new bitmap arrives.
        captchaDialog.setCaptchaImage((android.graphics.Bitmap) null);
        captchaDialog.setTitle(captchaBean.title);
        captchaDialog.setInputHint(captchaBean.input_tip);
        captchaDialog.setSubmitText(captchaBean.button_tip);

        if (returnCode == 1502) {
            loginActivity.showToast(returnMessage, 0);
        }
        // 点击刷新
        captchaDialog.setCaptchaImageListener(v -> {
            reloadCaptcha(captchaBean, loginType);
        });

        // 手动清除图形验证码缓存
        RequestManager.getImageCache().removeBitmap(captchaBean.source_url);

        // With the cached bitmap for source_url removed, the loader cannot hand back the earlier
        // picture for the same URL and must download a new one.
        RequestManager.getImageLoader().get(captchaBean.source_url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                // Volley's ImageLoader may call onResponse right away with a null bitmap before
                // the download finishes, so null is ignored.
                Bitmap bitmap = response.getBitmap();
                if (bitmap == null) {
                    return;
                }
                captchaDialog.setCaptchaImage(BitmapResizeUtil.scaleByScreenWidth(loginActivity, bitmap, 720));
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed image load closes the dialog, so the user must start the action again.
                captchaDialog.dismiss();
                loginActivity.showToast("图形验证码加载失败,请稍候重新加载", 0);
            }
        });

        // Submitting repeats checkPhone with the typed text and the same loginType; a new 1502 or
        // 1503 reply reopens this same dialog with fresh contents.
        captchaDialog.setSubmitListener(v -> {
            requestLogin(captchaDialog.getInputText(), loginType);
            captchaDialog.dismiss();
        });
        captchaDialog.show();
    }

    /**
     * 重新加载图形验证码
     */
    private void reloadCaptcha(final CaptchaBean captchaBean, int loginType) {
        // Asks reload_url for a new image address; a null bean does nothing.
        if (captchaBean == null) {
            return;
        }
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.getImageCache().removeBitmap(captchaBean.source_url);
        RequestManager.request(0, captchaBean.reload_url, params,
                new ResponseListener(loginActivity, null) {
                    @Override
                    protected void onSuccess(JSONObject result) {
                        int returnCode = result.optInt("return_code", -1);
                        if (returnCode == 0) {
                            String sourceUrl = result.optString("source_url", "");
                            String reloadUrl = result.optString("reload_url", "");

                            // The bean is changed in place, and the refresh listener holds this
                            // same object, so the next tap uses the new reload_url.
                            captchaBean.source_url = sourceUrl;
                            captchaBean.reload_url = reloadUrl;
                            RequestManager.getImageLoader().get(captchaBean.source_url, new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                                    Bitmap bitmap = response.getBitmap();
                                    if (bitmap == null) {
                                        return;
                                    }
                                    captchaDialog.setCaptchaImage(BitmapResizeUtil.scaleByScreenWidth(loginActivity, bitmap, 720));
                                }

                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    captchaDialog.dismiss();
                                    loginActivity.showToast("图形验证码加载失败,请稍候重新加载", 0);
                                }
                            });
                        } else if (returnCode == 1504) {
                            // For 1504 the captcha dialog closes, and the alert's button restarts
                            // requestLogin with no captcha and the original loginType.
                            if (captchaDialog != null) {
                                captchaDialog.dismiss();
                                DialogUtil.createAlertBuilder(loginActivity)
                                        .setMessage("操作超时,请关闭对话框重新请求")
                                        .setPositiveButton("知道啦", (dialog, which) -> {
                                            requestLogin(null, loginType);
                                        })
                                    .create()
                                    .show();
                            }
                        } else {
                            String returnMessage = result.optString("return_message");
                            // Any other code toasts its message, except code 3, whose message is
                            // never shown.
                            if (!TextUtils.isEmpty(returnMessage) && returnCode != 3) {
                                loginActivity.showToast(returnMessage, 0);
                            }
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError volleyError) {
                        return false;
                    }
                });
    }

    /**
     * 显示语音验证码窗口
     *
     * @param phone   手机号码
     * @param keyValue 语音验证码响应
     */
    private void showVoiceVerification(final String phone, KeyValue keyValue) {
        if (keyValue == null) {
            return;
        }
        // The countdown defaults to 30 seconds: an extra of "45" gives 45, while "abc" or null
        // makes parseInt throw NumberFormatException and keeps 30.
        int time = 30;
        try {
            time = Integer.parseInt(keyValue.extra);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The dialog is built again whenever it is not showing, so phone, key, value, countdown
        // and unit come from the latest call.
        if (voiceVerificationDialog == null || !voiceVerificationDialog.isShowing()) {
            // key becomes the message, value the error text and unit the phone number the dialog
            // shows.
            voiceVerificationDialog = new VoiceVerificationDialog(loginActivity)
                    .setMessage(keyValue.key)
                    .setErrorMessage(keyValue.value)
                    .setCountdownSeconds(time)
                    .setPhoneNumber(keyValue.unit)
                    .setOnActionListener(new VoiceVerificationDialog.OnActionListener() {
                        @Override
                        public void onResend() {
                            // 语音验证码
                            UserHttper.requestVoiceCode(phone, null, 1, new ResponseListener(loginActivity, DialogUtil.showProgressDialog(loginActivity)) {
                                @Override
                                protected void onSuccess(JSONObject result) {
                                    // optInt without a default gives 0 for a missing code, which
                                    // counts as success, so no toast appears.
                                    int returnCode = result.optInt("return_code");
                                    String returnMessage = result.optString("return_message");
                                    if (returnCode != 0) {
                                        loginActivity.showToast(returnMessage, 0);
                                    }
                                }

                                @Override
                                protected boolean interceptError(VolleyError volleyError) {
                                    return false;
                                }
                            });
                        }

                        @Override
                        public void onConfirm(String code) {
                            // The spoken code goes to loginWithPassword; the voice dialog stays
                            // open until a successful login closes it.
                            loginWithPassword(code);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        // A call made while the dialog is already showing leaves that dialog as it is.
        if (!voiceVerificationDialog.isShowing()) {
            voiceVerificationDialog.show();
        }
    }

    private void loginWithPassword(String code) {
        // Creates a progress dialog when none is showing. Otherwise the showing one is reused.
        if (loginProgressDialog == null || !loginProgressDialog.isShowing()) {
            loginProgressDialog = DialogUtil.showProgressDialog(loginActivity);
        }
        // The phone and password are read again at call time, so edits made while a dialog was
        // open are used.
        String phone = editPhone.getText().toString().replace(" ", "");
        String password = editPassword.getText().toString();
        // The password is sent only as Md5Util.md5WithSalt of the typed text; code is null for a
        // plain login and holds the voice code otherwise.
        UserHttper.login(phone, Md5Util.md5WithSalt(password), code,
                new ResponseListener(loginActivity, null) {
                    @Override
                    protected void onSuccess(JSONObject result) {
                        loginProgressDialog.dismiss();
                        int returnCode = result.optInt("return_code", -1);
                        String returnMessage = result.optString("return_message");
                        // The session id and user are stored in QxfApplication before
                        // onLoginSuccess notifies the activity.
                        if (returnCode == 0) {
                            String sessionId = result.optString("session_id");
                            User user = GsonUtil.fromJson(result.optString("user", ""), User.class);

                            QxfApplication.setSessionId(sessionId);
                            QxfApplication.setCurrentUser(user);
                            // The voice dialog is closed only on success; after a failure it stays
                            // open so the user can retry the code.
                            if (voiceVerificationDialog != null && voiceVerificationDialog.isShowing()) {
                                voiceVerificationDialog.dismiss();
                            }

                            // 登录成功
                            loginActivity.onLoginSuccess(result);
                        } else if (!TextUtils.isEmpty(returnMessage)) {
                            loginActivity.showToast(returnMessage, 0);
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError volleyError) {
                        loginProgressDialog.dismiss();
                        return false;
                    }
                });
    }

    /**
     * 显示该手机未注册，比如从登录界面点忘记密码进入时，如果没有注册，就弹出对话框提示去注册
     */
    private void showPhoneNotRegistered(final String phone) {
        // A new dialog is built on each call. Cancel clears both fields and refocuses the phone,
        // showing the keyboard after 100 ms; confirm hands the number to showRegisterForm.
        final PhoneExistDialog dialog = new PhoneExistDialog(loginActivity);
        dialog.setMessage("该手机号尚未注册");
        dialog.setCancelText("更换手机号");
        dialog.setConfirmText("去注册");
        dialog.setCancelListener(v -> {
            // 更换手机号
            editPassword.setText("");
            editPhone.setText("");
            editPhone.requestFocus();
            handler.postDelayed(() -> {
                showKeyboard(editPhone);
            }, 100L);
        });
        dialog.setConfirmListener(v -> {
            // 去注册
            loginActivity.showRegisterForm(phone);
        });
        dialog.show();
    }

    /**
     * Only afterTextChanged acts, running updateLoginButton after each edit; the other two
     * callbacks are empty.
     */
    private class LoginTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButton();
        }
    }

}
