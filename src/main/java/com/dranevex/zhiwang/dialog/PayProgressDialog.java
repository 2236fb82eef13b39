/*
 * Shows a loading dialog whose image frame animation starts as soon as it is built; back can't
 * cancel it, so the owner dismisses it.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;

/**
 * 描述:等待支付弹窗
 */
public class PayProgressDialog extends Dialog {

  public PayProgressDialog(Context context) {
    super(context, R.style.loading_dialog);
    initView(context);
  }

  private void initView(Context context) {
    View contentView = LayoutInflater.from(context).inflate(R.layout.pay_dialog_loading, null);
    ImageView imageView = (ImageView) contentView.findViewById(R.id.img);
    // The cast requires the image's drawable to be an AnimationDrawable, otherwise construction
    // throws ClassCastException.
    AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
    animation.start();
    setContentView(contentView);
    setCancelable(false);
  }

}
