/*
 * Backs a list of AssetRecord rows with two layouts chosen by asset_type: "fund" rows use
 * FundViewHolder and every other type uses CommonViewHolder. getView inflates a layout only when
 * no recycled view is passed in and keeps the holder in the view tag. On every call it rebinds the
 * record's asset_tips through KeyValueUtil. Row taps and reinvest icon taps go to the optional
 * ItemOnClickListener with the record for that row. The list given to the constructor is stored as
 * is, not copied.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.ui.AutoResizeTextView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetRecord;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.KeyValueUtil;

import java.util.List;

public class FinanceProductAdapter extends BaseAdapter {
    /**
     * Same list object the caller passed in; every count, item and bind reads it directly.
     */
    List<AssetRecord> records;
    private LayoutInflater inflater;
    /**
     * May be null; both tap handlers check it before calling.
     */
    FinanceProductAdapter.ItemOnClickListener itemClickListener;
    private Context context;

    /**
     * Callbacks for a whole-row tap and for a tap on the reinvest icon, each given the tapped
     * record.
     */
    public interface ItemOnClickListener {
        void onItemClick(AssetRecord assetRecord);

        void onInvestIconClick(AssetRecord assetRecord);
    }

    public FinanceProductAdapter(Context context, List<AssetRecord> assetRecords, FinanceProductAdapter.ItemOnClickListener itemOnClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.records = assetRecords;
        this.itemClickListener = itemOnClickListener;
    }

    /**
     * Looks up the normal row's views once per inflated row, so rebinding avoids repeated
     * findViewById calls.
     */
    class CommonViewHolder {
        public TextView label1;
        public TextView label2;
        public TextView label3;
        public TextView value1;
        public TextView value2;
        public TextView value3;
        public TextView titleText;
        public NetworkImageView investIcon;
        public TextView remarkText;

        public CommonViewHolder(View view) {
            this.label2 = (TextView) view.findViewById(R.id.label2);
            this.value2 = (TextView) view.findViewById(R.id.value2);
            this.label1 = (TextView) view.findViewById(R.id.label1);
            this.value1 = (TextView) view.findViewById(R.id.value1);
            this.label3 = (TextView) view.findViewById(R.id.label3);
            this.value3 = (TextView) view.findViewById(R.id.value3);
            this.titleText = (TextView) view.findViewById(R.id.asset_title_text);
            this.investIcon = (NetworkImageView) view.findViewById(R.id.img_invest_icon);
            this.remarkText = (TextView) view.findViewById(R.id.product_remark_text);
        }
    }

    /**
     * The fund layout reuses the common ids for its middle pairs: label2/value2 come from
     * R.id.label1/value1 and label3/value3 from R.id.label2/value2. The first pair and
     * label4/label5 use fund-specific ids.
     */
    class FundViewHolder {
        TextView titleText;
        TextView label1;
        TextView value1;
        TextView label2;
        TextView value2;
        TextView label3;
        TextView value3;
        TextView label4;
        TextView label5;

        public FundViewHolder(View view) {
            this.titleText = (TextView) view.findViewById(R.id.asset_title_text);
            this.label1 = (TextView) view.findViewById(R.id.fund_label1);
            this.value1 = (TextView) view.findViewById(R.id.fund_label1_value);

            this.label2 = (TextView) view.findViewById(R.id.label1);
            this.value2 = (TextView) view.findViewById(R.id.value1);
            this.label3 = (TextView) view.findViewById(R.id.label2);
            this.value3 = (TextView) view.findViewById(R.id.value2);

            this.label4 = (TextView) view.findViewById(R.id.fund_label3);
            this.label5 = (TextView) view.findViewById(R.id.fund_label4);
        }
    }

    private void bindCommonHolder(FinanceProductAdapter.CommonViewHolder commonViewHolder, final AssetRecord assetRecord) {
        // value1 的高度设为大号字体尺寸的 1.3 倍

        AutoResizeTextView autoResizeTextView = (AutoResizeTextView) commonViewHolder.value1;
        // The cast requires value1 to be an AutoResizeTextView in the layout. The height is
        // truncated to int: for example, a 41px dimension gives 53.3 and becomes 53.
        autoResizeTextView.setHeight((int)(context.getResources().getDimensionPixelSize(R.dimen.text_size_big_large) * 1.3));
        autoResizeTextView.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_big_large));
        // The six views are passed in label1, value1, label2, value2, label3, value3 order.
        KeyValueUtil.bindTextViews(assetRecord.asset_tips, new TextView[]{
                commonViewHolder.label1,
                commonViewHolder.value1,
                commonViewHolder.label2,
                commonViewHolder.value2,
                commonViewHolder.label3,
                commonViewHolder.value3});

        commonViewHolder.titleText.setText(assetRecord.asset_title);
        // Records with is_payback set draw the title and value2 in the history colour; others use
        // the normal name colours.
        commonViewHolder.titleText.setTextColor(context.getResources().getColor(assetRecord.is_payback ? R.color
                        .product_name_text_history_color :
                        R.color.product_name_text_color
        ));

        commonViewHolder.value2.setTextColor(context.getResources().getColor(assetRecord.is_payback ? R.color
                        .product_name_text_history_color :
                        R.color.product_name_color
        ));

        bindInvestIcon(commonViewHolder, assetRecord);
        bindRemark(commonViewHolder, assetRecord);
    }

    /**
     * Keys a, c and d fill label/value pairs, while e and f fill only label4 and label5. Fund rows
     * show no remark or reinvest icon.
     */
    private void bindFundHolder(FinanceProductAdapter.FundViewHolder fundViewHolder, AssetRecord assetRecord) {
        fundViewHolder.label1.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.a, KeyValueUtil.TypeEnum.KEY)
        );

        fundViewHolder.value1.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.a, KeyValueUtil.TypeEnum.VALUE)
        );

        fundViewHolder.label2.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.c, KeyValueUtil.TypeEnum.KEY)
        );

        fundViewHolder.value2.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.c, KeyValueUtil.TypeEnum.VALUE)
        );

        fundViewHolder.label3.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.d, KeyValueUtil.TypeEnum.KEY)
        );

        fundViewHolder.value3.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.d, KeyValueUtil.TypeEnum.VALUE)
        );

        fundViewHolder.label4.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.e, KeyValueUtil.TypeEnum.KEY)
        );

        fundViewHolder.label5.setText(KeyValueUtil.getValueByType(assetRecord
                        .asset_tips, KeyValueUtil.Keys.f, KeyValueUtil.TypeEnum.KEY)
        );

        fundViewHolder.titleText.setText(assetRecord.asset_title);
    }

    private void bindRemark(FinanceProductAdapter.CommonViewHolder commonViewHolder, AssetRecord assetRecord) {
        // The remark is the VALUE stored under key r in asset_tips. It is hidden with GONE when
        // empty, so a row without a remark has no blank gap.
        String remark = KeyValueUtil.getValueByType(assetRecord.asset_tips, KeyValueUtil.Keys.r, KeyValueUtil.TypeEnum.VALUE);
        commonViewHolder.remarkText.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
        commonViewHolder.remarkText.setText(remark);
    }

    private void bindInvestIcon(FinanceProductAdapter.CommonViewHolder commonViewHolder, final AssetRecord assetRecord) {
        // An empty icon URL hides the icon. Otherwise the icon loads through the shared Volley
        // ImageLoader from RequestManager.
        if (TextUtils.isEmpty(assetRecord.cont_invest_icon)) {
            commonViewHolder.investIcon.setVisibility(View.GONE);

        } else {
            commonViewHolder.investIcon.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = RequestManager.getImageLoader();
            commonViewHolder.investIcon.setImageUrl(assetRecord.cont_invest_icon, imageLoader);

            // The listener captures this row's record, so a tap reports the record bound at that
            // time even after recycling.
            commonViewHolder.investIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //处理复投按钮事件
                    if (itemClickListener != null) {
                        itemClickListener.onInvestIconClick(assetRecord);
                    }
                }
            });
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the records' asset_id values.
        return records.get(position).asset_id;
    }

    @Override
    public int getItemViewType(int position) {
        // Only "fund" maps to 1; "normal" and any other string map to 0. Both results must stay
        // below getViewTypeCount.
        switch (records.get(position).asset_type) {
            case "fund":
                return 1;
            case "normal":
                return 0;
            default:
                return 0;
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        int viewType = getItemViewType(position);
        // The list recycles views by type, so a non-null view here was made by this same branch
        // and its tag holds the matching holder.
        if (viewType == 0) {
            if (view == null) {
                view = inflater.inflate(
                        R.layout.fragment_financial_product_item, null);
                FinanceProductAdapter.CommonViewHolder commonViewHolder =
                        new FinanceProductAdapter.CommonViewHolder(
                                view
                        );
                view.setTag(commonViewHolder);
            }

            bindCommonHolder(
                    (FinanceProductAdapter.CommonViewHolder)
                            view.getTag(), records.get(position)
            );

        } else if (viewType == 1) { // 基金
            if (view == null) {
                view = inflater.inflate(
                        R.layout.fragment_financial_product_item_fund, null);
                FundViewHolder fundViewHolder =
                        new FundViewHolder(view);
                view.setTag(fundViewHolder);
            }

            bindFundHolder(
                    (FundViewHolder) view.getTag(),
                    records.get(position)
            );

        }

        //处理 item_click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is looked up when the tap happens, using the position captured at
                // bind time.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(records.get(position));
                }
            }
        });

        return view;
    }

    @Override
    public int getViewTypeCount() {

        // Covers the two types returned by getItemViewType, 0 and 1.
        return 2;
    }

}
