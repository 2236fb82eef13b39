/*
 * Shows the purchase-success screen. onCreate reads the PayResult from the "pay_result" extra, and
 * setupViews inflates one of two view stubs depending on product.isFund(). Fund products get up to
 * three step rows and a changed title; other products get the product name followed by an orange
 * amount and a tip. It then shows either the campaign-action block or the quote block, and opens a
 * picture dialog when camp_popup is present. A campaign action or popup either opens a share
 * dialog, after storing its token in shareToken for the chosen channel, or opens a web page.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.ShareContent;
import com.dranevex.zhiwang.dialog.ConfirmWithPicDialog;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * 购买成功页面
 * 
 */
@ContentView(R.layout.activity_buy_success)
public class BuySuccessActivity extends BaseShareActivity implements
        OnClickListener {

    /**
     * Inflated only for fund products; the three step key/value views below are looked up after
     * inflation and stay null otherwise.
     */
    @ViewInject(R.id.stub_fund)
    ViewStub fundStub;

    TextView fundStep1Key;
    TextView fundStep1Value;

    TextView fundStep2Key;
    TextView fundStep2Value;

    TextView fundStep3Key;
    TextView fundStep3Value;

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
     * Inflated only for non-fund products; amountText and buySuccessTipText are found only after
     * it.
     */
    @ViewInject(R.id.stub_normal)
    ViewStub normalStub;
    TextView amountText;
    TextView buySuccessTipText;

    private PayResult payResult = null;
    /**
     * Token passed to share(). It is overwritten from the campaign action or the popup just before
     * the share dialog opens, so it belongs to whichever of the two was tapped last.
     */
    String shareToken = "";

    /**
     * 显示活动入口
     */
    private void showCampActionView() {
        if (payResult != null && payResult.camp_action != null) {
            campActionLayout.setVisibility(View.VISIBLE);
            anaLayout.setVisibility(View.GONE);
            campActionText.setText(payResult.camp_action.description);
            // The text becomes a tappable link for H5 actions, or for share actions that carry
            // share_context. A share action without share_context gets plain black text and no
            // listener.
            if (payResult.camp_action.isH5()
                    || (payResult.camp_action.isShare() && payResult.camp_action.share_context != null)) {
                campActionText.getPaint().setFlags(campActionText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
                campActionText.setTextColor(getResources().getColor(
                        R.color.blue));
                campActionText.setOnClickListener(this);
            } else {
                campActionText.setTextColor(getResources().getColor(
                        R.color.font_black));
                campActionText.setOnClickListener(null);
            }
        }
    }

    private boolean hasCampAction() {
        return payResult != null && payResult.camp_action != null;
    }

    /**
     * Builds the product name, then the amount in orange, then 元. For example, name A and amount
     * 1,000.00 give A1,000.00元 with only the amount coloured. The amount arrives already formatted
     * in the "amount" extra.
     */
    private void showAmount() {
        String amountFormat = getIntent().getExtras().getString("amount");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(product.name);
        SpannableString amountSpan = new SpannableString(amountFormat);
        // SPAN_EXCLUSIVE_EXCLUSIVE over the whole amount keeps the colour from spreading onto the
        // 元 appended after it.
        amountSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_orange)), 0,
                amountSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(amountSpan);
        builder.append("元");
        amountText.setText(builder);
        buySuccessTipText.setText(payResult.buy_success_tip);
    }

    private void handleCampAction() {
        if (payResult != null || payResult.camp_action != null) {
            // A share action with share_context wins over the URL in context. The token is stored
            // before the dialog opens so the share callback can read it.
            if (payResult.camp_action.isShare()
                    && payResult.camp_action.share_context != null) {
                shareToken = payResult.camp_action.share_context.token;
                showShareDialog(payResult.camp_action.share_context);
            } else if (!TextUtils.isEmpty(payResult.camp_action.context)) {
                openWebPage(payResult.camp_action.context);
            }
        }
    }

    /**
     * The content is captured as final for the listener, but the token is read from the shareToken
     * field at click time.
     */
    private void showShareDialog(final ShareContent content) {
        ShareDialog dialog = new ShareDialog(BuySuccessActivity.this);
        dialog.setOnShareListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击不同分享渠道后 关闭dialog
                dialog.dismiss();
                // which identifies the chosen channel and is passed straight to share.
                share(which, content, shareToken);
            }
        });
        dialog.show();
    }

    private void setupViews() {
        if (product
                .isFund()) {
            // Inflating the stub adds its views to the hierarchy; the findViewById calls below
            // would return null before this.
            fundStub.inflate();

            fundStep1Key = (TextView) findViewById(R.id.fund_step_1_key);
            fundStep1Value = (TextView) findViewById(R.id.fund_step_1_value);

            fundStep2Key = (TextView) findViewById(R.id.fund_step_2_key);
            fundStep2Value = (TextView) findViewById(R.id.fund_step_2_value);

            fundStep3Key = (TextView) findViewById(R.id.fund_step_3_key);
            fundStep3Value = (TextView) findViewById(R.id.fund_step_3_value);

            // Fund purchases retitle the page as a submitted purchase application rather than a
            // completed purchase.
            setTitle("购买申请已提交");

            showFundSteps();

        } else {
            normalStub.inflate();

            amountText = (TextView) findViewById(R.id.amount_text);
            buySuccessTipText = (TextView) findViewById(R.id.buy_success_tip_text);
            showAmount();
        }

        confirmButton.setOnClickListener(this);
        if (hasCampAction()) {
            showCampActionView();
        } else {
            showAnaView();
        }

        // The popup does not depend on the action/quote choice above, so a campaign block and a
        // popup can both appear.
        if (hasCampPopup()) {
            showPopupDialog();
        }
    }

    private void showFundSteps() {
        // Fills at most three rows from fund_steps, in order. Extra entries are ignored, and rows
        // without an entry keep their layout text; for example, a length of 2 fills rows 1 and 2
        // only. Only the first key is highlighted in orange.
        if (payResult.fund_steps != null) {
            if (payResult.fund_steps.length > 0) {
                fundStep1Key.setText(StringFormatUtil.highlight(
                        payResult.fund_steps[0].key,
                        getResources().getColor(R.color.font_orange)));
                fundStep1Value.setText(payResult.fund_steps[0].value);
            }

            if (payResult.fund_steps.length > 1) {
                fundStep2Key.setText(payResult.fund_steps[1].key);
                fundStep2Value.setText(payResult.fund_steps[1].value);
            }
            if (payResult.fund_steps.length > 2) {
                fundStep3Key.setText(payResult.fund_steps[2].key);
                fundStep3Value.setText(payResult.fund_steps[2].value);
            }
        }
    }

    /**
     * The negative button only dismisses the dialog. The positive button runs handlePopupAction
     * without dismissing it here.
     */
    private void showPopupDialog() {
        ConfirmWithPicDialog dialog = new ConfirmWithPicDialog(
                BuySuccessActivity.this);
        dialog.setDescription(payResult.camp_popup.description);
        dialog.setImageUrl(payResult.camp_popup.image_url);
        dialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    handlePopupAction();
                default:
                    break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Applies the same choice as the campaign action to camp_popup: share with the popup's own
     * token when share_context exists, else open its context URL if non-empty, else do nothing.
     */
    final void handlePopupAction() {
        if (payResult != null && payResult.camp_popup != null) {
            if (payResult.camp_popup.isShare()
                    && payResult.camp_popup.share_context != null) {
                shareToken = payResult.camp_popup.share_context.token;
                showShareDialog(payResult.camp_popup.share_context);
            } else if (!TextUtils.isEmpty(payResult.camp_popup.context)) {
                openWebPage(payResult.camp_popup.context);
            }
        }
    }

    private boolean hasCampPopup() {
        return payResult != null && payResult.camp_popup != null;
    }

    /**
     * 展示语录
     */
    private void showAnaView() {
        if (payResult != null && payResult.ana != null) {
            anaLayout.setVisibility(View.VISIBLE);
            campActionLayout.setVisibility(View.GONE);
            anaWordsText.setText("\u300c" + payResult.ana.words + "\u300d");
            anaConnectionText.setText(payResult.ana.connection
                    + payResult.ana.author);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.confirm_btn:
            finishFlow();
            TrackingUtil
                    .onEvent(this, "Button", "Click",
                            confirmButton.getText().toString());
            break;
        case R.id.camp_action_text:
            // 打开活动入口
            handleCampAction();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setupViews, which reads payResult throughout.
        payResult = (PayResult) getIntent().getExtras().get("pay_result");
        setupViews();
        SharedPrefsUtil.onPayFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
