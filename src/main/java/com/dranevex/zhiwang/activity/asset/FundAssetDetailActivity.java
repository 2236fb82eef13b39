/*
 * Shows a fund holding passed in as the serialized "financing_record" extra. Nearly every label
 * and value is looked up by KeyValueUtil.find in the record's asset_detail_tips, by a key constant
 * plus a choice of the entry's KEY, VALUE or EXTRA part. bindAssetInfo fills the header, the
 * buttons, three pair rows and the tip links, and loadChart draws the optional chart. Public click
 * handlers, reading the record kept in assetRecord, buy more of the product, show the default bank
 * account in a dialog, or request a redemption and on success open FundRedeemActivity with the
 * server's tips.
 */
package com.dranevex.zhiwang.activity.asset;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.ui.chartview.LineChartView;
import com.dranevex.zhiwang.util.ChartViewUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import android.content.Intent;

import org.json.JSONObject;

@ContentView(R.layout.activity_fund_asset_detail)
public class FundAssetDetailActivity extends BaseActivity
{
    @ViewInject(id = R.id.put_in_btn)
    Button putInButton;

    @ViewInject(id = R.id.primary_button)
    Button redeemButton;

    @ViewInject(id = R.id.chart_view)
    LineChartView chartView;

    @ViewInject(id = R.id.chart_tip_text)
    TextView chartTipText;

    /**
     * Set in onCreate and null when the extra is missing, a case that bindAssetInfo and the click
     * handlers check for.
     */
    AssetRecord assetRecord;

    @ViewInject(id = R.id.asset_title_text)
    TextView titleText;

    @ViewInject(id = R.id.primary_label_text)
    TextView primaryLabelText;

    @ViewInject(id = R.id.primary_value_text)
    TextView primaryValueText;

    @ViewInject(id = R.id.primary_extra_text)
    TextView primaryExtraText;

    @ViewInject(id = R.id.first_row)
    RelativeLayout firstRow;

    @ViewInject(id = R.id.detail_label_text)
    TextView detailLabelText;

    @ViewInject(id = R.id.second_row)
    RelativeLayout secondRow;

    @ViewInject(id = R.id.third_row)
    RelativeLayout thirdRow;

    @ViewInject(id = R.id.tip_list)
    LinearLayout tipList;

    /**
     * Fills the four texts of a two-column row. Each side's label shows the KEY part and its value
     * view the VALUE part of the entry found for that side's key, so every row layout passed in
     * must contain left and right label and value views.
     */
    private void fillPairRow(RelativeLayout rowLayout, String leftLabelKey, String rightLabelKey, KeyValue[] keyValues)
    {
        TextView labelText = (TextView) rowLayout.findViewById(R.id.left_label_text);
        labelText.setText(KeyValueUtil.find(keyValues, leftLabelKey, KeyValueUtil.TypeEnum.KEY));
        TextView valueText = (TextView) rowLayout.findViewById(R.id.left_value_text);
        valueText.setText(KeyValueUtil.find(keyValues, leftLabelKey, KeyValueUtil.TypeEnum.VALUE));
        labelText = (TextView) rowLayout.findViewById(R.id.right_label_text);
        labelText.setText(KeyValueUtil.find(keyValues, rightLabelKey, KeyValueUtil.TypeEnum.KEY));
        valueText = (TextView) rowLayout.findViewById(R.id.right_value_text);
        valueText.setText(KeyValueUtil.find(keyValues, rightLabelKey, KeyValueUtil.TypeEnum.VALUE));
    }

    /**
     * Unlike the pair rows, each tip row shows the entry's key as its title and its extra as the
     * value text, while its value is the URL opened on tap. A null array adds nothing.
     */
    private void addTipItems(KeyValue[] items)
    {
        if (items != null)
        {
            LayoutInflater inflator = LayoutInflater.from(this);
            for (int i = 0; i < items.length; i++) {
                final KeyValue item = items[i];
                View row = inflator.inflate(R.layout.kv_row_layout, tipList, false);
                ((TextView) row.findViewById(R.id.title_text)).setText(item.key);
                ((TextView) row.findViewById(R.id.value_text)).setText(item.extra);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUrl(item.value);
                    }
                });
                // Only the final row hides its divider, leaving no separator under the list.
                if (i == items.length - 1) {
                    View dividerView = row.findViewById(R.id.divider);
                    dividerView.setVisibility(View.INVISIBLE);
                }
                tipList.addView(row);
            }
        }
    }

    private void loadChart()
    {
        // Without chart data, the tip text and chart view are left as the layout defines them.
        if (assetRecord.prod_intro_fund_pic != null)
        {
            chartTipText.setText(assetRecord.prod_intro_fund_pic.pic_tip);
            ChartViewUtil.showLineChart(assetRecord.prod_intro_fund_pic, chartView, this);
        }
    }

    private void bindAssetInfo()
    {
        if (assetRecord != null)
        {
            titleText.setText(assetRecord.asset_title);

            primaryLabelText.setText(KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.PRIMARY,
                    KeyValueUtil.TypeEnum.KEY));
            String primaryText = KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.PRIMARY,
                    KeyValueUtil.TypeEnum.VALUE);
            primaryValueText.setText(primaryText);
            // A value with a decimal point, such as "1234.56", gets amount_decimal_font_size; one
            // without, such as "1234", gets detail_row_font_size.
            boolean hasDecimalPoint = primaryText.contains(".");
            if (hasDecimalPoint)
            {
                // 这里需要改一下字体大小
                float textDimension = getResources().getDimension(R.dimen.amount_decimal_font_size);
                // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX
                // to avoid scaling it a second time.
                primaryValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimension);
            }
            else
            {
                // getDimensionPixelSize rounds to whole pixels, which are likewise applied as raw
                // pixels.
                int textDimension = getResources().getDimensionPixelSize(R.dimen.detail_row_font_size);
                primaryValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimension);
            }
            primaryExtraText.setText(KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.PRIMARY,
                    KeyValueUtil.TypeEnum.EXTRA));

            detailLabelText.setText(KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.BANK_ACCOUNT,
                    KeyValueUtil.TypeEnum.KEY));

            putInButton.setText(KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.PUT_IN,
                    KeyValueUtil.TypeEnum.KEY));

            redeemButton.setText(KeyValueUtil.find(assetRecord.asset_detail_tips, KeyValueUtil.Keys.REDEEM,
                    KeyValueUtil.TypeEnum.KEY));

            // The three row binders and addTipItems all read assetRecord, so they run only inside
            // the null check.
            bindFirstRow();
            bindSecondRow();
            bindThirdRow();
            addTipItems(assetRecord.related_url_tips);
        }
    }

    private void bindThirdRow()
    {
        fillPairRow(thirdRow,KeyValueUtil.Keys.ROW3_LEFT,KeyValueUtil.Keys.ROW3_RIGHT,assetRecord.asset_detail_tips);
    }

    private void bindSecondRow()
    {
        // Colours both values and both extra texts in the theme red. The extra texts come from
        // each side's EXTRA part, which fillPairRow does not set, so they are filled here.
        int themeRedColor = Util.getColor(this,R.color.app_theme_red);
        TextView tv = (TextView) secondRow.findViewById(R.id.left_value_text);
        tv.setTextColor(themeRedColor);
        tv = (TextView) secondRow.findViewById(R.id.right_value_text);
        tv.setTextColor(themeRedColor);
        TextView leftExtraView = (TextView) secondRow.findViewById(R.id.left_extra_text);
        TextView rightExtraView = (TextView) secondRow.findViewById(R.id.right_extra_text);
        leftExtraView.setTextColor(themeRedColor);
        rightExtraView.setTextColor(themeRedColor);
        leftExtraView.setText(KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.ROW2_LEFT,KeyValueUtil.TypeEnum.EXTRA));
        rightExtraView.setText(KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.ROW2_RIGHT,KeyValueUtil.TypeEnum.EXTRA));

        fillPairRow(secondRow,KeyValueUtil.Keys.ROW2_LEFT,KeyValueUtil.Keys.ROW2_RIGHT,assetRecord.asset_detail_tips);
    }

    private void bindFirstRow()
    {
        // Only the first row shows its divider and turns its right arrow image into a button,
        // which opens the URL held in the ROW1_RIGHT entry's EXTRA part.
        firstRow.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        TextView tv = (TextView) firstRow.findViewById(R.id.right_value_text);
        tv.setTextColor(Util.getColor(this, R.color.app_theme_red));
        View divideBtn = firstRow.findViewById(R.id.right_arrow_image);
        divideBtn.setOnClickListener(detailClickListener);
        divideBtn.setBackgroundResource(R.drawable.xp_divide);
        fillPairRow(firstRow, KeyValueUtil.Keys.ROW1_LEFT, KeyValueUtil.Keys.ROW1_RIGHT, assetRecord.asset_detail_tips);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getSerializableExtra yields null if the extra is absent, and bindAssetInfo skips all
        // binding in that case.
        assetRecord = (AssetRecord) getIntent().getSerializableExtra("financing_record");
        bindAssetInfo();
        loadChart();
        // Logs a page-show event labelled with the product-introduction prefix plus this page's
        // tracking name.
        TrackingUtil.onEvent(this, "Page", "Show", "产品介绍-" + getTrackingName(), getTrackingValue(trackingId));
    }

    /**
     * As a field initializer, this listener already exists when bindFirstRow attaches it during
     * onCreate, even though it is declared below onCreate.
     */
    private View.OnClickListener detailClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            openUrl(KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.ROW1_RIGHT,KeyValueUtil.TypeEnum.EXTRA));
        }
    };

    public void onGoBackClick(View view)
    {
        finish();
    }

    /**
     * Shows the VALUE part of the BANK_ACCOUNT entry, whose KEY part is the label set in
     * bindAssetInfo, in a message dialog with a single OK button.
     */
    public void onDefaultBankAccountClick(View view)
    {
        if (assetRecord != null)
        {
            String bankAccDesc = KeyValueUtil.find(assetRecord.asset_detail_tips,KeyValueUtil.Keys.BANK_ACCOUNT,
                    KeyValueUtil.TypeEnum.VALUE);
            DialogUtil.showMessageDialog(this, bankAccDesc, R.string.action_ok, null);
        }
    }

    public void onPutInClick(View view)
    {
        if (assetRecord != null)
            buyProduct(assetRecord.product_id);
    }

    public void onRedeemClick(View view)
    {
        if (assetRecord != null)
        {
            // Sends a redeem request for asset_id. The listener is built with a progress dialog,
            // and both callbacks call the base class first.
            AssetHttper.requestRedeem(assetRecord.asset_id, new BaseQxfResponseListener(this, DialogUtil.createProgressDialog(this))
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    super.onErrorResponse(error);
                }

                @Override
                public void onResponse(JSONObject response)
                {
                    super.onResponse(response);
                    // A missing return_code reads as -1 and falls through to the toast. Code 0
                    // opens FundRedeemActivity with the redeem tips (empty if absent), the title
                    // and the asset id. 1600 shows return_message in a dialog that must be
                    // acknowledged, and any other code shows it as a short toast.
                    int code = response.optInt("return_code", -1);
                    if(code == 0)
                    {
                        Intent intent = new Intent(FundAssetDetailActivity.this, FundRedeemActivity.class);
                        intent.putExtra("redeem_tips", response.optString("redeem_tips", ""));
                        intent.putExtra("asset_title", assetRecord.asset_title);
                        intent.putExtra("asset_id", assetRecord.asset_id);
                        startActivity(intent);
                    }
                    else if(code == 1600)
                    {
                        String message = response.optString("return_message", "");
                        DialogUtil.showMessageDialog(FundAssetDetailActivity.this, message, R.string.action_ok, null);
                    }
                    else
                    {
                        FundAssetDetailActivity.this.showToast(response.optString("return_message", ""), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

}
