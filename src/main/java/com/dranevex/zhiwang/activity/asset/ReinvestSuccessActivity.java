/*
 * Shows the result screen after a successful reinvest. onCreate pulls the reinvest record, an
 * optional Ana quote and a start time from the intent extras. bindReinvest fills the title, a
 * coloured amount line and the start time, and only then does showAna reveal the quote layout.
 * With no reinvest nothing is bound; with no quote the empty layout keeps its layout-defined
 * visibility. The complete button goes back.
 */
package com.dranevex.zhiwang.activity.asset;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.annotation.ContentView;
import com.dranevex.annotation.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Ana;
import com.dranevex.zhiwang.bean.Reinvest;
import com.dranevex.zhiwang.util.DecimalUtil;

/**
 * 转存成功界面
 */
@ContentView(R.layout.reinvest_success)
public class ReinvestSuccessActivity extends BaseActivity {
    @ViewInject(R.id.title)
    TextView titleView;
    @ViewInject(R.id.name_amount)
    TextView amountView;
    @ViewInject(R.id.amount_label)
    TextView amountLabelView;
    @ViewInject(R.id.start_time)
    TextView startTimeView;

    @ViewInject(R.id.words)
    TextView wordsView;
    @ViewInject(R.id.author)
    TextView authorView;

    @ViewInject(R.id.ana_layout)
    RelativeLayout anaLayout;
    @ViewInject(R.id.words_empty_layout)
    RelativeLayout emptyLayout;

    private Ana ana;

    private Reinvest reinvest;
    /**
     * Overwritten in onCreate by getString, which returns null when the "start_time" extra is
     * absent.
     */
    private String startTime = "";


    private void bindReinvest() {
        if (reinvest != null) {
            titleView.setText(R.string.title_success_reinvest);
            amountLabelView.setText(R.string.reinvest_info);

            // Builds name, then the amount in red, then "元": for name "A" the text reads "A¥" plus
            // the formatted amount plus "元", with only the ¥ sign and number coloured.
            SpannableStringBuilder amountBuilder = new SpannableStringBuilder(reinvest.name);
            SpannableString amountSpan = new SpannableString("\u00a5" +
                    DecimalUtil.format(reinvest.amount));
            amountSpan.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.amount_red)), 0, amountSpan.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            amountBuilder.append(amountSpan);
            amountBuilder.append("元");
            amountView.setText(amountBuilder);  // 设置金额

            startTimeView.setText(startTime);

            showAna();
        }
    }

    private void showAna() {
        if (ana != null) {
            anaLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            // The words are wrapped in corner brackets, and the author line joins connection and
            // author with no separator.
            wordsView.setText("「" + ana.words + "」");
            authorView.setText(ana.connection + ana.author);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        reinvest = (Reinvest) bundle.get("cont_invest");
        ana = (Ana) bundle.get("ana");
        startTime = bundle.getString("start_time");

        bindReinvest();
    }

    public void onCompleteClick(View view) {
        goBack();
    }
}
