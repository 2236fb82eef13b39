/*
 * Lock screen where a logged-in user with gesture lock turned on must draw the gesture pattern
 * stored for their user id. The intent extra input_gesture_type picks the mode. Mode 101, the
 * default, offers logout and a switch to the login screen and needs a double back press to leave.
 * Mode 102 offers a login-password dialog and returns verify_result. A match, or a correct
 * password in mode 102, goes through finishVerify, while five mismatches log the user out and lead
 * to the main screen's login.
 */
package com.dranevex.zhiwang.activity.lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.component.security.GesturePatternView;
import com.dranevex.component.security.PatternMatchListener;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.dialog.InputLoginPasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.OuterTargetUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

public class InputGestureActivity extends BaseActivity implements View.OnClickListener {

  private TextView logoutButton;
  private TextView passwordLoginButton;
  /**
   * Mismatches allowed before forced logout; the text shows MAX_ERROR_COUNT minus errorCount tries
   * left.
   */
  public static int MAX_ERROR_COUNT = 5;
  public static int GESTURE_TYPE_SET = 101;
  public static int TYPE_VERIFY = 102;
  private TextView nameText;
  private TextView mobileText;
  private TextView switchToPasswordButton;
  GesturePatternView gestureView;
  TextView errorText;
  /**
   * Only ever incremented, so the count runs for the life of this activity instance.
   */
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

    // All three must hold: logged in, gesture turned on and a stored pattern for this user id.
    // Otherwise there is nothing to check, and finishVerify closes the screen at once.
    if (QxfApplication.isLogin() && SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getCurrentUser().user_id)
        && SharedPrefsUtil.hasKey("gesture_pattern" + QxfApplication.getCurrentUser().user_id)) {
      nameText.setText(QxfApplication.getCurrentUser().name);
      mobileText.setText(Util.maskPhoneNumber(QxfApplication.getCurrentUser().mobile_phone));
      VerifyGestureListener gestureListener = new VerifyGestureListener();
      gestureListener.setPattern(SharedPrefsUtil.getString("gesture_pattern" + QxfApplication.getCurrentUser().user_id));
      gestureView.setOnPatternListener(gestureListener);
    } else {
      finishVerify();
    }

    // Mode 101 shows logout and to_password, and mode 102 shows only password_login; each visible
    // button gets this activity as its click listener.
    if (gestureType == GESTURE_TYPE_SET) {
      logoutButton.setVisibility(View.VISIBLE);
      switchToPasswordButton.setVisibility(View.VISIBLE);
      passwordLoginButton.setVisibility(View.GONE);

      switchToPasswordButton.setOnClickListener(this);
      logoutButton.setOnClickListener(this);
    } else if (gestureType == TYPE_VERIFY) {
      passwordLoginButton.setVisibility(View.VISIBLE);
      passwordLoginButton.setOnClickListener(this);
      logoutButton.setVisibility(View.GONE);
      switchToPasswordButton.setVisibility(View.GONE);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The mode is read before super.onCreate because requestWindowFeature must be called before
    // content is added; a missing extra means 101.
    gestureType = this.getIntent().getIntExtra("input_gesture_type", GESTURE_TYPE_SET);

    if (gestureType == GESTURE_TYPE_SET) {
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_input_gesture);

    Intent intent = getIntent();
    if (null != intent) {
      Bundle bundle = intent.getExtras();
      // When present, outer_target takes priority over next_target in finishVerify.
      if (null != bundle && bundle.containsKey("outer_target")) {
        outerTarget = (OuterTarget) bundle.get("outer_target");
      }
    }
    initViews();
  }

  private void openLoginForResult() {
    Intent intent = createLoginIntent(this);
    // Request code 103 belongs to the login screen opened from the to_password button.
    startActivityForResult(intent, REQUEST_LOGIN);
  }

  final void verifyPassword() {
    if (QxfApplication.isLogin() && null != passwordDialog) {
      // Needs a logged-in user and the dialog created by the password_login button; the trimmed
      // input is hashed with Md5Util.md5WithSalt and sent with the user id as a string.
      UserHttper.verifyLoginPassword(QxfApplication.getCurrentUser().user_id + "",
          Md5Util.md5WithSalt(passwordDialog.passwordInput.getText().toString().trim()),
          new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccess(JSONObject data) {
              super.onSuccess(data);
              if (0 == data.optInt("return_code", -1)) {
                passwordDialog.dismiss();
                // In mode 101 a correct password leads to creating a new gesture, with next_target
                // go_home, and this screen closes; in mode 102 it counts as a passed check.
                if (gestureType == InputGestureActivity.GESTURE_TYPE_SET) {
                  Intent intent = new Intent(InputGestureActivity.this, CreateGestureLockActivity.class);
                  intent.putExtra("next_target", "go_home");
                  startActivity(intent);
                  finish();
                } else if (gestureType == InputGestureActivity.TYPE_VERIFY) {
                  finishVerify();
                }
              } else if (!data.isNull("return_message")) {
                showToast(data.optString("return_message"), 0);
              }
            }
          });
    }
  }

  /**
   * Brings the launcher home screen to the front without finishing this activity.
   */
  private void goHome() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Opens the main screen on the login form (next_target go_login) and closes the lock screen.
   */
  final void goToMain() {
    Intent intent = new Intent(InputGestureActivity.this, TabContainerActivity.class);
    intent.putExtra("next_target", "go_login");
    startActivity(intent);
    finish();
  }

  /**
   * Opens a pending target: the outer target first, otherwise next target go_home, which is
   * cleared. Type 102 also returns verify_result. The screen always finishes.
   */
  final void finishVerify() {

    if (outerTarget != null) {
      OuterTargetUtil.handleOuterTarget(this, outerTarget, null);
    } else if ("go_home".equalsIgnoreCase(nextTarget)) {
      nextTarget = "";
      goToHomeTab();
    }

    // Only mode 102 sets a result; mode 101 finishes without one.
    if (gestureType == TYPE_VERIFY) {
      Intent intent = new Intent();
      intent.putExtra("verify_result", true);
      setResult(Activity.RESULT_OK, intent);
    }
    finish();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      // Logout runs first, so the main screen is opened after the local session has been cleared.
      case R.id.logout:
        logout();
        goToMain();
        break;
      case R.id.to_password:
        openLoginForResult();
        break;
      case R.id.password_login:
        // Each click replaces any earlier dialog, so verifyPassword reads the input of the one
        // just shown.
        passwordDialog = new InputLoginPasswordDialog(this);
        passwordDialog.setConfirmAction(getResources().getString(R.string.ensure_login), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // -3 is DialogInterface.BUTTON_NEUTRAL; only that button runs verifyPassword.
              case -3:
                verifyPassword();
              default:
            }
          }
        });

        passwordDialog.show();
        break;
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Applies to mode 101 only. lastBackTime starts at 0, so the first press always warns; a
    // second press within 2000 ms, for example at 1500 ms, goes to the launcher home, while one at
    // 2500 ms warns again. The event is consumed either way, and mode 102 keeps the default back
    // handling.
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
   * The local session is cleared before the server is told. The server reply is ignored.
   */
  public void logout() {
    DialogUtil.showProgressDialog(this);
    stopPushAndClearSession();
    UserHttper.logout(new CommonQxfResponseListener(this, null) {
      @Override
      public void onDataReceived(JSONObject data) {
      }
    });
  }

  /**
   * Handles each drawn attempt against the pattern given in initViews and updates the activity's
   * errorCount.
   */
  private class VerifyGestureListener extends PatternMatchListener {

    @Override
    public void onAttemptStarted() {
      // INVISIBLE rather than GONE keeps the space of the error line, so the layout does not
      // shift.
      errorText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPatternMismatched() {
      errorCount++;
      // At the limit the user is logged out, and the dialog's button handler calls goToMain.
      if (errorCount >= InputGestureActivity.MAX_ERROR_COUNT) {
        logout();
        DialogUtil.buildResMessageDialog(InputGestureActivity.this, R.string.dialog_title_password_error, R.string.ensure_login,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                goToMain();
              }
            });
      } else {
        // Shows the tries left, for example 5 - 2 = 3 after two mismatches, then clears the drawn
        // pattern with ClearPatternTask.
        errorText.setText(getString(R.string.gesture_error_text,
            "" + (InputGestureActivity.MAX_ERROR_COUNT - errorCount)));
        errorText.setVisibility(View.VISIBLE);
        new GesturePatternView.ClearPatternTask().execute(gestureView);
      }

    }

    @Override
    public void onPatternMatched() {
      finishVerify();
    }
  }


}
