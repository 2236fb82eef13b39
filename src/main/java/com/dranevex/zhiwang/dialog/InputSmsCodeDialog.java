/*
 * Collects an SMS code in a bottom sheet of six single-character fields and reports to one
 * DialogInterface.OnClickListener: BUTTON_NEUTRAL when the resend button is tapped,
 * BUTTON_POSITIVE once the joined input reaches six characters, and BUTTON_NEGATIVE on close or
 * cancel. A shared focusIndex tracks the active field. The text watcher advances it, the focus
 * listener resyncs it, and the key listener walks it back on delete. show() and each resend
 * restart one 60-second countdown that locks the resend button and clears the inputs. showError
 * shows a red message, and the countdown ticks hide it after about three seconds.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

/**
 * 描述:短信验证码弹窗
 */
public class InputSmsCodeDialog extends Dialog {
  public TextView smsButton;
  private TextView messageView;
  private TextView phoneHintView;
  private TextView titleView;
  /**
   * The six code fields in on-screen order. focusIndex indexes into this array.
   */
  private EditText[] codeInputs = new EditText[6];
  private CountDownTimer countDownTimer;
  private DialogInterface.OnClickListener buttonClickListener;
  private Context context;
  /**
   * Index of the field that takes the next character. The watcher and the key listener keep it
   * within 0..5.
   */
  private int focusIndex = 0;
  /**
   * Uptime in ms of the last showError call. Zero means no error is pending, so the tick leaves
   * the hint alone.
   */
  private long lastErrorTime = 0L;
  /**
   * Makes trackShow fire only for the first non-empty edit after each show().
   */
  private boolean trackedInput = false;

  public InputSmsCodeDialog(Context context) {
    super(context, R.style.ThemeDialogCustom);
    this.context = context;
    Window dialogWindow = this.getWindow();
    if (dialogWindow != null) {
      // The sheet is full width at the screen bottom.
      dialogWindow.setGravity(Gravity.BOTTOM);
      dialogWindow.setWindowAnimations(R.style.shareDialogStyle);
      dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
      WindowManager.LayoutParams lp = dialogWindow.getAttributes();
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      dialogWindow.setAttributes(lp);
    }
    this.setContentView(R.layout.dialog_input_sms_code);
    // Outside touches are ignored, but back still cancels, and that reaches onCancel through the
    // cancel listener below.
    setCanceledOnTouchOutside(false);
    setCancelable(true);
    messageView = (TextView) findViewById(R.id.message);
    titleView = (TextView) findViewById(R.id.title);
    titleView.setVisibility(View.GONE);
    EditText editText1 = (EditText) findViewById(R.id.et_sms_code_1);
    EditText editText2 = (EditText) findViewById(R.id.et_sms_code_2);
    EditText editText3 = (EditText) findViewById(R.id.et_sms_code_3);
    EditText editText4 = (EditText) findViewById(R.id.et_sms_code_4);
    EditText editText5 = (EditText) findViewById(R.id.et_sms_code_5);
    EditText editText6 = (EditText) findViewById(R.id.et_sms_code_6);
    codeInputs[0] = editText1;
    codeInputs[1] = editText2;
    codeInputs[2] = editText3;
    codeInputs[3] = editText4;
    codeInputs[4] = editText5;
    codeInputs[5] = editText6;
    // All fields share the same three listeners, so those listeners act on focusIndex rather than
    // on the view they are handed.
    for (EditText editText : codeInputs) {
      editText.addTextChangedListener(codeTextWatcher);
      editText.setOnFocusChangeListener(focusChangeListener);
      editText.setOnKeyListener(keyListener);
    }
    phoneHintView = (TextView) findViewById(R.id.tv_phone_hint);
    smsButton = (TextView) findViewById(R.id.bt_get_sms_code);
    smsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (buttonClickListener != null) {
          buttonClickListener.onClick(InputSmsCodeDialog.this, DialogInterface.BUTTON_NEUTRAL);
        }
        // The listener is notified before the countdown restarts, and the restart also clears any
        // characters typed so far.
        startCountDown();
      }
    });
    ImageView closeView = (ImageView) findViewById(R.id.iv_close);
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCancel();
      }
    });
    // Back-press cancellation takes the same path as the close icon, so the listener gets
    // BUTTON_NEGATIVE either way.
    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        InputSmsCodeDialog.this.onCancel();
      }
    });
    codeInputs[0].requestFocus();
  }

  public void setMessage(CharSequence text) {
    messageView.setText(text);
    // Links inside a spannable message only respond to taps once LinkMovementMethod is set.
    if (text instanceof Spannable) {
      messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  public void setOnButtonClickListener(DialogInterface.OnClickListener listener) {
    buttonClickListener = listener;
  }

  @Override
  public void setTitle(CharSequence title) {
    if (TextUtils.isEmpty(title)) {
      titleView.setVisibility(View.GONE);
    } else {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(title);
    }
  }

  public void setPhoneHint(String text) {
    phoneHintView.setVisibility(View.VISIBLE);
    phoneHintView.setTextColor(Util.getColorSafe(getContext(), R.color.color_666666));
    phoneHintView.setText(text);
  }

  /**
   * Each showing starts the countdown at once and forces the keyboard up. Resetting trackedInput
   * lets the first input of this showing be tracked again.
   */
  @Override
  public void show() {
    super.show();
    startCountDown();
    Window window = getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    trackedInput = false;
  }

  /**
   * One timer is reused: the first call creates it, and later calls cancel it and restart from 60
   * s. Each one-second tick shows the remaining whole seconds, e.g. 59 000 ms gives "59s", and
   * keeps the button unclickable. onFinish makes it clickable again. Every call also clears the
   * entered code.
   */
  public void startCountDown() {
    if (countDownTimer == null) {
      countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          smsButton.setClickable(false);
          smsButton.setText(String.format("%ds", millisUntilFinished / 1000));
          // Ticks double as the error timer: once the error is 3 000 ms old or older, the hint is
          // hidden. Hiding can therefore lag by up to one tick.
          if (lastErrorTime > 0 && (SystemClock.uptimeMillis() - lastErrorTime) >= 3000) {
            //错误消失
            lastErrorTime = 0;
            phoneHintView.setVisibility(View.INVISIBLE);
          }
        }

        @Override
        public void onFinish() {
          smsButton.setClickable(true);
          smsButton.setText("重发");
          phoneHintView.setVisibility(View.INVISIBLE);
        }
      };
    } else {
      countDownTimer.cancel();
    }
    smsButton.setVisibility(View.VISIBLE);
    countDownTimer.start();
    clearInputs();
  }

  @Override
  public void dismiss() {
    // Stopping the timer means no more ticks update the views after the dialog closes.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    super.dismiss();
  }

  /**
   * Notifies BUTTON_NEGATIVE first, then closes, then logs the close click.
   */
  private void onCancel() {
    if (buttonClickListener != null) {
      buttonClickListener.onClick(InputSmsCodeDialog.this, DialogInterface.BUTTON_NEGATIVE);
    }
    dismiss();
    TrackingUtil.trackClick(getContext(), "短信验证码弹窗-关闭");
  }

  /**
   * With a listener, closing is left to it, since the dialog stays open after BUTTON_POSITIVE.
   * Without one, the dialog just closes.
   */
  private void onConfirm() {
    if (buttonClickListener != null) {
      buttonClickListener.onClick(InputSmsCodeDialog.this, DialogInterface.BUTTON_POSITIVE);
    } else {
      dismiss();
    }
  }

  private boolean isCodeComplete() {
    String code = getInputCode();
    return code.length() == 6;
  }

  private TextWatcher codeTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Any non-empty change moves focus one field right, stopping at the last field. For example,
      // typing while focusIndex is 2 moves focus to field 3.
      if (!s.toString().isEmpty()) {
        if (focusIndex < codeInputs.length - 1) {
          ++focusIndex;
          codeInputs[focusIndex].requestFocus();
        }
      }
      // Checked after every change, so filling the last field submits with no extra tap.
      if (isCodeComplete()) {
        onConfirm();
      }
      if (!trackedInput && !s.toString().isEmpty()) {
        trackedInput = true;
        trackShow();
      }
    }
  };

  private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Resyncs focusIndex with whichever field now holds focus, so tapping a field moves the
      // insertion point there.
      for (int i = 0; i < codeInputs.length; i++) {
        if (codeInputs[i].isFocused()) {
          focusIndex = i;
          break;
        }
      }
    }
  };

  private View.OnKeyListener keyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      // Delete is handled entirely here and consumed. Non-down events are swallowed so one press
      // acts only once.
      if (keyCode == KeyEvent.KEYCODE_DEL) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
          return true;
        }
        // On an empty field, step left to the nearest non-empty field, or to field 0 if all are
        // empty. For example, with fields 0-2 filled and focus on empty field 4, the loop stops at
        // 2. Delete on an empty field 0 does nothing.
        if (codeInputs[focusIndex].getText().toString().isEmpty()) {
          if (focusIndex > 0) {
            focusIndex -= 1;
            for (int i = focusIndex; i >= 0; i--) {
              focusIndex = i;
              if (!codeInputs[i].getText().toString().isEmpty()) {
                break;
              }
            }
          } else {
            return true;
          }
        }
        // Focuses and clears the chosen field. If the current field was filled, it is cleared in
        // place.
        codeInputs[focusIndex].requestFocus();
        codeInputs[focusIndex].getText().clear();
        return true;
      }
      return false;
    }
  };

  /**
   * Joins the fields in order. Empty fields add nothing, so the result is shorter than six until
   * every field is filled.
   */
  public String getInputCode() {
    StringBuilder sb = new StringBuilder();
    for (EditText editText : codeInputs) {
      sb.append(editText.getText().toString());
    }
    return sb.toString();
  }

  public void clearInputs() {
    for (EditText editText : codeInputs) {
      // Each reset fires the shared watcher, but empty text neither advances focus nor completes
      // the code.
      editText.setText("");
    }
    focusIndex = 0;
    codeInputs[focusIndex].requestFocus();
  }

  /**
   * Shows errorText in red and records the time, so a later countdown tick can hide it after three
   * seconds.
   */
  public void showError(String errorText) {
    phoneHintView.setVisibility(View.VISIBLE);
    phoneHintView.setTextColor(Util.getColorSafe(phoneHintView.getContext(), R.color.g_red));
    phoneHintView.setText(errorText);
    lastErrorTime = SystemClock.uptimeMillis();
  }

  /**
   * Sends the input event only from buy-flow screens. It uses product parameters from the
   * activity's "product" extra and a process label chosen by login state and need_realname_verify.
   */
  private void trackShow(){
    if(context instanceof BuyBaseActivity){
      BuyBaseActivity activity = (BuyBaseActivity) context;
      if(activity.isBuyFlowActivity()){
        Product product = (Product) activity.getIntent().getSerializableExtra("product");
        Map<String,String> map = TrackingUtil.productParams(product);
        if(QxfApplication.isLogin() && QxfApplication.getCurrentUser().need_realname_verify){
          map.put("process","首购p2p");
        }else {
          map.put("process","复购p2p");
        }
        TrackingUtil.trackEventWithCategory(activity,"input","短信验证码",map);
      }
    }
  }

}
