package com.dranevex.zhiwang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.gesturelock.GesturePatternView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.dialog.InputLoginPasswordDialog;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Gesture lock screen. Type 101, the default, is the startup lock; type 102 verifies and returns a
 * result.
 */
public class InputGestureActivity extends BaseActivity implements View.OnClickListener {

  private TextView logoutButton;
  private TextView passwordLoginButton;
  /**
   * Number of wrong patterns allowed before a forced logout.
   */
  public static int MAX_ERROR_COUNT = 5;
  public static int GESTURE_TYPE_SET = 101;
  public static int GESTURE_TYPE_VERIFY = 102;
  private TextView nameText;
  private TextView mobileText;
  private TextView switchToPasswordButton;
  GesturePatternView gestureView;
  TextView errorText;
  int errorCount = 0;
  public static int REQUEST_LOGIN = 103;
  int gestureType;
  InputLoginPasswordDialog passwordDialog;
  private long lastBackTime;
  private OuterTarget outerTarget;

  private void initViews() {
    nameText = (TextView) findViewById(R.id.user_name);
    mobileText = (TextView) findViewById(R.id.user_mobile);
    switchToPasswordButton = (TextView) findViewById(R.id.to_password);
    errorText = (TextView) findViewById(R.id.gesture_error_text);
    logoutButton = (TextView) findViewById(R.id.logout);
    gestureView = (GesturePatternView) findViewById(R.id.gesture_view);
    passwordLoginButton = (TextView) findViewById(R.id.password_login);

    // Only a logged in user with gesture lock on and a stored pattern is challenged; everyone else
    // goes straight through finishVerify. All keys are per user id.
    if (QxfApplication.isLoggedIn() && SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getUser().user_id)
        && SharedPrefsUtil.hasKey("gesture_pattern" + QxfApplication.getUser().user_id)) {
      nameText.setText(QxfApplication.getUser().name);
      mobileText.setText(Util.maskPhoneNumber(QxfApplication.getUser().mobile_phone));
      InputGestureActivity$VerifyGestureListener gestureListener = new InputGestureActivity$VerifyGestureListener(this);
      gestureListener.setPattern(SharedPrefsUtil.getString("gesture_pattern" + QxfApplication.getUser().user_id));
      gestureView.setOnPatternListener(gestureListener);
    } else {
      // This finishes the activity, but the setup below still runs.
      finishVerify();
    }

    if (gestureType == GESTURE_TYPE_SET) {
      logoutButton.setVisibility(View.VISIBLE);
      switchToPasswordButton.setVisibility(View.VISIBLE);
      passwordLoginButton.setVisibility(View.GONE);

      switchToPasswordButton.setOnClickListener(this);
      logoutButton.setOnClickListener(this);
    } else if (gestureType == GESTURE_TYPE_VERIFY) {
      passwordLoginButton.setVisibility(View.VISIBLE);
      passwordLoginButton.setOnClickListener(this);
      logoutButton.setVisibility(View.GONE);
      switchToPasswordButton.setVisibility(View.GONE);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate, because requestWindowFeature must be called before content is
    // set.
    gestureType = this.getIntent().getIntExtra("input_gesture_type", GESTURE_TYPE_SET);

    if (gestureType == GESTURE_TYPE_SET) {
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_input_gesture);
    initViews();

    Intent intent = getIntent();
    if (null != intent) {
      Bundle bundle = intent.getExtras();
      if (null != bundle && bundle.containsKey("outer_target")) {
        outerTarget = (OuterTarget) bundle.get("outer_target");
      }
    }
  }

  private void openLoginForResult() {
    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra("input_password_type", LoginActivity.TYPE_RESET);
    startActivityForResult(intent, REQUEST_LOGIN);
  }

  /**
   * Checks the password typed in the dialog. Does nothing if logged out or if no dialog was
   * opened.
   */
  final void verifyPassword() {
    if (QxfApplication.isLoggedIn() && null != passwordDialog) {
      UserHttper.verifyLoginPassword(QxfApplication.getUser().user_id + "",
          encodePassword(passwordDialog.passwordInput.getText().toString().trim()),
          new InputGestureActivity$2(this, this, DialogUtil.showProgressDialog(this)));
    }
  }

  /**
   * Goes to the launcher without finishing, so the lock stays on top of the task.
   */
  private void goHome() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Opens the main screen with next_target 1004 and closes the lock screen.
   */
  final void goToMain() {
    Intent intent = new Intent(InputGestureActivity.this, TabContainerActivity.class);
    intent.putExtra("next_target", 1004);
    startActivity(intent);
    finish();
  }

  /**
   * Opens a pending target: the outer target first, otherwise next target 1003 or 1005, which is
   * cleared. Type 102 also returns verify_result. The screen always finishes.
   */
  final void finishVerify() {

    if (outerTarget != null) {
      openOuterTarget(outerTarget);
    } else if (nextTarget == 1003) {
      nextTarget = 0;
      openNextTarget();
    } else if (nextTarget == 1005) {
      nextTarget = 0;
      openActivity(WelcomeActivity.class);
    }

    if (gestureType == GESTURE_TYPE_VERIFY) {
      Intent intent = new Intent();
      intent.putExtra("verify_result", true);
      setResult(Activity.RESULT_OK, intent);
    }
    finish();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.logout:
        logout();
        goToMain();
        break;
      case R.id.to_password:
        openLoginForResult();
        break;
      case R.id.password_login:
        passwordDialog = new InputLoginPasswordDialog(this);
        passwordDialog.setButton(getResources().getString(R.string.ensure_login), new InputGestureActivity$1(this));

        passwordDialog.show();
        break;
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // On the startup lock, back needs two presses within 2000 ms and then goes home rather than
    // past the lock. Key repeats are ignored.
    if (gestureType == GESTURE_TYPE_SET && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      if (System.currentTimeMillis() - lastBackTime > 2000) {
        showToast(getString(R.string.quit_warning), Toast.LENGTH_SHORT);
        lastBackTime = System.currentTimeMillis();
      } else {
        goHome();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * All preferences and the in-memory session are cleared before the server is told. The server
   * reply is ignored.
   */
  @Override public void logout() {
    DialogUtil.showProgressDialog(this);
    SharedPrefsUtil.clear();
    QxfApplication.setUser(null);
    QxfApplication.setToken((String) null);
    Util.onLogout(this);
    Map pushMap = new HashMap();
    pushMap.put("device_guid",QxfApplication.deviceGuid);
    pushMap.put("ro.product.model", android.os.Build.MODEL);
    TCAgent.onEvent(this, "百度推送", "push_stop_work", pushMap);
    UserHttper.logout(new InputGestureActivity$3(this, this, null));
  }


}
