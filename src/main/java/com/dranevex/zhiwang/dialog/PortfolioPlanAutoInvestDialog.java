/*
 * Builds an information dialog with a title, body text, a tappable protocol link and a confirm
 * button; each setter returns this so calls can be chained. The close image only dismisses. The
 * confirm button runs only the caller's listener, so confirming closes the dialog only if that
 * listener does. The content container is given a fixed size that is derived from the screen
 * width.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;

public class PortfolioPlanAutoInvestDialog extends Dialog {

    /**
     * Kept so that the protocol link's click handler can open its URL later.
     */
    private Context context;
    private TextView titleView;
    private TextView contentView;
    private TextView protocolView;
    private Button confirmButton;

    public PortfolioPlanAutoInvestDialog(Context context) {
        super(context, R.style.ThemeDialogCustom);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_portfolio_plan_auto_invest, null);
        LinearLayout container = (LinearLayout) layout.findViewById(R.id.linear_dialog_container);
        titleView = (TextView) layout.findViewById(R.id.tv_dialog_title);
        contentView = (TextView) layout.findViewById(R.id.tv_dialog_content);
        protocolView = (TextView) layout.findViewById(R.id.tv_dialog_protocol);
        confirmButton = (Button) layout.findViewById(R.id.btn_dialog_confirm);
        ImageView closeImage = (ImageView) layout.findViewById(R.id.img_close_alert);

        // The container is 85% of the screen width, and its height is four thirds of that width.
        // For example, 1080 px gives 918 × 1224.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int dialogWidth = (int) (screenWidth * 0.85f);
        int dialogHeight = (int) (dialogWidth * 4f / 3f);
        // A zero width leaves the container with its layout-defined size rather than forcing 0 ×
        // 0.
        if (dialogWidth > 0) {
            container.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, dialogHeight));
        }
        setContentView(layout);

        closeImage.setOnClickListener(v -> dismiss());
    }

    public PortfolioPlanAutoInvestDialog setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    public PortfolioPlanAutoInvestDialog setContentText(String content) {
        contentView.setText(content);
        return this;
    }

    /**
     * The text comes from StringFormatUtil.linkify over name. The click handler passed in opens
     * url with the stored context.
     */
    public PortfolioPlanAutoInvestDialog setProtocol(String name, String url) {
        protocolView.setText(StringFormatUtil.linkify(protocolView, name, R.color.color_2798fd, context, v -> {
            ContextUtil.openUrl(this.context, url);
        }));
        return this;
    }

    /**
     * This replaces any earlier click listener on the button.
     */
    public PortfolioPlanAutoInvestDialog setConfirmButton(String text, View.OnClickListener listener) {
        confirmButton.setText(text);
        confirmButton.setOnClickListener(listener);
        return this;
    }
}
