/*
 * Lists a fund's transfer records, each a timestamp with one or more from/to asset status pairs,
 * using data passed in the arguments Bundle. initView sets up the optional bank-card tip row
 * independently of the records and copies the record list into items. renderRecords then builds
 * one block per item and hands each block's pairs to renderStatuses. A status letter in each pair
 * picks a colour from STATUS_COLORS. The shared footer then shows either the no-record text from
 * showEmptyMessage or the server tip from showTip, which opens TransferRecordsActivity for the
 * same asset id.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.asset.fund.TransferRecordsActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.TransferRecordItem;
import com.dranevex.zhiwang.bean.TransferRecordStatus;
import com.dranevex.zhiwang.bean.TransferRecords;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 转仓记录
 * 
 * @see TransferRecords 模型类
 * @see TransferRecordStatus 转仓记录的状态值
 * @see TransferRecordItem 每条转仓记录
 */
@Layout(R.layout.fragment_transfer_records)
public class TransferRecordsFragment extends BaseFragment {
    /** 状态值对应的颜色值 */
    private static final Map<String, Integer> STATUS_COLORS = new HashMap<String, Integer>();
    static {
        // Filled once at class load from QxfApplication.instance, so that instance must be set
        // before this class is first used. Keys are upper-case letters and lookups upper-case the
        // record's extra, so "i" and "I" both map to i_green, and any other letter yields null.
        STATUS_COLORS.put("I", ContextCompat.getColor(QxfApplication.instance, R.color.i_green));
        STATUS_COLORS.put("G", ContextCompat.getColor(QxfApplication.instance, R.color.g_red));
        STATUS_COLORS.put("J", ContextCompat.getColor(QxfApplication.instance, R.color.j_yellow));
        STATUS_COLORS.put("B", ContextCompat.getColor(QxfApplication.instance, R.color.b_grey));
    }

    @InjectView(R.id.linear_transfer_record_container)
    LinearLayout recordContainer;
    @InjectView(value = R.id.layout_bank_card_info)
    View bankCardInfoLayout;
    @InjectView(value = R.id.tv_bank_card_info)
    TextView bankCardInfoText;
    @InjectView(R.id.view_footer)
    private View footer;

    /** 转仓记录 */
    private TransferRecords transferRecords;
    /** 银行卡提示信息 */
    private KeyValue defaultBankAccountTip;
    /** 转仓记录项 */
    private List<TransferRecordItem> items = new ArrayList<TransferRecordItem>();

    private Context context;
    private long assetId;

    @Override
    public void initView() {
        Bundle args = getArguments();
        assetId = args.getLong("asset_id", 0);
        transferRecords = (TransferRecords) args.getSerializable("transfer_records");
        defaultBankAccountTip = (KeyValue) args.getSerializable("default_bank_account_tip");
        context = getContext();
        // 银行卡提示信息
        if (defaultBankAccountTip != null) {
            bankCardInfoLayout.setVisibility(View.VISIBLE);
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

        // 渲染转仓记录
        if (transferRecords == null || transferRecords.records == null) {
            showEmptyMessage();
        } else {
            // Cleared before copying so repeated initView calls replace the list; every item is
            // rendered, with no limit on the count.
            items.clear();
            items.addAll(transferRecords.records);
            renderRecords();

            // 无记录 则显示空消息
            if (items.isEmpty()) {
                showEmptyMessage();
            } else {
                // 更多的提示栏
                showTip();
            }
        }
    }

    /** 渲染转仓记录 */
    private void renderRecords() {
        // Returns before removeAllViews, so an empty list leaves any existing children in the
        // container.
        if (items.isEmpty()) {
            return;
        }
        recordContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            // A spacer goes before every item but the first, so n items get n−1 gaps of margin_10
            // height.
            if (i != 0) {
                addSpacer();
            }
            View view = inflater.inflate(R.layout.item_transfer_records, null);
            LinearLayout linear_transfer_container = (LinearLayout) view
                    .findViewById(R.id.linear_transfer_records);
            TextView tv_date = (TextView) view.findViewById(R.id.tv_transfer_time);
            TransferRecordItem item = items.get(i);
            renderStatuses(inflater, linear_transfer_container, item);
            tv_date.setText(item.time);
            recordContainer.addView(view);
        }
    }

    /** 渲染某个转仓时间的状态 */
    private void renderStatuses(LayoutInflater inflater, LinearLayout linear_transfer_container,
            TransferRecordItem item) {
        // A null or empty status list leaves the item's inner container exactly as the layout
        // inflated it.
        if (item.status == null || item.status.isEmpty()) {
            return;
        }
        linear_transfer_container.removeAllViews();
        for (int i = 0; i < item.status.size(); i++) {
            View view = inflater.inflate(R.layout.view_transfer_record, null);
            TextView tv_asset_from = (TextView) view.findViewById(R.id.tv_asset_from);
            TextView tv_asset_to = (TextView) view.findViewById(R.id.tv_asset_to);
            TextView tv_transfer_from = (TextView) view.findViewById(R.id.tv_transfer_from);
            TextView tv_transfer_to = (TextView) view.findViewById(R.id.tv_transfer_to);

            TransferRecordStatus status = item.status.get(i);
            // Statuses without a record array are skipped, and the row inflated above for them is
            // dropped.
            if (status.record == null) {
                continue;
            }
            // Checking the child count rather than i keeps skipped statuses from producing a
            // leading divider: with statuses [null, A, B], only one divider is added, between A
            // and B.
            if (linear_transfer_container.getChildCount() != 0) {
                addMarginDivider(inflater, linear_transfer_container);
            }
            // Index 0 is the from side and index 1 the to side. A one-entry array fills only the
            // from columns, an empty array still adds the row with its texts unset, and entries
            // past index 1 are ignored.
            if (status.record.length > 0) {
                KeyValue fromRecord = status.record[0];
                tv_asset_from.setText(fromRecord.key);
                // extra holds the status letter; for example, extra "g" becomes "G" and the value
                // is coloured with g_red.
                tv_transfer_from.setText(StringFormatUtil.applyColorTags(fromRecord.value,
                        STATUS_COLORS.get(fromRecord.extra.toUpperCase())));
            }
            if (status.record.length > 1) {
                KeyValue toRecord = status.record[1];
                tv_asset_to.setText(toRecord.key);
                tv_transfer_to.setText(StringFormatUtil.applyColorTags(toRecord.value,
                        STATUS_COLORS.get(toRecord.extra.toUpperCase())));
            }
            linear_transfer_container.addView(view);
        }
    }

    /** 记录间的加间隔 */
    private void addSpacer() {
        View divider = new View(context);
        // getDimension returns pixels as a float, and the cast truncates it to whole pixels.
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.z_activity_bg));
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) context.getResources().getDimension(R.dimen.margin_10)));
        recordContainer.addView(divider);
    }

    /** 转仓状态间的分割线（有gap） */
    private void addMarginDivider(LayoutInflater mLayoutInflater,
            LinearLayout linear_transfer_container) {
        // Passing the parent with attachToRoot false lets the divider keep the layout_* attributes
        // from its XML, and addView then attaches it.
        linear_transfer_container.addView(mLayoutInflater.inflate(R.layout.divider_with_margin,
                linear_transfer_container, false));
    }

    private void showEmptyMessage() {
        // Writes only when items is empty, so it has no effect if called after records were
        // loaded.
        if (items.isEmpty()) {
            TextView moreTextView = (TextView) footer.findViewById(R.id.tv_more);
            moreTextView.setTextColor(ContextCompat.getColor(context, R.color.i_green));
            moreTextView.setVisibility(View.VISIBLE);
            moreTextView.setText(context.getResources().getString(R.string.fund_no_transfer_record));
        }
    }

    private void showTip() {
        // Without a tip, the footer keeps its default text and gets no click listener.
        if (transferRecords != null && transferRecords.tip != null) {
            final TextView moreTextView = (TextView) footer.findViewById(R.id.tv_more);
            moreTextView.setText(transferRecords.tip.value);
            footer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (transferRecords != null) {
                        // tip.key and the asset id go to TransferRecordsActivity.newIntent; the
                        // event logs whatever text the footer shows at tap time.
                        context.startActivity(TransferRecordsActivity.newIntent(context,
                                transferRecords.tip.key, assetId));
                        TrackingUtil.onEvent(getContext(), "Button", "LoadMore", moreTextView.getText()
                                .toString());
                    }
                }
            });
        }
    }
}
