/*
 * Shows a fund's latest trade records, driven entirely by the arguments Bundle read in initView.
 * initView copies the serialized records into the records list, sets up the optional bank-card tip
 * row, and calls renderRecords to fill the container. It then picks between the empty message and
 * the footer tip. The footer is shared: showEmptyMessage writes the no-record text into it, while
 * showTip writes the server tip and makes the footer open TradeRecordActivity for the same asset
 * id.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.TradeRecords;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 基金 - 交易记录
 */
@Layout(R.layout.fragment_trade_record)
public class TradeRecordFragment extends BaseFragment {
    @InjectView(R.id.line_record_container)
    LinearLayout recordContainer;
    @InjectView(R.id.layout_bank_card_info)
    View bankCardInfoLayout;
    @InjectView(R.id.tv_bank_card_info)
    TextView bankCardInfoText;
    @InjectView(R.id.view_footer)
    private View footer;

    /** 记录值 */
    private List<KeyValue> records = new ArrayList<KeyValue>();
    /** 交易记录 */
    private TradeRecords tradeRecords;
    /** 银行卡提示信息 */
    private KeyValue defaultBankAccountTip;
    /**
     * Cached from getContext in initView; every helper and click listener uses it, so none of them
     * may run before initView.
     */
    private Context context;
    /**
     * Defaults to 0 when the arguments lack asset_id; the footer click passes it unchanged to
     * TradeRecordActivity.
     */
    private long assetId;

    @Override
    public void initView() {
        // An arguments Bundle must be set before this runs, since it is dereferenced directly; the
        // records and the tip inside it may each be absent.
        Bundle args = getArguments();
        assetId = args.getLong("asset_id", 0);
        tradeRecords = (TradeRecords) args.getSerializable("trade_records");
        defaultBankAccountTip = (KeyValue) args.getSerializable("default_bank_account_tip");
        context = getContext();
        // With no TradeRecords at all, only the empty message is shown and the bank-card row keeps
        // whatever visibility the layout gives it.
        if (tradeRecords == null) {
            showEmptyMessage();
        } else {
            // 最新的几条记录
            if (tradeRecords.records != null && tradeRecords.records.length > 0) {
                // Cleared first so a repeated initView replaces rather than appends; a null or
                // empty array leaves the list as it was.
                records.clear();
                records.addAll(Arrays.asList(tradeRecords.records));
            }
            // 银行卡提示信息
            if (defaultBankAccountTip != null) {
                bankCardInfoLayout.setVisibility(View.VISIBLE);
                // The tip's key labels the row, while its value becomes the dialog message when
                // the row is tapped.
                bankCardInfoText.setText(defaultBankAccountTip.key);
                bankCardInfoLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackingUtil.onEvent(context, "Button", "Click", "专属银行卡");
                        showDialog(DialogUtil.createAlertBuilder(context).setMessage(defaultBankAccountTip.value)
                                .setPositiveButton(R.string.bt_confirm, null).create());
                    }
                });
            } else {
                bankCardInfoLayout.setVisibility(View.GONE);
            }
            renderRecords();

            // 无记录 则显示空消息
            if (records.isEmpty()) {
                // Checked after rendering, so a missing array and an empty array both end here.
                showEmptyMessage();
            } else {
                // 更多的提示栏
                showTip();
            }
        }
    }

    /** 展示最近交易记录（最多显示3条） */
    private void renderRecords() {
        // Clearing first keeps repeated calls from stacking rows and dividers.
        recordContainer.removeAllViews();

        if (!records.isEmpty()) {
            // Caps output at three rows: with five records, indices 0 to 2 are inflated and two
            // dividers go between them.
            for (int i = 0; i < records.size() && i < 3; i++) {
                View recordView = LayoutInflater.from(context).inflate(
                        R.layout.item_trade_record_2, null);
                TextView tv_data1 = (TextView) recordView.findViewById(R.id.tv_data1);
                TextView tv_data2 = (TextView) recordView.findViewById(R.id.tv_data2);
                TextView tv_data3 = (TextView) recordView.findViewById(R.id.tv_data3);
                TextView tv_data4 = (TextView) recordView.findViewById(R.id.tv_data4);

                KeyValue record = records.get(i);
                // id, key, extra and value fill the four columns in that order; only key passes
                // through StringFormatUtil.colorize.
                tv_data1.setText(record.id);
                tv_data2.setText(StringFormatUtil.colorize(context, record.key));
                tv_data3.setText(record.extra);
                tv_data4.setText(record.value);
                // 添加 divider
                if (i != 0) {
                    // Added before every row except the first, so n rows get n−1 dividers and none
                    // trails the last.
                    addDivider();
                }
                recordContainer.addView(recordView);
            }
        }
    }

    /** 添加 divider */
    private void addDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.v_divider));
        // The height of 1 is in pixels, since LayoutParams sizes are raw pixel values.
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        recordContainer.addView(divider);
    }

    private void showEmptyMessage() {
        // This path forces the footer and its text visible and attaches no click listener.
        footer.setVisibility(View.VISIBLE);
        TextView moreTextView = (TextView) footer.findViewById(R.id.tv_more);
        moreTextView.setVisibility(View.VISIBLE);
        moreTextView.setTextColor(Util.getColorSafe(getContext(), R.color.l_tab_color));
        moreTextView.setText(context.getResources().getString(R.string.fund_no_trade_record));
    }

    private void showTip() {
        // Does nothing without a tip, leaving the footer's text and click behaviour as they were.
        if (tradeRecords != null && tradeRecords.tip != null) {
            TextView moreTextView = (TextView) footer.findViewById(R.id.tv_more);
            moreTextView.setTextColor(ContextCompat.getColor(context, R.color.l_tab_color));
            moreTextView.setText(tradeRecords.tip.value);

            footer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the full history for the same asset id, then logs the load-more tap
                    // with the tip text.
                    Intent intent = new Intent(context, TradeRecordActivity.class);
                    intent.putExtra("asset_id", assetId);
                    startActivity(intent);
                    TrackingUtil.onEvent(getContext(), "Button", "LoadMore", tradeRecords.tip.value);
                }
            });
        }
    }

}
