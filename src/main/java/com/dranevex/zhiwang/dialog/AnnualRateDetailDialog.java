/*
 * Shows a list of amount ranges and their annual rates, built from KeyValue rows passed to
 * populate. Rows whose extra is "title" are dropped. A row marked "tip" becomes a single header
 * row, and every other row becomes a rate line, in input order. The close text dismisses the
 * dialog, and touching outside does not.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AnnualRateDetailDialog extends Dialog {
  private LinearLayout container;

  public AnnualRateDetailDialog(@NonNull Context context) {
    super(context, R.style.QxfAlertDialog_Light);
    View view = LayoutInflater.from(context).inflate(R.layout.dialog_annual_rate_detail, null);
    container = view.findViewById(R.id.linear_annual_rate_container);
    TextView closeView = view.findViewById(R.id.tv_close);

    setContentView(view);
    setCanceledOnTouchOutside(false);

    closeView.setOnClickListener(o -> {
      dismiss();
    });
  }

  /**
   * A null list leaves the current content as it is. For [title, A, tip, B], the result is the tip
   * row, then A with the larger top margin, then B.
   */
  public void populate(List<KeyValue> annualRateList) {
    if (annualRateList == null) return;
    List<KeyValue> annualRates = new ArrayList<>();
    KeyValue tipRow = null;
    for (KeyValue item : annualRateList) {
      // Calling equalsIgnoreCase on the literal means a null extra is just treated as a rate row.
      // The check is case-insensitive, so "TITLE" also matches.
      if ("title".equalsIgnoreCase(item.extra)) {
        continue;
      }
      if ("tip".equalsIgnoreCase(item.extra)) {
        // If several rows are tips, the last one wins.
        tipRow = item;
        continue;
      }
      annualRates.add(item);
    }

    int paddingTop = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_10);
    int paddingLeft = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_15);
    int paddingBottom = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_15);

    container.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
    // Clearing first lets populate be called again without stacking duplicate rows.
    container.removeAllViews();
    // The tip row, when present, is added before the rate rows so it appears on top.
    this.addTipRow(getContext(), container, tipRow);
    for (int i = 0; i < annualRates.size(); i++) {
      this.addRateRow(getContext(), container, annualRates.get(i), i == 0);
    }
  }

  private void addTipRow(Context context, LinearLayout container, KeyValue tipRow) {
    if (context == null || container == null || tipRow == null) return;
    View rateItem = LayoutInflater.from(context).inflate(R.layout.view_annual_rate_tip, container, false);
    TextView tipLeftView = rateItem.findViewById(R.id.tv_tip_left);
    TextView tipRightView = rateItem.findViewById(R.id.tv_tip_right);
    tipLeftView.setText(tipRow.key);
    tipRightView.setText(tipRow.value);
    container.addView(rateItem);
  }

  private void addRateRow(Context context, LinearLayout container, KeyValue rate, boolean isFirst) {
    // A null entry inside the list is skipped here, not rejected.
    if (context == null || container == null || rate == null) return;
    View rateItem = LayoutInflater.from(context).inflate(R.layout.view_annual_rate, container, false);
    TextView amountRangeView = rateItem.findViewById(R.id.tv_amount_range);
    TextView annualRateView = rateItem.findViewById(R.id.tv_annual_rate);
    ImageView tagView = rateItem.findViewById(R.id.img_annual_rate_tag);
    amountRangeView.setText(rate.key);

    // The rate text goes through applyColorTags with the red color. This lets marked parts of the
    // value be colored.
    annualRateView.setText(
        StringFormatUtil.applyColorTags(rate.value, Util.getColorSafe(context, R.color.g_red))
    );
    // For rate rows, extra holds the image to load into the tag icon. An empty extra hides the
    // icon completely.
    if (!TextUtils.isEmpty(rate.extra)) {
      tagView.setVisibility(View.VISIBLE);
      Util.loadImage(tagView, rate.extra);
    } else {
      tagView.setVisibility(View.GONE);
    }
    // New params replace the inflated ones, so only the first row gets the larger top margin.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    if (isFirst) {
      params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10);
    } else {
      params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_5);
    }
    rateItem.setLayoutParams(params);
    container.addView(rateItem);
  }
}
