/*
 * Shows the screen for a purchase that has been submitted and is still being processed. onCreate
 * reads a PayResult from the "pay_result" intent extra, then bindViews picks one of two blocks to
 * show: the campaign-action block when camp_action is present, otherwise the quote block.
 * SharedPrefsUtil.onPayFinished runs after the views are bound. The confirm button ends the flow
 * and logs a tracking event, and the campaign text opens its URL when it is an H5 action.
 */
package com.dranevex.zhiwang.activity.buy;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 购买申请已提交、处理中的页面
 * 
 */
@ContentView(R.layout.activity_buy_pending)
public class BuyPendingActivity extends BaseActivity implements
        OnClickListener {
    @ViewInject(R.id.confirm_btn)
    Button confirmButton;

    @ViewInject(R.id.ana_words_text)
    TextView anaWordsText;
    @ViewInject(R.id.ana_connection_text)
    TextView anaConnectionText;
    @ViewInject(R.id.camp_action_lay)
    ViewGroup campActionLayout;
    @ViewInject(R.id.ana_lay)
    ViewGroup anaLayout;
    @ViewInject(R.id.camp_action_text)
    TextView campActionText;

    /**
     * Set once in onCreate from the intent; every view-filling method checks it for null before
     * reading its camp_action or ana parts.
     */
    private PayResult payResult = null;

    /**
     * Skips null or empty URLs, so openWebPage is only reached with real text.
     */
    private void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            openWebPage(url);
        }
    }

    private void bindViews() {
        confirmButton.setOnClickListener(this);
        // The campaign block takes priority, and the quote block is tried only when payResult or
        // its camp_action is null. If ana is also missing, neither method changes any visibility.
        if (hasCampAction()) {
            showCampAction();
        } else {
            showAnaInfo();
        }
    }

    /**
     * 展示语录
     */
    private void showAnaInfo() {
        if (payResult != null && payResult.ana != null) {
            anaLayout.setVisibility(View.VISIBLE);
            campActionLayout.setVisibility(View.GONE);
            // Wraps the quote in corner brackets, so words X is shown as 「X」.
            anaWordsText.setText("\u300c" + payResult.ana.words + "\u300d");
            // Connection text and author are joined with no separator, so any spacing must come
            // from the data.
            anaConnectionText.setText(payResult.ana.connection
                    + payResult.ana.author);
        }
    }

    /**
     * 展示活动入口
     */
    private void showCampAction() {
        if (payResult != null && payResult.camp_action != null) {
            campActionLayout.setVisibility(View.VISIBLE);
            anaLayout.setVisibility(View.GONE);
            campActionText.setText(payResult.camp_action.description);
            // Only H5 actions look and act like a link: UNDERLINE_TEXT_FLAG is ORed into the
            // existing paint flags, the text turns blue and this activity handles the click. Other
            // actions get black text and their listener removed, so tapping them does nothing.
            if(payResult.camp_action.isH5()) {
                campActionText.getPaint().setFlags(campActionText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
                campActionText.setTextColor(getResources().getColor(R.color.blue));
                campActionText.setOnClickListener(this);
            } else {
                campActionText.setTextColor(getResources().getColor(R.color.font_black));
                campActionText.setOnClickListener(null);
            }
        }
    }

    private boolean hasCampAction() {
        return payResult != null && payResult.camp_action != null;
    }

    /**
     * 打开camp_action对应的链接地址
     */
    private void openCampActionUrl() {
        // Reached only from a click on campActionText, which has a listener only when the action
        // is H5.
        if (payResult != null && payResult.camp_action != null) {
            if (!TextUtils.isEmpty(payResult.camp_action.context)) {
                openUrl(payResult.camp_action.context);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.confirm_btn:
            // finishFlow runs before the tracking call, and the event label is the button's
            // current text.
            finishFlow();
            TrackingUtil
                    .onEvent(this, "Button", "Click",
                            confirmButton.getText().toString());
            break;
        case R.id.camp_action_text:
            // 打开活动入口
            openCampActionUrl();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The PayResult must be read before bindViews, which decides the layout from it.
        payResult = (PayResult) getIntent().getExtras().get("pay_result");
        bindViews();
        // Runs on every onCreate, including recreation of the activity after a configuration
        // change.
        SharedPrefsUtil.onPayFinished();
    }
}
