/*
 * Runs the phone-number sign-up screen: the user enters a phone number, requests an SMS or voice
 * code, sets a password and submits, and the screen then stores the returned session and user.
 * Three text watchers and the protocol checkbox all feed updateRegisterButton, which turns the
 * get-code link and the register button on or off. A code request may come back asking for an
 * image captcha; showCaptcha and refreshCaptcha then run a loop that calls requestSmsCode again
 * with the typed answer. The fields smsWaiting, countDownTimer and msgAlert are shared between the
 * code request, the countdown and the give-up dialog. initView registers an SMS receiver and
 * onDestroyView unregisters it, so the two calls must stay paired.
 */
package com.dranevex.zhiwang.fragment;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.register.LoginRegisterActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.CaptchaBean;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.CaptchaDialog;
import com.dranevex.zhiwang.dialog.PhoneExistDialog;
import com.dranevex.zhiwang.http.ConfigHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.receiver.SMSBroadcastReceiver;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.PhoneTextWatcher;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.MIUIUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SMSUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.fragment_register)
public class RegisterFragment extends BaseAuthFragment implements View.OnClickListener {

    @InjectView(R.id.scroll_view)
    private ScrollView scrollView;
    @InjectView(R.id.linear_register_guide)
    private LinearLayout guideLayout;
    @InjectView(R.id.tv_register_award)
    private TextView awardText;
    @InjectView(R.id.iv_gift)
    private ImageView giftImage;

    @InjectView(R.id.edit_phone)
    private ClearableEditText phoneEdit;
    @InjectView(R.id.edit_sms_code)
    private ClearableEditText smsCodeEdit;
    @InjectView(R.id.edit_password)
    private ClearableEditText passwordEdit;
    @InjectView(R.id.view_protocol)
    private ProtocolView protocolView;

    @InjectView(R.id.tv_get_sms_code)
    private TextView getSmsCodeText;
    @InjectView(R.id.tv_cannot_receive_sms_code)
    private TextView cannotReceiveSmsText;
    @InjectView(R.id.tv_bottom_phone)
    private TextView servicePhoneText;

    @InjectView(R.id.btn_register)
    private Button registerButton;

    /**
     * True from startCountdown until the timer's onFinish. While it is set the get-code link stays
     * disabled and the give-up dialog shows the wait-for-SMS text.
     */
    private boolean smsWaiting;
    private CountDownTimer countDownTimer;
    private LoginRegisterActivity loginActivity;
    private CaptchaDialog captchaDialog;
    /**
     * Read from the fragment arguments and passed unchanged to the SMS, voice-code and register
     * requests. It stays null when no arguments were supplied.
     */
    private String registerType;
    /**
     * Optional server alert parsed from a successful SMS-code response. The give-up dialog uses
     * its texts once the user has typed something into the code field.
     */
    private MsgAlert msgAlert;
    private SMSBroadcastReceiver smsReceiver;

    @Override
    public void initView() {
        loginActivity = (LoginRegisterActivity) getActivity();

        TrackingUtil.trackPageStart(loginActivity, getString(R.string.register));

        // Shows cached config right away, or hides the protocol row until the config request
        // answers.
        loadAboutUsUrls();
        // Registered before the validating watcher, so it receives each edit first. The validator
        // strips spaces anyway.
        phoneEdit.addTextChangedListener(new PhoneTextWatcher(phoneEdit));
        // Each field gets its own watcher instance. All of them only call updateRegisterButton
        // after a change.
        phoneEdit.addTextChangedListener(new RegisterMessageTextWatcher());
        smsCodeEdit.addTextChangedListener(new RegisterMessageTextWatcher());
        passwordEdit.addTextChangedListener(new RegisterMessageTextWatcher());

        // Without arguments no field gets focus and registerType stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            registerType = bundle.getString("register_type");
            String phone = bundle.getString("phone");
            if (!TextUtils.isEmpty(phone)) {
                // A phone number that was passed in needs only the code next. The 300 ms delay
                // lets the view settle before the keyboard is requested.
                phoneEdit.setText(phone);
                handler.postDelayed(() -> {
                    smsCodeEdit.requestFocus();
                    showKeyboard(smsCodeEdit);
                }, 300);
            } else {
                handler.postDelayed(() -> {
                    phoneEdit.requestFocus();
                    showKeyboard(phoneEdit);
                }, 300);
            }
        }
        getSmsCodeText.setOnClickListener(this);
        cannotReceiveSmsText.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        servicePhoneText.setOnClickListener(this);

        // Unchecking the agreement disables the register button immediately.
        protocolView.setOnCheckedChangeListener((button, isChecked) -> updateRegisterButton());

        Map<String, String> params = new HashMap<>();
        params.put("page", getString(R.string.register));
        params.put("process", getString(R.string.login));
        ContextUtil.trackTextInput(loginActivity, phoneEdit, "input", "手机号码", params);
        ContextUtil.trackTextInput(loginActivity, smsCodeEdit, "input", "短信验证码", params);
        ContextUtil.trackTextInput(loginActivity, passwordEdit, "input", "登录密码", params);

        // 收验证码
        smsReceiver = new SMSBroadcastReceiver();
        // Listens for incoming SMS broadcasts so a received code can be filled in without the user
        // typing it. This receiver must be unregistered in onDestroyView.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(Integer.MAX_VALUE);
        loginActivity.registerReceiver(smsReceiver, intentFilter);
        smsReceiver.setMessageListener(messageText -> {
            // Messages with no extractable code are ignored. Otherwise the code fills the field,
            // which fires its watcher, and focus moves on to the password.
            String smsCode = SMSUtil.extractCode(messageText);
            if (!TextUtils.isEmpty(smsCode)) {
                smsCodeEdit.setText(smsCode);
                passwordEdit.requestFocus();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TrackingUtil.trackPageEnd(loginActivity, getString(R.string.register));
        // Matches the registerReceiver call in initView. Leaving it out would keep the receiver
        // registered on the activity after the view is gone.
        loginActivity.unregisterReceiver(smsReceiver);

        if (countDownTimer != null) {
            // Stops onTick and onFinish from touching views after they are destroyed.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Recomputes both buttons from the current field contents. It runs after every edit and every
     * checkbox change, and when the countdown ends.
     */
    private void updateRegisterButton() {
        // Spaces are stripped, so a formatted entry such as "138 0000 0000" is checked as its 11
        // digits.
        String phone = phoneEdit.getText().toString().replace(" ", "");
        boolean isPhoneValid = RuleUtil.isValidPhone(phone);
        // The toast appears only once at least 11 digits are typed into the focused field.
        // Shorter, still-incomplete numbers get no warning, and the toast repeats on each further
        // edit while the number stays invalid.
        if (!isPhoneValid && phoneEdit.isFocused() && phone.length() >= 11) {
            loginActivity.showToastResource(R.string.phone_format_error, Toast.LENGTH_SHORT);
        }
        // Resending is blocked during the countdown even if the number is valid.
        getSmsCodeText.setEnabled(isPhoneValid && !smsWaiting);
        boolean isSmsCodeValid = RuleUtil.isSmsCodeValid(smsCodeEdit.getText().toString());
        boolean isPasswordValid = RuleUtil.isValidPassword(passwordEdit.getText().toString());
        boolean isChecked = protocolView.isChecked();
        // All four conditions must hold. When the protocol row is hidden it is forced to checked,
        // so it never blocks registration.
        registerButton.setEnabled(isPhoneValid && isSmsCodeValid && isPasswordValid && isChecked);
    }

    private void loadAboutUsUrls() {
        // Config saved by an earlier run is used as is and no request is made.
        AboutUsUrls aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();
        if (aboutUsUrls != null) {
            renderAboutUsUrls(aboutUsUrls);
        } else {
            // Renders the no-config state first so the screen is usable while the request is in
            // flight.
            renderAboutUsUrls(null);

            ConfigHttper.requestConfig(new ResponseListener(loginActivity, null) {
                @Override
                public void onSuccess(JSONObject response) {
                    // Only return_code 0 is parsed. It is then cached for later visits and
                    // rendered in place of the empty state.
                    int returnCode = response.optInt("return_code");
                    if (returnCode == 0) {
                        AboutUsUrls aboutUsUrls = GsonUtil.fromJson(response.toString(), AboutUsUrls.class);
                        SharedPrefsUtil.saveAboutUsUrls(aboutUsUrls);
                        renderAboutUsUrls(aboutUsUrls);
                    }
                }

                @Override
                public boolean interceptError(VolleyError error) {
                    // Returns true, unlike the other listeners in this class, which all return
                    // false.
                    return true;
                }
            });
        }
    }

    private void renderAboutUsUrls(AboutUsUrls urls) {
        if (urls == null) {
            guideLayout.setVisibility(View.GONE);
            // With no URLs there is nothing to link to. The box is checked before it is hidden so
            // updateRegisterButton still accepts the form.
            protocolView.setChecked(true);
            protocolView.setVisibility(View.GONE);
            return;
        }

        protocolView.setVisibility(View.VISIBLE);
        protocolView.setChecked(true);
        CharSequence chars;
        // Without a privacy-policy URL the single-link text is used. Otherwise the two-link text
        // is used, and the second highlight is applied to the output of the first so both
        // clickable spans survive.
        if (TextUtils.isEmpty(urls.zhiwang_privacy_policy_url)) {
            String resource = getString(R.string.agree_register);
            chars = Util.highlightClickableText(loginActivity, resource, "《云帆用户协议》", urls.user_protocol_url);
        } else {
            String resource = getString(R.string.agree_register2);
            CharSequence chars2 = Util.highlightClickableText(loginActivity, resource, "《云帆用户协议》", urls.user_protocol_url);
            chars = Util.highlightClickableText(loginActivity, chars2, "《云帆隐私政策》", urls.zhiwang_privacy_policy_url);
        }

        TextView textView = protocolView.getTextView();
        textView.setText(chars);
        // Clickable spans only receive taps when a link movement method is set on the TextView.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The bonus banner appears only when the server supplies bonus text, which is inserted
        // into the fixed prefix.
        if (TextUtils.isEmpty(urls.register_bonus_str)) {
            guideLayout.setVisibility(View.GONE);
        } else {
            guideLayout.setVisibility(View.VISIBLE);
            awardText.setText(String.format("注册即送%s", urls.register_bonus_str));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_register:
                TrackingUtil.trackClick(loginActivity, getString(R.string.next));
                String password = passwordEdit.getText().toString();
                // This is a second password check on top of RuleUtil.isValidPassword, which
                // already gated the button. A failure shows Util.passwordError and sends nothing.
                if (!Util.validatePassword(password)) {
                    DialogUtil.showMessage(loginActivity, Util.passwordError);
                    return;
                }
                submitRegister();
                break;
            case R.id.tv_get_sms_code:
                TrackingUtil.trackClick(loginActivity, getString(R.string.get_sms_code));
                // The first request carries no captcha. A captcha answer is sent only from the
                // captcha dialog's submit.
                requestSmsCode(null);
                break;
            case R.id.tv_cannot_receive_sms_code:
                TrackingUtil.trackClick(loginActivity, "收不到短信验证码");
                showSmsNotReceivedDialog();
                break;
            case R.id.tv_bottom_phone:
                IntentUtil.callPhone(loginActivity, getString(R.string.service_phone_number));
                break;
        }
    }

    // Intercepts leaving the page with a confirmation dialog.
    @Override
    public boolean isKeyboardOpen() {
        // Always shows the give-up dialog and reports the event as handled.
        showGiveUpDialog();
        return true;
    }

    @Override
    protected void onKeyboardShown() {
        // The 100 ms delay lets the layout resize for the keyboard. Scrolling by the gift image's
        // height moves that banner out of view, and hiding the service phone frees room for the
        // form.
        handler.postDelayed(() -> {
            servicePhoneText.setVisibility(View.GONE);
            scrollView.scrollTo(0, giftImage.getMeasuredHeight());
            scrollView.requestLayout();
        }, 100);
    }

    @Override
    protected void onKeyboardHidden() {
        // Undoes onKeyboardShown: the service phone returns and the view scrolls back to the top.
        servicePhoneText.setVisibility(View.VISIBLE);
        scrollView.scrollTo(0, 0);
        scrollView.requestLayout();
    }

    private void showGiveUpDialog() {
        String content;
        String cancel;
        String confirm;
        // Picks the dialog text by priority. The server alert comes first, but only when a code
        // has been typed and an alert was received; next comes the wait-for-SMS text during the
        // countdown; otherwise the fixed texts are used.
        if (!TextUtils.isEmpty(smsCodeEdit.getText()) && msgAlert != null) {
            content = msgAlert.message;
            cancel = msgAlert.close_tip;
            confirm = msgAlert.more_action_tip;
        } else if (smsWaiting) {
            content = getString(R.string.wait_sms_hint);
            cancel = getString(R.string.not_wait);
            confirm = getString(R.string.wait_her);
        } else {
            content = "确定放弃注册领福利？";
            cancel = "放弃注册";
            confirm = "继续注册";
        }
        final String finalContent = content;
        final String finalCancel = cancel;
        final String finalConfirm = confirm;
        // Attached to the negative button. It closes the whole activity, and its tracking label
        // joins the message and the button text.
        DialogInterface.OnClickListener keepListener = (dialog, which) -> {
            TrackingUtil.onEvent(loginActivity, "Click", finalContent + finalCancel);
            loginActivity.finish();
        };

        showDialog(DialogUtil
                .createAlertBuilder(loginActivity)
                .setMessage(content)
                .setNegativeButton(cancel, keepListener)
                .setPositiveButton(confirm, (dialog, which) -> {
                    // The positive button only records the click. The dialog closes and the user
                    // stays on the form.
                    TrackingUtil.onEvent(loginActivity, "Click", finalConfirm);
                })
                .create());
        TrackingUtil.onEvent(loginActivity, "Show", "放弃注册弹窗");
    }

    private void showSmsNotReceivedDialog() {
        String title = "收不到验证码？";
        String message = "验证码发送至您的手机\n1.请确认手机号是否有误。";
        // Only the second hint differs between MIUI and other systems. The first and third hints
        // are the same for both.
        if (MIUIUtil.isMiui()) {
            message += "\n2.在安全中心->骚扰拦截短信中查找验证码。";
        } else {
            message += "\n2.请查看短信是否被手机安全软件拦截。";
        }
        message += "\n3.使用语音验证码。";
        DialogUtil.createAlertBuilder(loginActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.bt_confirm, null)
                .setNegativeButton(R.string.use_voice_sms_code, (dialog, which) -> {
                    // The phone is checked when the voice option is tapped, not when the dialog
                    // opens, so edits made in between count.
                    String phone = phoneEdit.getText().toString().replace(" ", "");
                    if (!RuleUtil.isValidPhone(phone)) {
                        loginActivity.showToast("请先输入正确的手机号", Toast.LENGTH_SHORT);
                        return;
                    }

                    UserHttper.requestVoiceCode(phone, registerType, 0, new ResponseListener(loginActivity, DialogUtil
                            .showProgressDialog(loginActivity)) {
                        @Override
                        protected void onSuccess(JSONObject response) {
                            // A missing return_code becomes -1, so it falls through to the message
                            // toast.
                            int returnCode = response.optInt("return_code", -1);
                            String message = response.optString("return_message");
                            if (returnCode == 0) {
                                boolean exist = response.optBoolean("exist");
                                // An already registered number opens the phone-exists dialog and
                                // skips the toast. The number is re-read from the field at
                                // response time.
                                if (exist) {
                                    String phone = phoneEdit.getText().toString().replace(" ", "");
                                    showPhoneExistDialog(phone);
                                    return;
                                }

                                handler.postDelayed(() -> {
                                    smsCodeEdit.requestFocus();
                                    showKeyboard(smsCodeEdit);
                                }, 100);
                            }
                            // The server message is toasted both on success and on failure.
                            if (!TextUtils.isEmpty(message)) {
                                loginActivity.showToast(message, Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        protected boolean interceptError(VolleyError error) {
                            return false;
                        }
                    });
                })
                .show();
    }

    private void requestSmsCode(String captcha) {
        // Captured once and used later by the exists dialog, so later edits to the field do not
        // change the number it offers for login.
        final String phone = phoneEdit.getText().toString().replace(" ", "");
        UserHttper.sendSmsCode(phone, captcha, registerType, new ResponseListener(loginActivity, DialogUtil.showProgressDialog
                (loginActivity)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                String message = response.optString("return_message", "");
                if (returnCode == 0) {
                    boolean exist = response.optBoolean("exist");
                    if (!exist) {
                        cannotReceiveSmsText.setVisibility(View.VISIBLE);
                        // resend_interval is in seconds. A missing value gives 0, which
                        // startCountdown turns into 60 seconds.
                        long interval = response.optLong("resend_interval");
                        // Stored only when present, so an alert from an earlier request stays if a
                        // later response has none.
                        if (response.has("alert")) {
                            msgAlert = GsonUtil.fromJson(response.optString("alert"), MsgAlert.class);
                        }
                        if (!TextUtils.isEmpty(message)) {
                            loginActivity.showToast(message, Toast.LENGTH_SHORT);
                        }
                        startCountdown(interval);
                    } else {
                        showPhoneExistDialog(phone);
                    }
                } else if (returnCode == 1503 || returnCode == 1502) {
                    // The server asks for a graphic captcha before sending the SMS code
                    String captchaString = response.optString("captcha", "");
                    // If the captcha cannot be parsed into a bean, showCaptcha returns without
                    // showing anything.
                    CaptchaBean captcha = GsonUtil.fromJson(captchaString, CaptchaBean.class);
                    showCaptcha(captcha, returnCode, message);
                } else {
                    // Any other code only toasts the message, and the get-code link stays enabled
                    // for another try.
                    if (!TextUtils.isEmpty(message)) {
                        loginActivity.showToast(message, Toast.LENGTH_SHORT);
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
     * Moves focus to the code field and locks the get-code link for the server's resend interval.
     */
    private void startCountdown(long seconds) {
        smsCodeEdit.requestFocus();
        handler.postDelayed(() -> showKeyboard(smsCodeEdit), 100);
        getSmsCodeText.setEnabled(false);

        smsWaiting = true;
        // Example: seconds 45 gives a 45000 ms timer ticking each second, while 0 gives 60000 ms.
        // The label shows the whole seconds left, so 30500 ms remaining shows 30.
        countDownTimer = new CountDownTimer(seconds == 0 ? 60000 : seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getSmsCodeText.setText(getString(R.string.resend_sms_code_hint, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                smsWaiting = false;
                getSmsCodeText.setEnabled(true);
                // Re-runs updateRegisterButton so the link's enabled state again follows phone
                // validity rather than staying unconditionally enabled.
                getSmsCodeText.setText("重新获取");
                updateRegisterButton();
            }
        };
        countDownTimer.start();
    }

    private void showCaptcha(CaptchaBean captchaBean, int returnCode, String message) {
        if (captchaBean == null) {
            return;
        }

        // Created on first use and reused for each captcha round, so every setter below overwrites
        // the previous round's state.
        if (captchaDialog == null) {
            captchaDialog = new CaptchaDialog(loginActivity);
        }
        // Clears the old image so a stale captcha is not shown while the new one loads.
        captchaDialog.setCaptchaImage(null);
        captchaDialog.setTitle(captchaBean.title);
        captchaDialog.setInputHint(captchaBean.input_tip);
        captchaDialog.setSubmitText(captchaBean.button_tip);
        if (returnCode == 1502) {
            loginActivity.showToast(message, Toast.LENGTH_SHORT);
        }
        // Tapping the image fetches a new captcha through reload_url.
        captchaDialog.setCaptchaImageListener(view -> refreshCaptcha(captchaBean));

        // Evicts any cached bitmap for this URL so the loader downloads a fresh image instead of
        // reusing an earlier one.
        RequestManager.getImageCache().removeBitmap(captchaBean.source_url);
        RequestManager.getImageLoader().get(captchaBean.source_url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    // Wide images are scaled through scaleByScreenWidth before display; a null
                    // bitmap leaves the image empty.
                    Bitmap scaledBitmap = BitmapResizeUtil.scaleByScreenWidth(loginActivity, bitmap, 720);
                    captchaDialog.setCaptchaImage(scaledBitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed image load closes the dialog. The user must ask for a code again to
                // retry.
                captchaDialog.dismiss();
                loginActivity.showToast("图形验证码加载失败,请稍候重新加载", Toast.LENGTH_SHORT);
            }
        });

        captchaDialog.setSubmitListener(view -> {
            // Sends the typed answer with a new SMS-code request. If that response again asks for
            // a captcha, the same dialog instance is filled and shown again.
            requestSmsCode(captchaDialog.getInputText());
            captchaDialog.dismiss();
        });
        captchaDialog.show();
    }

    private void refreshCaptcha(CaptchaBean captchaBean) {
        if (captchaBean == null) {
            return;
        }
        // Uses the shared common parameters; the request goes to whatever reload_url the bean
        // currently holds.
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.getImageCache().removeBitmap(captchaBean.source_url);
        RequestManager.request(Request.Method.GET, captchaBean.reload_url, params, new ResponseListener(loginActivity, null) {
            @Override
            protected void onSuccess(JSONObject response) {
                int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    String sourceUrl = response.optString("source_url", "");
                    String reloadUrl = response.optString("reload_url", "");
                    // Updates the bean in place, so the next tap on the image reloads from the new
                    // URL. The old URL's cache entry was already evicted before this request.
                    captchaBean.source_url = sourceUrl;
                    captchaBean.reload_url = reloadUrl;
                    RequestManager.getImageLoader().get(captchaBean.source_url, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null) {
                                Bitmap scaledBitmap = BitmapResizeUtil.scaleByScreenWidth(loginActivity, bitmap, 720);
                                captchaDialog.setCaptchaImage(scaledBitmap);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            captchaDialog.dismiss();
                            loginActivity.showToast("图形验证码加载失败,请稍候重新加载", Toast.LENGTH_SHORT);
                        }
                    });
                } else if (returnCode == 1504) {
                    if (captchaDialog != null) {
                        captchaDialog.dismiss();
                        DialogUtil.createAlertBuilder(loginActivity)
                                .setMessage("操作超时,请关闭对话框重新请求")
                                .setPositiveButton("知道啦", (dialog, which) -> {
                                    requestSmsCode(null);
                                })
                                .create()
                                .show();
                    }
                } else {
                    String message = response.optString("return_message");
                    // Code 3 is never toasted. Every other failure with a message is.
                    if (!TextUtils.isEmpty(message) && returnCode != 3) {
                        loginActivity.showToast(message, Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void showPhoneExistDialog(String phone) {
        PhoneExistDialog existDialog = new PhoneExistDialog(loginActivity);
        existDialog.setMessage("该手机号已注册");
        existDialog.setCancelText("更换手机号");
        existDialog.setConfirmText("去登录");
        // Confirm hands the number to the activity's login form.
        existDialog.setConfirmListener(view -> loginActivity.showLoginForm(phone));
        existDialog.setCancelListener(view -> {
            // Cancel clears the number so a different one can be entered. The keyboard is
            // requested after a short delay, once the dialog has closed.
            phoneEdit.setText("");
            phoneEdit.requestFocus();
            handler.postDelayed(() -> {
                showKeyboard(phoneEdit);
            }, 100);
        });
        existDialog.show();
    }

    private void submitRegister() {
        // Only the salted MD5 of the password is sent. The SMS code is sent as typed and the phone
        // number with its spaces removed.
        String password = Md5Util.md5WithSalt(passwordEdit.getText().toString());
        String captcha = smsCodeEdit.getText().toString();
        UserHttper.register(phoneEdit.getText().toString().replace(" ", ""), password, captcha, registerType,
                new ResponseListener(loginActivity, DialogUtil.showProgressDialog(loginActivity)) {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        int returnCode = json.optInt("return_code", -1);
                        String message = json.optString("return_message", "");
                        if (returnCode == 0) {
                            String sessionId = json.optString("session_id");
                            User user = GsonUtil.fromJson(json.optString("user", ""), User.class);
                            // Session and user are stored globally before the activity is told
                            // about success, so its handler can read them.
                            QxfApplication.setSessionId(sessionId);
                            QxfApplication.setCurrentUser(user);
                            loginActivity.onRegisterSuccess(json);
                        } else {
                            // A failure shows the server message if there is one and records a
                            // failed register_result event; a successful registration records no
                            // event here.
                            if (!TextUtils.isEmpty(message)) {
                                loginActivity.showToast(message, Toast.LENGTH_SHORT);
                            }
                            Map<String, String> properties = new HashMap<>();
                            properties.put("status", "失败");
                            TrackingUtil.trackEvent(loginActivity, "register_result", properties);
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    /**
     * Only afterTextChanged does anything. It re-validates the whole form after any of the three
     * fields changes.
     */
    private class RegisterMessageTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRegisterButton();
        }
    }
}
