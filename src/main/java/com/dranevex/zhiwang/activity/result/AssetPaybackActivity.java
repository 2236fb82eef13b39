/*
 * Shows a confirmation after a redemption request is submitted. onCreate reads every value from
 * intent extras: the amount as a long, plus card number, bank name, apply date and expected date
 * as strings. initViews writes them into the injected text views and wires the OK button to
 * goToAssetTab.
 */
package com.dranevex.zhiwang.activity.result;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.Util;

/**
 * 提交赎回申请结果
 */
@Layout(R.layout.activity_payback_success)
public class AssetPaybackActivity extends BaseResultActivity {

    @InjectView(R.id.tv_payback_11) TextView titleText;
    @InjectView(R.id.tv_payback_12) TextView amountText;
    @InjectView(R.id.tv_payback_13) TextView applyDateText;
    @InjectView(R.id.tv_payback_21) TextView expectDateLabel;
    @InjectView(R.id.tv_payback_22) TextView bankText;
    @InjectView(R.id.tv_payback_23) TextView expectDateText;
    @InjectView(R.id.bt_ok) Button okButton;

    /**
     * Read with a default of 0 when the extra is missing.
     */
    private long amount;
    private String bankCardNumber;
    private String bankName;
    private String paybackApplyDate;
    private String expectPaybackDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        amount = getIntent().getLongExtra("amount", 0);
        bankCardNumber = getIntent().getStringExtra("bank_card_number");
        bankName = getIntent().getStringExtra("bank_name");
        paybackApplyDate = getIntent().getStringExtra("payback_apply_date");
        expectPaybackDate = getIntent().getStringExtra("expect_payback_date");

        initViews();
    }

    private void initViews() {
        titleText.setText("提交赎回申请");

        SpanStringBuilder builder = new SpanStringBuilder();
            // Joins plain "金额", the red "¥" plus the amount as formatted by
            // DecimalUtil.formatCents, and plain "元" into one styled text.
            builder.append("金额").appendColor("¥" + DecimalUtil.formatCents(amount), Util.getColorSafe(this, R.color.g_red)).append("元");
        amountText.setText(builder.getBuilder());

        applyDateText.setText(paybackApplyDate);

        expectDateLabel.setText("预计到帐时间");

        // With a card number the line reads bankName(尾号number); for example, bank B and number
        // 1234 give "B(尾号1234)". With a null or empty number only bankName is shown.
        bankText.setText(TextUtils.isEmpty(bankCardNumber) ? bankName : bankName + "(尾号" + bankCardNumber + ")");
        expectDateText.setText(expectPaybackDate);

        okButton.setOnClickListener(view -> goToAssetTab());
    }
}
