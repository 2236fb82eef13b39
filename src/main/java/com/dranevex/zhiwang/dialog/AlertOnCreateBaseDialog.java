/*
 * Provides a base alert dialog built from any layout that may contain title, subtitle,
 * description, positive and negative text views. Each of these views starts hidden and appears
 * only when its with... builder method sets text. Positive and negative clicks go through
 * dispatchClick to one DialogInterface listener. With no listener set, a click just dismisses.
 * Before each show, the window is resized to the measured size of the content.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class AlertOnCreateBaseDialog extends Dialog implements DialogInterface {

  protected TextView titleView;
  protected TextView subTitleView;
  protected TextView descView;
  protected TextView positiveView;
  protected TextView negativeView;

  private ViewGroup rootView;
  protected Context context;
  private OnClickListener clickListener;

  public AlertOnCreateBaseDialog(@NonNull Context context, @LayoutRes int layout) {
    this(context, R.style.ThemeDialogCustom, layout);
  }

  public AlertOnCreateBaseDialog(@NonNull Context context, int themeResId, @LayoutRes int layout) {
    super(context, themeResId);
    this.context = context;
    // Inflating with a null parent means the layout root's own layout params are ignored. The
    // window size therefore comes from fitToScreen instead.
    this.rootView = (ViewGroup) getLayoutInflater().inflate(layout, null);
    setContentView(rootView);
    // initViews runs inside the constructor. A subclass override runs before the subclass's own
    // field initializers, so it must not rely on them.
    initViews();
    setCanceledOnTouchOutside(false);
  }

  public void setClickListener(OnClickListener listener) {
    this.clickListener = listener;
  }

  protected void initViews() {
    this.titleView = findTextView(R.id.tv_title);
    this.subTitleView = findTextView(R.id.tv_sub_title);
    this.descView = findTextView(R.id.tv_desc);
    this.negativeView = findTextView(R.id.tv_negative);
    this.positiveView = findTextView(R.id.tv_positive);
  }

  public void fitToScreen() {
    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
    // The content is measured at exactly the screen width and at most the screen height. The
    // window is then set to that measured size.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
    rootView.measure(widthSpec, heightSpec);
    getWindow().setLayout(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
  }

  @Override
  public void show() {
    // Measuring again on every show picks up any text set since the last measure.
    fitToScreen();
    super.show();
  }

  /**
   * Hides the view as soon as it is found, so unused slots take no space. It returns null when the
   * layout lacks the id, and a non-TextView view with that id would fail the cast.
   */
  private TextView findTextView(@IdRes int id) {
    View view = findViewById(id);
    if (view != null) {
      view.setVisibility(View.GONE);
    }
    return (TextView) view;
  }

  /**
   * With a listener set, dismissing is up to the listener. Without one, any button click closes
   * the dialog.
   */
  public void dispatchClick(int which) {
    if (clickListener == null) {
      dismiss();
      return;
    }
    clickListener.onClick(this, which);
  }

  public AlertOnCreateBaseDialog withTitle(CharSequence title) {
    setTextAndShow(titleView, title);
    return this;
  }

  public AlertOnCreateBaseDialog withDesc(CharSequence desc) {
    setTextAndShow(descView, desc);
    return this;
  }

  public AlertOnCreateBaseDialog withSubTitle(CharSequence subTitle) {
    setTextAndShow(subTitleView, subTitle);
    return this;
  }

  public AlertOnCreateBaseDialog withPositive(CharSequence str) {
    setTextAndShow(positiveView, str);
    // The click handler is attached only when the layout has this view, and the positive button
    // reports BUTTON_POSITIVE.
    if (positiveView != null)
      positiveView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dispatchClick(BUTTON_POSITIVE);
        }
      });
    return this;
  }

  public AlertOnCreateBaseDialog withNegative(CharSequence str) {
    setTextAndShow(negativeView, str);
    // The negative button reports BUTTON_NEGATIVE through the same dispatch path.
    if (negativeView != null)
      negativeView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dispatchClick(BUTTON_NEGATIVE);
        }
      });
    return this;
  }

  private void setTextAndShow(TextView textView, CharSequence str) {
    // Views missing from the layout are silently skipped, so the builder methods work with any
    // layout.
    if (textView == null) return;
    textView.setText(str);
    textView.setVisibility(View.VISIBLE);
  }
}
