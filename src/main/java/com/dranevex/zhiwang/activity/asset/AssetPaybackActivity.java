/*
 * Shows a read-only summary of a redemption request whose data all arrive as intent extras.
 * onCreate copies the extras into fields, then initViews writes them into the injected views and
 * wires the submit button to onConfirm. The optional Ana object fills a quote block: its words in
 * corner brackets, then connection followed by author. The fields must be filled before initViews
 * runs, since it reads them directly.
 */
package com.dranevex.zhiwang.activity.asset;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Ana;
import com.dranevex.zhiwang.util.DecimalUtil;

@ContentView(R.layout.activity_asset_payback)
public class AssetPaybackActivity extends BaseActivity
{

    @ViewInject(id = R.id.payback_title_text)
    TextView titleText;

    @ViewInject(id = R.id.amount_text)
    TextView amountText;

    @ViewInject(id = R.id.apply_date_text)
    TextView applyDateText;

    @ViewInject(id = R.id.expect_label_text)
    TextView expectLabelText;

    @ViewInject(id = R.id.bank_info_text)
    TextView bankInfoText;

    @ViewInject(id = R.id.expect_date_text)
    TextView expectDateText;

    @ViewInject(id = com.dranevex.zhiwang.R.id.submit_btn)
    Button submitButton;

    @ViewInject(id = R.id.info_layout)
    RelativeLayout infoLayout;

    @ViewInject(id = R.id.words_text)
    TextView wordsText;

    @ViewInject(id = R.id.author_text)
    TextView authorText;

    @ViewInject(id = R.id.empty_layout)
    RelativeLayout emptyLayout;

    private Ana ana;

    private long amount;

    private String bankCardNumber, bankName, paybackApplyDate, expectPaybackDate;

    private void initViews()
    {
        titleText.setText("提交赎回申请");
        String amountStr = "金额¥" + DecimalUtil.formatAmount(amount) + "元";
        SpannableString ss = new SpannableString(amountStr);
        // The span runs from index 2 to length minus 1, so it colours the ¥ sign and the formatted
        // amount red but not the two leading characters or the trailing 元; if formatAmount
        // returned "100.00", the text has 10 characters and the span [2, 9) covers "¥100.00".
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_theme_red)), 2, ss.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountText.setText(ss);
        applyDateText.setText(paybackApplyDate);
        expectLabelText.setText("预计到帐时间");
        bankInfoText.setText(bankName + "(尾号" + bankCardNumber + ")");
        expectDateText.setText(expectPaybackDate);

        bindAnaInfo();

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onConfirm();
            }
        });
    }

    private void bindAnaInfo()
    {
        // The quote and empty layouts change visibility only when an Ana was passed; with none,
        // both stay as the layout defines them.
        if(ana != null)
        {
            infoLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            wordsText.setText("「" + ana.words + "」");
            authorText.setText(ana.connection + ana.author);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getExtras() is dereferenced directly, so the starting intent must carry an extras
        // bundle; only amount has a fallback, 0, when absent.
        ana = (Ana) getIntent().getExtras().get("ana");
        amount = getIntent().getLongExtra("amount", 0);
        bankCardNumber = getIntent().getExtras().getString("bank_card_number");
        bankName = getIntent().getExtras().getString("bank_name");
        paybackApplyDate = getIntent().getExtras().getString("payback_apply_date");
        expectPaybackDate = getIntent().getExtras().getString("expect_payback_date");
        // Runs last because initViews reads every field assigned above.
        initViews();
    }
}
