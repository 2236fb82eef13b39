/*
 * Wraps an inflated check box and text view into an agreement row. When a non-empty contract URL
 * is set, the box gets an internal listener that will not stay checked and reports the attempt to
 * the contract click listener. Otherwise the caller's listener from setOnCheckedChangeListener is
 * attached, and updateCheckedListener is where the choice is made. setProtocolList makes the text
 * open a dialog that lists each entry; tapping an entry opens its value through
 * ContextUtil.openUrl.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.Util;

public class ProtocolView extends LinearLayout {

    /**
     * Receives the check box as its view when the user tries to check the box while reading is
     * required.
     */
    private View.OnClickListener contractClickListener;
    private boolean needReadBeforeAgree;
    private String contractUrl;
    private TextView textView;
    private CheckBox checkBox;
    /**
     * Read when the text is tapped rather than when it is set, so the dialog lists the array
     * current at tap time.
     */
    private KeyValue[] protocolList;

    /**
     * Kept while the internal listener is attached, so it can be reattached when the contract URL
     * becomes empty.
     */
    private CompoundButton.OnCheckedChangeListener externalCheckedListener = null;

    /**
     * Attached only while needReadBeforeAgree is true. Every change resets the box to unchecked,
     * so the user cannot check it directly, and the contract listener is called only for an
     * attempted check.
     */
    private CompoundButton.OnCheckedChangeListener internalCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //如果需要先阅读协议，则在勾选多选框时取消勾选
            checkBox.setChecked(false);
            //勾选时通知合同点击监听
            if (isChecked && contractClickListener != null) {
                contractClickListener.onClick(checkBox);
            }
        }
    };

    public ProtocolView(Context context) {
        super(context);
        initView(context);
    }

    public ProtocolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @TargetApi(11)
    public ProtocolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public ProtocolView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Runs in every constructor, so checkBox and textView exist before any public method uses
     * them.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.protocol_view_layout, this, true);
        checkBox = (CheckBox) findViewById(R.id.cb_agree_buy);
        textView = (TextView) findViewById(R.id.tv_agree_text);
    }

    /**
     * A null or empty URL turns the read-first rule off and reattaches the caller's listener;
     * otherwise the URL is only stored for getContractUrl.
     */
    public void setContractUrl(String contractUrl) {
        this.contractUrl = contractUrl;
        setNeedReadBeforeAgreeProtocol(!TextUtils.isEmpty(contractUrl));
    }

    public void setContractClickListener(OnClickListener contractClickListener) {
        this.contractClickListener = contractClickListener;
    }

    public String getContractUrl() {
        return contractUrl;
    }

    private void setNeedReadBeforeAgreeProtocol(boolean need) {
        needReadBeforeAgree = need;
        updateCheckedListener();
    }

    private void updateCheckedListener() {
        if (needReadBeforeAgree) {
            checkBox.setOnCheckedChangeListener(internalCheckedListener);
        } else {
            checkBox.setOnCheckedChangeListener(externalCheckedListener);
        }
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setChecked(boolean isChecked) {
        // Detaching first keeps a programmatic change from reaching either listener, so the
        // internal one cannot undo a true value here.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked);
        updateCheckedListener();
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public boolean isNeedReadBeforeAgree() {
        return needReadBeforeAgree;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        externalCheckedListener = l;
        updateCheckedListener();
    }

    public void setText(CharSequence text) {
        // Clears the click handler set by setProtocolList, so the text must be set before the list
        // for the dialog to stay reachable.
        textView.setOnClickListener(null);
        textView.setText(text);
    }

    public void setProtocolList(KeyValue[] protocolList) {
        this.protocolList = protocolList;
        // Each call replaces the previous handler, and a new dialog is built on every tap.
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProtocolListDialog(getContext())
                        .addTitle(getResources().getString(R.string.protocol_list))
                        .addItems(ProtocolView.this.protocolList)
                        .show();
            }
        });
    }

    /**
     * 协议列表对话框
     */
    public class ProtocolListDialog extends Dialog {

        private LinearLayout container;

        ProtocolListDialog(Context context) {
            super(context);
            // The Window API requires requestFeature before any content is set, so this runs ahead
            // of setContentView.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            container = new LinearLayout(context);
            container.setLayoutParams(createItemLayoutParams());
            container.setBackgroundColor(Util.getColorSafe(context, R.color.white));
            getWindow().setBackgroundDrawableResource(R.drawable.bg_white_with_radius_8dp);
            container.setOrientation(VERTICAL);
            // getResources here resolves to the enclosing ProtocolView, since Dialog does not
            // declare it.
            container.setPadding(getResources().getDimensionPixelOffset(R.dimen.margin_15), 0, getResources().getDimensionPixelOffset(R.dimen.margin_15), 0);
            setCanceledOnTouchOutside(true);
            setContentView(container);
        }

        public ProtocolListDialog addTitle(String title) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(createItemLayoutParams());
            textView.setText(title);
            styleText(textView);
            textView.setTextColor(Util.getColorSafe(getContext(), R.color.b_grey));
            // Called after styleText, so the grey color and the added horizontal padding override
            // the shared styling.
            textView.setPadding(getResources().getDimensionPixelOffset(R.dimen.et_padding_small), getResources().getDimensionPixelOffset(R.dimen.margin_15), getResources().getDimensionPixelOffset(R.dimen.et_padding_small), getResources().getDimensionPixelOffset(R.dimen.margin_15));
            container.addView(textView);
            return this;
        }

        ProtocolListDialog addItems(KeyValue[] items) {
            // Null or empty input leaves the dialog with only what was already added.
            if (items == null || items.length < 1) {
                return this;
            }
            for (KeyValue keyValue : items) {
                // A divider goes before each item, so one separates the title from the first item
                // and none follows the last.
                addDivider();
                TextView item = new TextView(getContext());
                item.setLayoutParams(createItemLayoutParams());
                styleText(item);
                item.setText(keyValue.key);
                // The value travels in the view tag and is read back as a String when the item is
                // tapped.
                item.setTag(keyValue.value);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = (String) v.getTag();
                        ContextUtil.openUrl(getContext(), value);
                    }
                });
                container.addView(item);
            }
            return this;
        }

        private LayoutParams createItemLayoutParams() {
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        private void styleText(TextView text) {
            text.setTextColor(Util.getColorSafe(getContext(), R.color.a_black));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_16));
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setSingleLine();
            text.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.margin_15), 0, getResources().getDimensionPixelOffset(R.dimen.margin_15));
        }

        private void addDivider() {
            TextView divider = new TextView(getContext());
            // A 1px-high, full-width view used as a separator line.
            divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(Util.getColorSafe(getContext(), R.color.v_divider));
            container.addView(divider);
        }
    }
}
