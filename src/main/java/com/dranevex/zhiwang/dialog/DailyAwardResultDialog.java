/*
 * Shows the result of a daily award with a next button and a close button. setAwardInfo fills the
 * views after construction and stores the jump URL that the next button reads. Result 1 gives one
 * set of header and center images and puts the text in one label; any other result gives the grey
 * set and uses the other label. The next button opens the stored URL if there is one, records a
 * click labelled with its own text, and dismisses.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class DailyAwardResultDialog extends Dialog {

    /**
     * Set only by setAwardInfo; until then it is null, and the next button skips opening a page.
     */
    private String jumpUrl;

    private ImageView headerImage;
    private ImageView centerImage;
    private TextView gotAwardContent;
    private TextView awardResultContent;
    private TextView awardDescription;
    private TextView awardAmount;
    private Button nextButton;

    /**
     * Uses the custom dialog theme by default.
     */
    public DailyAwardResultDialog(Context context) {
        this(context, R.style.ThemeDialogCustom);
    }

    public DailyAwardResultDialog(Context context, int theme) {
        super(context, theme);

        View root = LayoutInflater.from(context)
                .inflate(R.layout.dialog_daily_award_result, null);
        setContentView(root);
        // Only outside touches are disabled; a back press still cancels, as with any Dialog that
        // keeps its default cancelable setting.
        setCanceledOnTouchOutside(false);

        headerImage = root.findViewById(R.id.iv_header);
        centerImage = root.findViewById(R.id.iv_center);
        gotAwardContent = root.findViewById(R.id.tv_got_award_content);
        awardResultContent = root.findViewById(R.id.tv_award_result_content);
        awardDescription = root.findViewById(R.id.tv_award_description);
        awardAmount = root.findViewById(R.id.tv_award_amount);
        nextButton = root.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!TextUtils.isEmpty(jumpUrl)) {
                    ContextUtil.openUrl(context, jumpUrl);
                }
                // Tracking uses the button's current text, so the title passed to setAwardInfo is
                // what gets recorded.
                TrackingUtil.trackClick(context, nextButton.getText().toString());

                dismiss();
            }
        });

        findViewById(R.id.img_close_alert).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * result 为 1 时显示高亮样式，否则显示灰色样式
     */
    public void setAwardInfo(int result, String awardResult, String awardDescription, String awardAmount,
                             String buttonTitle, String jumpUrl) {
        // Stored before the views change, so a click after this call uses the new URL.
        this.jumpUrl = jumpUrl;
        if (result == 1) {
            headerImage.setImageResource(R.drawable.bg_daily_award_result_header);
            centerImage.setImageResource(R.drawable.bg_daily_award_cent);
            // INVISIBLE rather than GONE keeps the space of both labels in the layout, so
            // switching styles does not shift the other views.
            gotAwardContent.setVisibility(View.INVISIBLE);
            awardResultContent.setVisibility(View.VISIBLE);
            awardResultContent.setText(awardResult);
        } else {
            headerImage.setImageResource(R.drawable.bg_daily_award_result_header_grey);
            centerImage.setImageResource(R.drawable.bg_daily_award_cent_grey);
            gotAwardContent.setVisibility(View.VISIBLE);
            gotAwardContent.setText(awardResult);
            awardResultContent.setVisibility(View.INVISIBLE);
        }
        // Description, amount and button title are set the same way for both styles.
        this.awardDescription.setText(awardDescription);
        this.awardAmount.setText(awardAmount);
        nextButton.setText(buttonTitle);
    }
}
