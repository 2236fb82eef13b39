/*
 * Shows a fixed-width dialog that describes a balance upgrade from an array of KeyValue entries,
 * looked up by id. The upgrade_tip entry fills the title and confirm text. The grow, convenience
 * and ability entries each fill one row with an icon, and an absent entry hides its row. An
 * optional protocol entity adds a service-protocol link. The dialog can't be closed by touching
 * outside, and a non-repeated back press is ignored, so the confirm text is the way out.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProtocolEntity;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;

public class BalanceAmountDialog extends Dialog implements View.OnClickListener {

  /**
   * The entries read by bindViews must be stored before it runs, as the constructor does.
   */
  private KeyValue[] values;
  /**
   * 监听“返回键”键操作
   */
  private OnKeyListener keyListener = new OnKeyListener() {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      // Only the first, non-repeated back event is consumed, which stops it from closing the
      // dialog. Repeated events return false and fall through to default handling.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        return true;
      }
      return false;
    }
  };
  /**
   * This is package-private, so code in the same package can also set it directly.
   */
  OnConfirmClickListener confirmListener;
  private ProtocolEntity protocolEntity;

  /**
   * 构造函数
   */
  public BalanceAmountDialog(Context context, KeyValue[] values, ProtocolEntity protocolEntity) {
    super(context, R.style.ThemeBalanceAmountDialog);

    setOnKeyListener(keyListener);
    setContentView(R.layout.dialog_balance_amount);
    // The width is fixed to the dp_246 dimension in pixels, whatever the screen size.
    getWindow().getAttributes().width = context.getResources().getDimensionPixelOffset(R.dimen.dp_246);
    setCanceledOnTouchOutside(false);
    this.values = values;
    this.protocolEntity = protocolEntity;
    // Views are bound here, after the values and protocol fields are set, because bindViews reads
    // both.
    bindViews();
  }

  private void bindViews() {
    TextView title = findViewById(R.id.tv_title);
    ImageView gainIcon = findViewById(R.id.img_gain);
    TextView gainKey = findViewById(R.id.tv_gain_key);
    TextView gainValue = findViewById(R.id.tv_gain_value);
    ImageView storeIcon = findViewById(R.id.img_store);
    TextView storeKey = findViewById(R.id.tv_store_key);
    TextView storeValue = findViewById(R.id.tv_store_value);
    ImageView payIcon = findViewById(R.id.img_pay);
    TextView payKey = findViewById(R.id.tv_pay_key);
    TextView payValue = findViewById(R.id.tv_pay_value);
    TextView protocol = findViewById(R.id.tv_protocol);
    TextView confirm = findViewById(R.id.tv_confirm);

    // When upgrade_tip is absent, the title and confirm text keep whatever the layout defines.
    KeyValue kv = KeyValueUtil.findById(values, "upgrade_tip");
    if (kv != null) {
      title.setText(StringUtil.objectToString(kv.key));
      confirm.setText(StringUtil.objectToString(kv.value));
    }

    kv = KeyValueUtil.findById(values, "grow");
    if (kv != null) {
      gainIcon.setImageResource(R.drawable.icon_balance_gain);
      gainKey.setText(StringUtil.objectToString(kv.key));
      gainValue.setText(StringUtil.objectToString(kv.value));
    } else {
      // The whole row container is hidden, not only its texts, so no empty space is left.
      findViewById(R.id.rl_gain).setVisibility(View.GONE);
    }

    kv = KeyValueUtil.findById(values, "convenience");
    if (kv != null) {
      storeIcon.setImageResource(R.drawable.icon_balance_store);
      storeKey.setText(StringUtil.objectToString(kv.key));
      storeValue.setText(StringUtil.objectToString(kv.value));
    } else {
      findViewById(R.id.rl_store).setVisibility(View.GONE);
    }

    kv = KeyValueUtil.findById(values, "ability");
    if (kv != null) {
      payIcon.setImageResource(R.drawable.icon_balance_pay);
      payKey.setText(StringUtil.objectToString(kv.key));
      payValue.setText(StringUtil.objectToString(kv.value));
    } else {
      findViewById(R.id.rl_pay).setVisibility(View.GONE);
    }

    if (protocolEntity != null) {
      // The protocol text stays as the layout defines it when no entity is given.
      protocol.setText(StringFormatUtil.setServiceProtocolLink(protocol, protocolEntity.protocol_content, protocolEntity.h5, R.color.f_link, getContext()));
    }

    confirm.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The listener runs first, then the dialog always dismisses, even with no listener set.
    if (confirmListener != null) {
      confirmListener.onConfirmClick(v);
    }
    dismiss();
  }

  public void setConfirmClickListener(OnConfirmClickListener l) {
    confirmListener = l;
  }

  public interface OnConfirmClickListener {
    void onConfirmClick(View view);
  }
}
