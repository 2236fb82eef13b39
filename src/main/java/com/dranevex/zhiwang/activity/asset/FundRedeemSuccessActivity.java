/*
 * Shows the result of a redemption from two JSON strings passed by FundRedeemActivity. The first
 * is fund_steps, a KeyValue array for the amount and step rows; the second is ana, a quote with
 * its author. Both are parsed in onCreate, and a null result leaves its part of the layout as the
 * XML defines it. A present quote swaps the steps layout out for the quote layout.
 */
package com.dranevex.zhiwang.activity.asset;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.annotation.ContentView;
import com.dranevex.annotation.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Ana;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

@ContentView(R.layout.activity_fund_redeem_success)
public class FundRedeemSuccessActivity extends BaseActivity{
    @ViewInject(R.id.tv_amount_title)
    TextView amountLabel;

    @ViewInject(R.id.tv_amount)
    TextView amountText;

    @ViewInject(R.id.tv_redeem_step_title)
    TextView stepLabel;

    @ViewInject(R.id.tv_redeem_step_value)
    TextView stepValue;

    @ViewInject(R.id.tv_redeem_step_extra)
    TextView stepExtra;

    @ViewInject(R.id.tv_words)
    TextView anaWords;

    @ViewInject(R.id.tv_ana_author)
    TextView anaAuthor;

    @ViewInject(R.id.rl_ana)
    RelativeLayout anaLayout;

    @ViewInject(R.id.rl_steps)
    RelativeLayout stepsLayout;

    private Ana ana;
    private KeyValue[] fundSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gson returns null for a null or empty string, so an extra sent as the empty default
        // reaches the null checks below as null.
        ana = new Gson().fromJson(getIntent().getStringExtra("ana"), Ana.class);
        fundSteps = new Gson().fromJson(getIntent().getStringExtra("fund_steps"), KeyValue[].class);
        initViews();
    }

    private void initViews() {
        // bindAna runs first, and bindFundSteps still fills the step views even after bindAna has
        // hidden their layout.
        bindAna();
        bindFundSteps();
    }

    private void bindFundSteps() {
        if (fundSteps != null) {
            // The RESULT_AMOUNT key becomes the highlighted label and its value the amount; the
            // REDEEM_STEP entry supplies key, value and extra to the three step rows.
            amountLabel.setText(StringFormatUtil.highlight(KeyValueUtil.find(fundSteps, KeyValueUtil.Keys.RESULT_AMOUNT, KeyValueUtil.TypeEnum.KEY), Util.getColor(this, R.color.theme_green)));
            amountText.setText(KeyValueUtil.find(fundSteps, KeyValueUtil.Keys.RESULT_AMOUNT, KeyValueUtil.TypeEnum.VALUE));
            stepLabel.setText(KeyValueUtil.find(fundSteps, KeyValueUtil.Keys.REDEEM_STEP, KeyValueUtil.TypeEnum.KEY));
            stepValue.setText(KeyValueUtil.find(fundSteps, KeyValueUtil.Keys.REDEEM_STEP, KeyValueUtil.TypeEnum.VALUE));
            stepExtra.setText(KeyValueUtil.find(fundSteps, KeyValueUtil.Keys.REDEEM_STEP, KeyValueUtil.TypeEnum.EXTRA));
        }
    }

    private void bindAna() {
        if (ana != null) {
            anaLayout.setVisibility(View.VISIBLE);
            stepsLayout.setVisibility(View.GONE);
            // The quote is wrapped in corner brackets, and the author line is the connection text
            // followed directly by the author, with no separator added.
            anaWords.setText("「" + ana.words + "」");
            anaAuthor.setText(ana.connection + ana.author);
        }
    }

    public void onCompleteClick(View view) {
        completeFlow();
    }
}
