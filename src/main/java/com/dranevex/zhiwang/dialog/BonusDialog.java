/*
 * Shows a bottom-anchored picker with two rows: use the offered bonus or use none. bind supplies
 * the bonus, the current choice, the buy type and a listener. Tapping a row records the choice,
 * updates the two radios, notifies the listener and dismisses. The radios are display-only, so
 * they change only through the rows or through bind.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.ui.buy.BonusListener;
import com.dranevex.zhiwang.util.DecimalUtil;

/**
 * 可用红包对话框。
 */

public class BonusDialog extends Dialog {
  /**
   * A null value here means that no bonus is chosen.
   */
  private Bonus selectedBonus;
  private Bonus bonus;
  private View selectBonusLayout;
  private TextView bonusInfoText;
  private RadioButton selectedRadio;
  private RadioButton noBonusRadio;
  private BonusListener bonusListener;

  public BonusDialog(@NonNull Context context) {
    super(context, R.style.ThemeDialogCustom);

    // The dialog is anchored to the bottom at full width, with its content height. Zero decor
    // padding lets it run edge to edge.
    Window window = getWindow();
    if (window != null) {
      window.setGravity(Gravity.BOTTOM);
      window.setWindowAnimations(R.style.shareDialogStyle);
      window.getDecorView().setPadding(0, 0, 0, 0);
      ViewGroup.LayoutParams layoutParams = window.getAttributes();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      window.setAttributes((WindowManager.LayoutParams) layoutParams);
    }

    LayoutInflater inflater = LayoutInflater.from(context);
    View root = inflater.inflate(R.layout.dialog_bonus, null);
    selectBonusLayout = root.findViewById(R.id.fl_select_bonus);
    bonusInfoText = root.findViewById(R.id.tv_bonus_info);
    selectedRadio = root.findViewById(R.id.rb_bonus_selected_status);
    TextView noBonusInfoText = root.findViewById(R.id.tv_no_bonus_info);
    noBonusRadio = root.findViewById(R.id.rb_no_bonus_status);

    setContentView(root);

    noBonusInfoText.setText(R.string.select_no_bonus);
    // With the radios not clickable, taps go to the surrounding rows, which hold the real
    // handlers.
    selectedRadio.setClickable(false);
    noBonusRadio.setClickable(false);

    selectBonusLayout.setOnClickListener(v -> {
      // Choosing the row selects the bonus passed to bind. The listener then gets that bonus,
      // which may be null if bind has not run.
      selectedBonus = bonus;
      updateRadioStates();
      if (bonusListener != null) {
        bonusListener.onBonusChanged(selectedBonus);
      }
      dismiss();
    });

    root.findViewById(R.id.fl_select_no_bonus).setOnClickListener(v -> {
      selectedBonus = null;
      updateRadioStates();
      if (bonusListener != null) {
        bonusListener.onBonusChanged(selectedBonus);
      }
      dismiss();
    });
  }

  /**
   * This should be called before showing. Until then, the bonus row keeps its layout state and the
   * radios are not synced.
   */
  public void bind(Bonus bonus, Bonus selectedBonus, String buyType, BonusListener listener) {
    this.bonus = bonus;
    this.selectedBonus = selectedBonus;
    this.bonusListener = listener;

    if (this.bonus != null) {
      selectBonusLayout.setVisibility(View.VISIBLE);
      bonusInfoText.setText(buildInfoText(buyType));
    } else {
      // Without a bonus, only the no-bonus row stays visible.
      selectBonusLayout.setVisibility(View.GONE);
    }

    updateRadioStates();
  }

  private CharSequence buildInfoText(String buyType) {
    if (bonus == null) return "";
    StringBuilder sb = new StringBuilder();
    // Builds text such as "共¥<total>，本次抵扣¥<deduction>". The deduction is the bonus's actual use
    // amount for the given buy type.
    sb.append("共")
        .append("¥").append(DecimalUtil.formatAmount(bonus.amount))
        .append("，")
        .append("本次抵扣¥").append(DecimalUtil.formatAmount(bonus.getActualUseAmount(buyType)));

    return sb.toString();
  }

  private void updateRadioStates() {
    // Exactly one radio is checked at a time, chosen by whether selectedBonus is null.
    if (this.selectedBonus != null) {
      selectedRadio.setChecked(true);
      noBonusRadio.setChecked(false);
    } else {
      selectedRadio.setChecked(false);
      noBonusRadio.setChecked(true);
    }
  }
}
