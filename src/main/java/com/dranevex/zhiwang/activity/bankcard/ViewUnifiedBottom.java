/*
 * A bottom bar that combines a protocol checkbox with a linked agreement text, a service phone
 * line and a confirm button. The button becomes usable only when the caller has called
 * setClickable(true) and the checkbox is checked. Both setClickable and checkbox changes rerun
 * updateButtonState, so neither overrides the other. The bar starts out disabled.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.Util;

public class ViewUnifiedBottom extends FrameLayout implements
        CompoundButton.OnCheckedChangeListener,
        Clickable {
    private Button confirmButton;
    private TextView servicePhoneView;
    private ProtocolView protocolView;
    private String protocolTitle;
    private String agreeText;
    private Context context;

    /**
     * Records the caller's enable request separately from the checkbox state; both must be true
     * for the button to work.
     */
    private boolean clickableFlag = false;

    public ViewUnifiedBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.bottom_protocol_button_phone, this, true);

        confirmButton = (Button) findViewById(R.id.bt_confirm);
        servicePhoneView = (TextView) findViewById(R.id.tv_service_phone);
        protocolView = (ProtocolView) findViewById(R.id.protocol_view);

        protocolTitle = "《服务协议》";
        agreeText = this.getResources().getString(R.string.agree_buy);

        // Fills the agreement text with an empty link at construction so it shows before a real
        // URL is set.
        setLinkUrl("");
        Util.setServicePhone(context, servicePhoneView);
        protocolView.setOnCheckedChangeListener(this);
        setClickable(false);
    }

    public ViewUnifiedBottom(Context context) {
        this(context, null);
    }

    /**
     * Does not call super, so the frame's own clickability stays unchanged; only the confirm
     * button is restyled.
     */
    @Override
    public void setClickable(boolean clickable) {
        clickableFlag = clickable;
        updateButtonState();
    }

    private void updateButtonState() {
        if (clickableFlag && protocolView.isChecked()) {
            styleButton(true, confirmButton);
        } else {
            styleButton(false, confirmButton);
        }
    }

    /**
     * A null URL leaves the current agreement text as it is.
     */
    public void setLinkUrl(String loanAgreementUrl) {
        if (loanAgreementUrl != null) {
            Util.setClickableText(protocolTitle, loanAgreementUrl, agreeText, protocolView.getTextView(), context);
        }
    }

    /**
     * Sets clickable, enabled, background and text colour together so the button's look always
     * matches whether it accepts taps.
     */
    private void styleButton(boolean enable, Button button) {
        button.setClickable(enable);
        button.setEnabled(enable);
        if (enable) {
            button.setBackgroundResource(R.drawable.selector_main_button);
        } else {
            button.setBackgroundResource(R.drawable.bt_disable_round_corner);
        }
        button.setTextColor(enable ? getResources().getColor(R.color.white) :
                getResources().getColor(R.color.b_grey));
    }

    public void setButtonClickListener(OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateButtonState();
    }
}
