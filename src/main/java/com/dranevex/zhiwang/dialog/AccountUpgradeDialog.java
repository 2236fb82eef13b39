/*
 * Shows a dialog whose background image, agreement link, detail link and confirm action are
 * supplied after construction through bindContract. The constructor sizes the window, looks up the
 * child views and makes the close icon dismiss the dialog. The links and the confirm action are
 * not wired until bindContract runs, so it should be called before the dialog is shown. Without a
 * confirm title, the confirm action moves from the button to the whole root layout.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Contract;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.concurrent.Callable;

public class AccountUpgradeDialog extends Dialog {
  private ViewGroup rootLayout;
  private Button confirmButton;
  private TextView viewDetailText;
  private TextView agreementsText;
  private ImageView backgroundImage;

  public AccountUpgradeDialog(Context context) {
    super(context, R.style.ThemeDialogCustom);

    setContentView(R.layout.dialog_account_upgrade);
    setCanceledOnTouchOutside(false);

    Window window = getWindow();
    if (window != null) {
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      // The width is 85% of the screen width. For example, a 1080 px wide screen gives 918 px,
      // with the fraction dropped by the int cast.
      layoutParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
      // The height is 4/3 of the width, so a 918 px width gives 1224 px. This keeps a fixed 3:4
      // shape whatever the screen height.
      layoutParams.height = (int) (layoutParams.width * 4.0f / 3.0f);
      window.setAttributes(layoutParams);
    }

    ImageView closeButton = findViewById(R.id.iv_close);
    confirmButton = findViewById(R.id.btn_confirm);
    viewDetailText = findViewById(R.id.tv_view_detail);
    agreementsText = findViewById(R.id.tv_agreements);
    backgroundImage = findViewById(R.id.iv_dialog_bg);
    rootLayout = findViewById(R.id.rl_dialog_root);

    // Draws the agreement text underlined so it reads as a link.
    agreementsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

    closeButton.setOnClickListener(o -> dismiss());
  }

  public void bindContract(Contract contract, String viewUrl, String bgUrl, String confirmTitle,
      Callable confirmAction) {

    // The background image is loaded whether or not a contract is given.
    Util.loadImage(backgroundImage, bgUrl);

    // With a null contract, both links are hidden even when viewUrl is set. INVISIBLE keeps their
    // space in the layout, so the rest of the dialog does not shift.
    if (contract != null) {
      if (!TextUtils.isEmpty(contract.url)) {
        agreementsText.setVisibility(View.VISIBLE);
        agreementsText.setText(contract.title);
        // The lambda captures this contract's url, so a later bindContract call must set a new
        // listener to change the target.
        agreementsText.setOnClickListener(v -> ContextUtil.openUrl(getContext(), contract.url));
      } else {
        agreementsText.setVisibility(View.INVISIBLE);
      }

      if (!TextUtils.isEmpty(viewUrl)) {
        viewDetailText.setVisibility(View.VISIBLE);
        viewDetailText.setOnClickListener(v -> ContextUtil.openUrl(getContext(), viewUrl));
      } else {
        viewDetailText.setVisibility(View.INVISIBLE);
      }
    } else {
      viewDetailText.setVisibility(View.INVISIBLE);
      agreementsText.setVisibility(View.INVISIBLE);
    }

    if (!TextUtils.isEmpty(confirmTitle)) {
      confirmButton.setVisibility(View.VISIBLE);
      confirmButton.setText(confirmTitle);
      // The button calls confirmAction but never dismisses the dialog. Closing is left to the
      // action or to the close icon. Exceptions are printed and swallowed.
      confirmButton.setOnClickListener(v -> {
        if (confirmAction != null) {
          try {
            confirmAction.call();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } else {
      // With no confirm title, the button is hidden and the whole root layout triggers
      // confirmAction. Its exceptions are printed and not rethrown.
      confirmButton.setVisibility(View.INVISIBLE);
      rootLayout.setOnClickListener(v -> {
        if (confirmAction != null) {
          try {
            confirmAction.call();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }
}
