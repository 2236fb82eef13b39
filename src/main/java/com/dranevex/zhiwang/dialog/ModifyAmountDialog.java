/*
 * Shows a centred dialog with one text field for an amount, and a Callback both validates and
 * receives the result. Each edit asks onInputChanged whether confirm should be enabled, then
 * restyles the button. A confirm tap passes the text to onConfirm, and either button then
 * dismisses. show() clears the field and hides the warning each time.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.BaseTextWatcher;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;

/**
 * 描述:修改金额弹窗
 */
public class ModifyAmountDialog extends Dialog implements View.OnClickListener {
  private EditText inputView;
  private TextView titleView;
  private Button confirmButton;
  private TextView warningView;
  private Callback callback;

  public ModifyAmountDialog(Context context,Callback callback){
    super(context, R.style.ThemeDialogCustom);
    this.callback = callback;
    initView(context);
  }

  private void initView(Context context) {
    View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_modify_amount, null);
    setContentView(contentView);
    setCancelable(false);
    // Back is ignored, but an outside tap still closes the dialog without calling the callback.
    setCanceledOnTouchOutside(true);
    Window dialogWindow = this.getWindow();
    dialogWindow.setGravity(Gravity.CENTER);
    // Width is the screen width minus margin_40 on each side. For example, a 1080 px screen with
    // margin_40 at 40 px gives 1000 px.
    dialogWindow.setLayout(DisplayMetricsUtil.getScreenWidth() - getContext().getResources().getDimensionPixelSize(R.dimen.margin_40) * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
    findViewById(R.id.btn_cancel).setOnClickListener(this);
    confirmButton = (Button) findViewById(R.id.btn_confirm);
    confirmButton.setOnClickListener(this);
    inputView = (EditText) findViewById(R.id.message);
    inputView.addTextChangedListener(new BaseTextWatcher(){
      @Override
      public void afterTextChanged(Editable s) {
        // With no callback, nothing decides enablement, so the confirm button keeps its layout
        // state.
        if(callback !=null){
          boolean confirmEnable = callback.onInputChanged(ModifyAmountDialog.this, s.toString());
          setConfirmEnabled(confirmEnable);
        }
      }
    });
    warningView = (TextView) findViewById(R.id.warning);
    titleView = (TextView) findViewById(R.id.title);
  }

  @Override
  public void setTitle(int resId) {
    titleView.setText(resId);
  }

  public void setHint(String hint){
    inputView.setHint(hint);
  }

  public void setConfirmEnabled(boolean enabled){
    // Colour and enabled state change together, so the button looks disabled exactly when it is.
    int color = enabled
        ?ContextCompat.getColor(getContext(), R.color.selector_btn_red_black_color)
        :ContextCompat.getColor(getContext(), R.color.color_dbdbdb);
    confirmButton.setTextColor(color);
    confirmButton.setEnabled(enabled);
  }

  public interface Callback{
    boolean onInputChanged(ModifyAmountDialog dialog,String content);

    void onConfirm(ModifyAmountDialog dialog,String content);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()){
      case R.id.btn_cancel:
        break;
      case R.id.btn_confirm:
        if(callback !=null){
          callback.onConfirm(ModifyAmountDialog.this,inputView.getText().toString());
        }
        break;
    }
    // Both buttons close the dialog, and the callback runs before the dismissal.
    dismiss();
  }

  @Override
  public void show() {
    // Clearing the text fires the watcher, so onInputChanged sees an empty string and sets the
    // initial confirm state.
    inputView.setText("");
    inputView.requestFocus();
    warningView.setVisibility(View.GONE);
    super.show();
  }

  public void setMaxLength(int maxLength) {
    // Zero or a negative value keeps the current filters. A positive value replaces all filters
    // with a single length limit.
    if (maxLength > 0) {
      inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
  }

  public void setWarning(int warningId){
    setWarning(getContext().getString(warningId));
  }

  public void setWarning(String warningStr){
    // A null or empty warning hides the view.
    if(TextUtils.isEmpty(warningStr)){
      warningView.setVisibility(View.GONE);
    }else {
      warningView.setVisibility(View.VISIBLE);
      warningView.setText(warningStr);
    }
  }

}
