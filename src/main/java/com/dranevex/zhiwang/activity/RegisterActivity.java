/*
 * Registration screen that shows the phone number, collects the SMS code and a password, and
 * submits them to create the account. Arguments come from the intent on a normal launch, or from
 * data saved in onPause when a kill is pending. An SMS receiver registered in onStart fills in the
 * code automatically. A 60-second countdown started in onCreate drives the resend button through
 * onTick and onFinish, and a watcher over the code, password and a hidden agreement field enables
 * the next button. On success the session and user are stored, then the activity either opens the
 * real-name screen or returns RESULT_OK.
 */
package com.dranevex.zhiwang.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.stats.annotation.EventLabel;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.buy.RealNameActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.AlertDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.receiver.SMSBroadcastReceiver;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.util.ChannelUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.ProcessUnusualTerminal;
import com.dranevex.zhiwang.util.QxhCountDownTimer;
import com.dranevex.zhiwang.util.SMSUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(value = R.layout.activity_register)
public class RegisterActivity extends BaseActivity implements
		View.OnClickListener, Clickable, QxhCountDownTimer.TimerListener {
	@ViewInject(value = R.id.phone)
	TextView phoneText;
	@ViewInject(value = R.id.authcode)
	EditText codeEdit;
	@ViewInject(value = R.id.resend) @EventLabel(value = "重发")
	Button resendButton;
	@ViewInject(value = R.id.nosms) @EventLabel(value = "收不到短信验证码")
	TextView noSmsText;
	@ViewInject(value = R.id.passsword)
	ClearableEditText passwordEdit;
	@ViewInject(value = R.id.next) @EventLabel(value = "下一步")
	Button nextButton;
	/**
	 * Looked up by id in onCreate rather than injected, because it is needed there to attach the
	 * listener and the protocol link.
	 */
	CheckBox agreeCheckBox;

	/**
	 * Started in onCreate and cancelled in onDestroy; it is also handed to requestSmsCode when the
	 * user taps resend.
	 */
	QxhCountDownTimer countDownTimer;
	private SMSBroadcastReceiver smsReceiver;

	/**
	 * Set by loadArguments before onCreate reads it; on the intent path a missing extra becomes
	 * "".
	 */
	String phone;

	String protocolUrl;

	@Override
	protected void onPause() {
		super.onPause();
		// Saves phone and protocolUrl on every pause, so loadArguments can rebuild the screen from
		// this data if the activity is recreated while a kill is pending.
		JSONObject data = new JSONObject();
		try {
			data.put("phone", phone);
			data.put("user_protocol_url", protocolUrl);
			ProcessUnusualTerminal.saveLegacyData(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 收验证码
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		smsReceiver = new SMSBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// Maximum priority lets this receiver see the SMS broadcast ahead of lower-priority
		// receivers.
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, intentFilter);
		Log.debug("sms receiver 注册");
		smsReceiver
				.setMessageListener(new SMSBroadcastReceiver.MessageListener() {
					@Override
					public void onMessageReceived(String messageText) {
						String smsCode = SMSUtil
								.extractCode(messageText);
						Log.debug("sms receiver smsCode received");
						// The field and focus are changed only when a code was actually extracted;
						// other messages leave the form untouched.
						if (!TextUtils.isEmpty(smsCode)) {
							codeEdit.setText(smsCode);
							passwordEdit.requestFocus();
						}
					}
				});
	}

	private void loadArguments() {
		// With no kill pending this is a fresh launch, so the intent extras are authoritative.
		if (!ProcessUnusualTerminal.isKillPending()) {
			// load arguments from intent bundle
			Bundle bundle = getIntent().getExtras();
			phone = bundle.getString("phone");
			protocolUrl = bundle.getString("user_protocol_url");
			if (phone == null) {
				phone = "";
			}
			if (protocolUrl == null) {
				protocolUrl = "";
			}
		} else {
			// recover state
			JSONObject data = ProcessUnusualTerminal.getLegacyData();
			// If no saved data exists, phone and protocolUrl keep their previous values.
			if (data != null) {
				phone = data.optString("phone");
				protocolUrl = data.optString("user_protocol_url");
			}
		}
		// Monitoring starts on both paths, after the arguments are in place.
		ProcessUnusualTerminal.startMonitoring("register");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before phoneText.setText and setProtocolLink, which read phone and protocolUrl.
		loadArguments();

		phoneText.setText(phone);
		noSmsText.setOnClickListener(this);
		agreeCheckBox = (CheckBox) findViewById(R.id.agree_protocol);
		// hidden field that only holds a value while the protocol is accepted
		final TextView general_textview = new TextView(this);
		// Starts filled, so the field counts as accepted until the checkbox is unchecked.
		general_textview.setText("123456");
		agreeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Toggling the checkbox clears or refills the text, which the watcher
						// below sees as a change on its third field.
						general_textview.setText(isChecked ? "123456" : "");
					}
				});
		nextButton.setOnClickListener(this);
		// The next button starts disabled; the watcher re-enables it through setClickable.
		setClickable(false);
		// Each view is paired by index with the rule key at the same position; the hidden
		// agreement field reuses "verify_num".
		GroupClickableWatcher.watch(this, new TextView[] { codeEdit,
				passwordEdit, general_textview }, new String[] { "verify_num",
				"verify_password", "verify_num" });
		resendButton.setOnClickListener(this);
		// 60000 ms total with 1000 ms ticks, so resend stays locked for one minute and onTick
		// updates the label about once per second.
		countDownTimer = new QxhCountDownTimer(60000, 1000, this);
		// Starts immediately, so resend is unavailable for the first minute on entering the
		// screen.
		countDownTimer.start();

		String providerName = getResources().getString(R.string.sms_provider);
		Util.setProtocolLink("《示例用户协议》",
				protocolUrl, providerName, agreeCheckBox, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops later ticks from touching the views of a destroyed activity.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Pairs with the registration done in onStart.
		unregisterReceiver(smsReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clear data if user quit use this activity
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saved recovery state is cleared only on a back press while a kill is pending; super
			// is still called, so the back key goes on to its normal handling.
			if (ProcessUnusualTerminal.isKillPending()) {
				handleUnusualTerminal();
				ProcessUnusualTerminal.clearState();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Consumes the up action; the activity closes only if the user confirms in the dialog.
			showExitDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showExitDialog() {
		AlertDialog dialog = new AlertDialog(this);
		dialog.setMessage(R.string.exit_confirm);
		// The confirm action sits in the negative button slot, and the positive slot is relabelled
		// as cancel.
		dialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same cleanup as the back key, done before finishing.
						if (ProcessUnusualTerminal.isKillPending()) {
							handleUnusualTerminal();
							ProcessUnusualTerminal.clearState();
						}
						finish();
					}
				});
		dialog.resetPositiveButton(R.string.cancel);
		dialog.show();
	}

	private void submitRegister() {
		// 一定要先MD5加密
		String smsPassword = Md5Util.md5WithSalt(passwordEdit.getText()
				.toString(), "YOUR_PASSWORD_SALT");
		String verifyNumber = codeEdit.getText().toString();
		ProgressDialog dialog = DialogUtil.showProgressDialog(this);
		UserHttper.register(phone, smsPassword, verifyNumber,
				new CommonQxfResponseListener(this, dialog) {
					@Override
					public void onSuccess(JSONObject response) {
						// optLong gives 0 and optString gives "" if the response lacks these keys.
						long userId = response.optLong("user_id");
						String sessionId = response.optString("session_id");
						User user = new User();
						user.user_id = userId;
						user.mobile_phone = phone;
						// Session and user are stored before afterLogin runs, so that call sees
						// the logged-in state.
						QxfApplication.setSessionId(sessionId);
						QxfApplication.setUser(user);
						Util.afterLogin(RegisterActivity.this);
						// clear data
						ProcessUnusualTerminal.clearState();

						// Both branches report RESULT_OK; the redirect branch finishes after a
						// one-second delay instead of at once.
						if (redirectTarget != null) {
							setResult(RESULT_OK);
							onRegisterSuccess();
						} else {
							setResult(RESULT_OK);
							// after registration success, finish the activity
							finish();
						}
						// Tracking still runs after finish(), because finish does not end this
						// method.
						Map<String, String> property = new HashMap<String, String>();
						property.put("UserId", String.valueOf(userId));
						TrackingUtil.onEvent(RegisterActivity.this, "",
								"RegisterSuccess", ChannelUtil.getChannel(
										RegisterActivity.this,
										"examplecorp"), property);
					}
				});
	}

	final void onRegisterSuccess() {
		// Shows the toast, then waits 1000 ms before opening the real-name screen and closing this
		// one.
		showToast("注册成功", 0);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 下一步跳转
				openActivity(RealNameActivity.class);
				finish();
			}
		}, 1000);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onTick(long millisUntilFinished) {
		// Runs on every tick, so the button is disabled and greyed again even if something
		// re-enabled it mid-countdown.
		resendButton.setClickable(false);
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable;
		// TargetApi marks this method for API 16.
		if (android.os.Build.VERSION.SDK_INT < 16) {
			resendButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.round_grey_button));
		} else {
			resendButton.setBackground(getResources().getDrawable(
					R.drawable.round_grey_button));
		}
		// Integer division floors the seconds, e.g. 45999 ms shows "重发(45s)".
		resendButton.setText("重发(" + millisUntilFinished / 1000 + "s)");
		resendButton.setTextColor(getResources()
				.getColor(R.color.gray_text3));
	}

	@Override
	public void onFinish() {
		// Restores the clickable state, the orange stroke background and the plain label once the
		// countdown ends.
		resendButton.setClickable(true);
		if (android.os.Build.VERSION.SDK_INT < 16) {
			resendButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.round_stroke_orange_button));
		} else {
			resendButton.setBackground(getResources().getDrawable(
					R.drawable.round_stroke_orange_button));
		}
		resendButton.setText("重发");
		resendButton.setTextColor(getResources().getColor(
				R.color.grey_text4));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resend:
			// Resends to the current phone, passing along the countdown timer.
			requestSmsCode(phone, 1, null, countDownTimer, null);
			break;
		case R.id.nosms:
			DialogUtil.showNoSmsDialog(this);
			break;
		case R.id.next:
			// The password is checked locally first; an invalid one shows a message and sends
			// nothing.
			if (Util.isValidPassword(passwordEdit.getText()
					.toString())) {
				submitRegister();
			} else {
				DialogUtil.showMessage(this, Util.invalidPasswordMessage);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void setClickable(boolean clickable) {
		// Receives the enabled state for the next button, including the initial false from
		// onCreate.
		setButtonClickable(clickable, nextButton);
	}

}
