/*
 * Runs a risk questionnaire in a bottom sheet 80% of the screen tall, built from a questions array
 * and a riskConfig array looked up by id. Each question's value holds its options split on "|".
 * Its extra holds the saved selection, which saveAnswers writes and collectAnswers joins for the
 * submit listener. A "more" entry shows a two-question preview that can't scroll, until the more
 * link saves the answers and renders every question. A "cancel_alert" entry makes dismiss show a
 * confirm dialog instead of closing, until submit or the give-up choice clears
 * shouldConfirmCancel.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.RiskTestQuestionView;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

public class P2pRiskTestDialog extends Dialog {
    private Context context;
    private TextView tipView;
    private LinearLayout contentLayout;
    private Button submitButton;
    private ScrollView scrollView;
    private TextView moreView;
    private FrameLayout moreContainer;
    private ImageView faqView;
    /**
     * key is the question text, value holds the "|"-separated options, and extra holds the
     * selection indexes. saveAnswers overwrites extra in place.
     */
    private KeyValue[] questions;
    /**
     * Entries read by id: tip, faq, cancel_alert, more and protocol_entity.
     */
    private KeyValue[] riskConfig;
    /**
     * Views in the same order as the first entries of questions, so saveAnswers pairs index i of
     * both.
     */
    private List<RiskTestQuestionView> questionViews = new ArrayList<>();
    private OnSubmitButtonClickListener submitListener;
    private KeyValue cancelAlert;
    /**
     * While true and cancelAlert is set, dismiss asks for confirmation instead of closing.
     */
    private boolean shouldConfirmCancel = true;
    private KeyValue moreItem;

    public P2pRiskTestDialog(Context context) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_p2p_risk_test, null);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.linear_risk_test_content);
        tipView = (TextView) contentView.findViewById(R.id.tv_risk_test_tip);
        submitButton = (Button) contentView.findViewById(R.id.btn_submit);
        scrollView = (ScrollView) contentView.findViewById(R.id.scroll_view_risk_test_content);
        moreView = (TextView) contentView.findViewById(R.id.tv_more);
        moreContainer = (FrameLayout) contentView.findViewById(R.id.fl_more_container);
        faqView = (ImageView) contentView.findViewById(R.id.img_faq);
        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Cleared first so the dismiss below really closes. Answers are then read from the
                // views, which still exist, and saved and submitted only if a listener is set.
                shouldConfirmCancel = false;
                dismiss();
                if (submitListener != null) {
                    saveAnswers();
                    String ids = collectAnswers();
                    submitListener.onSubmitButtonClick(ids);
                }
            }
        });
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.shareDialogStyle);
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height is fixed at 80% of the display. For example, a 2000 px display gives 1600 px.
            lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.8f);
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    public void dismiss() {
        // Cancel paths such as back and outside taps also reach this, because Dialog.cancel calls
        // dismiss.
        if (shouldConfirmCancel && cancelAlert != null) {
            showCancelAlert();
        } else {
            super.dismiss();
        }
    }

    /**
     * Never calls Dialog.show(); it only stores the data and builds the content, so the caller
     * shows the dialog separately.
     */
    public void show(KeyValue[] questions, KeyValue[] riskConfig, OnSubmitButtonClickListener submitListener) {
        this.questions = questions;
        this.riskConfig = riskConfig;
        this.submitListener = submitListener;
        bindConfig();
    }

    private void bindConfig() {
        KeyValue tipText = KeyValueUtil.findById(riskConfig, "tip");
        if (tipText != null) {
            tipView.setText(tipText.key);
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }

        // The faq entry's key serves as both the tracking label and the message text.
        final KeyValue faqItem = KeyValueUtil.findById(riskConfig, "faq");
        if (faqItem != null) {
            faqView.setVisibility(View.VISIBLE);
            faqView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(context, "说明");
                    TrackingUtil.onEvent(context, "Show", faqItem.key);
                    DialogUtil.buildMessageDialog(context, faqItem.key, context.getString(R.string.i_known), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrackingUtil.trackClick(context, faqItem.key + context.getString(R.string.i_known));
                        }
                    });
                }
            });
        } else {
            faqView.setVisibility(View.GONE);
            faqView.setOnClickListener(null);
        }

        // Re-read on each bind, so a config without cancel_alert lets dismiss close at once.
        cancelAlert = KeyValueUtil.findById(riskConfig, "cancel_alert");

        moreItem = KeyValueUtil.findById(riskConfig, "more");
        // A "more" entry means the dialog starts with the preview.
        boolean showAll = moreItem == null;
        renderQuestions(showAll);
    }

    private void renderQuestions(boolean showAll) {
        // Old views are cleared because this runs again when the more link is tapped.
        questionViews.clear();
        contentLayout.removeAllViews();

        for (int i = 0; i < questions.length; i++) {
            RiskTestQuestionView questionView = new RiskTestQuestionView(context);
            KeyValue questionKV = questions[i];
            if (showAll) {
                String[] choices = questionKV.value.split("\\|");
                // extra is what saveAnswers writes, so re-rendering after a save carries the
                // current pick over; with none saved the first option is selected.
                int[] keys = StringUtil.parseIndexes(questionKV.extra);
                questionView.setQuestionData(questionKV.key, choices, keys.length > 0 ? keys[0] : 0, true, choices.length);
                contentLayout.addView(questionView);
                questionViews.add(questionView);
            } else {
                String[] choices = questionKV.value.split("\\|");
                int[] keys = StringUtil.parseIndexes(questionKV.extra);
                questionView.setQuestionData(questionKV.key, choices, keys.length > 0 ? keys[0] : 0, true, choices.length);
                contentLayout.addView(questionView);
                questionViews.add(questionView);
                // The break comes after the add, so the preview holds questions 0 and 1. With 10
                // questions, only two are built.
                if (i > 0) {
                    break;
                }
            }
        }
        // The footer is rebuilt on each render and added last, below the questions.
        View footerView = LayoutInflater.from(context).inflate(R.layout.view_risk_test_bottom, null);
        LinearLayout protocolContainer = (LinearLayout) footerView.findViewById(R.id.linear_protocol_container);
        final CheckBox checkBox = (CheckBox) footerView.findViewById(R.id.cb_left_protocol);
        final TextView protocolView = (TextView) footerView.findViewById(R.id.tv_protocol_content);

        if (showAll) {
            scrollView.setOnTouchListener(null);
            moreContainer.setVisibility(View.GONE);
        } else {
            // Consumes touches that reach the scroll view itself, which keeps the preview from
            // scrolling.
            scrollView.setOnTouchListener(touchBlocker);
            moreContainer.setVisibility(View.VISIBLE);
            if (moreItem != null) {
                moreView.setText(moreItem.key);
            }
            moreView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(context, "风险测评更多题目");
                    // Current picks go into extra before the rebuild, so the first two answers
                    // carry over into the full render.
                    saveAnswers();
                    renderQuestions(true);
                }
            });
        }
        final KeyValue protocol = KeyValueUtil.findById(riskConfig, "protocol_entity");
        if (protocol != null) {
            protocolContainer.setVisibility(View.VISIBLE);
            protocolView.setText(StringFormatUtil.linkify(protocolView, protocol.key, R.color.f_link, context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingUtil.trackClick(context, "合格投资者须知");
                    DialogUtil.buildMessageDialogRes(context, protocol.value, R.string.bt_confirm, null);
                }
            }));
            // The box starts ticked only when the entry's extra is "1". Submit is enabled to match
            // and then follows the box.
            checkBox.setChecked(TextUtils.equals("1", protocol.extra));
            submitButton.setEnabled(checkBox.isChecked());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TrackingUtil.trackClick(context, protocolView.getText().toString());
                    submitButton.setEnabled(isChecked);
                }
            });
        } else {
            // Without a protocol entry, submit is enabled unconditionally.
            submitButton.setEnabled(true);
            protocolContainer.setVisibility(View.GONE);
        }
        contentLayout.addView(footerView);
    }

    private void showCancelAlert() {
        TrackingUtil.onEvent(context, "Show", cancelAlert.key);
        // The first listener only logs, so the sheet stays open. The second clears the flag and
        // then dismisses for real.
        DialogUtil.buildConfirmDialog(context, cancelAlert.key, context.getString(R.string.get_experience_money), context.getString(R.string.string_give_up), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackingUtil.trackClick(context, context.getString(R.string.get_experience_money));
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackingUtil.trackClick(context, context.getString(R.string.string_give_up));
                TrackingUtil.trackClick(context, "风险测评关闭");
                shouldConfirmCancel = false;
                dismiss();
            }
        });
    }

    private View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    private void saveAnswers() {
        // Writes each shown view's selection into the matching question's extra. Questions with no
        // view keep their old extra.
        for (int i = 0; i < questionViews.size(); i++) {
            questions[i].extra = StringUtil.joinIndexes(questionViews.get(i).getSelectedIndex());
        }
    }

    public interface OnSubmitButtonClickListener {
        void onSubmitButtonClick(String answers);
    }

    private String collectAnswers() {
        // Null or empty questions give an empty string.
        if (questions == null || questions.length == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        // Joins every question's extra, not only the shown ones, and drops the trailing comma. For
        // example, extras "0", "2" and "1" give "0,2,1".
        for (KeyValue question : questions) {
            builder.append(question.extra);
            builder.append(",");
        }
        if (builder.toString().endsWith(",")) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }
}
