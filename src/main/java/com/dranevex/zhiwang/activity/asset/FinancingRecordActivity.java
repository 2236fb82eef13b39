/*
 * Shows one financing record passed in as the "financing_record" extra. onCreate sets the title,
 * builds detail rows and related-link rows from the record's key/value arrays, then shows or hides
 * the reinvest and due-handling areas from the record's flags. Reinvesting goes through
 * ReinvestHttpWrap with this activity as its listener. When that reports a missing trade password,
 * a dialog sends the user to set one with request code 101, and an OK result from that screen
 * retries the reinvest. Changing the due handling opens ReinvestModifyActivity with the same
 * record.
 */
package com.dranevex.zhiwang.activity.asset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.bean.AssetRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.HttpWrapListener;
import com.dranevex.zhiwang.http.ReinvestHttpWrap;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@ContentView(R.layout.activity_financing_record)
public class FinancingRecordActivity extends BaseActivity implements HttpWrapListener
{
    @ViewInject(id = R.id.reinvest_container)
    ViewGroup reinvestContainer;

    @ViewInject(id = R.id.action_container)
    ViewGroup actionContainer;

    @ViewInject(id = R.id.due_method_text)
    TextView dueMethodText;

    @ViewInject(id = R.id.tipTitle_text)
    TextView tipTitleText;

    @ViewInject(id = R.id.tipValue_text)
    TextView tipValueText;

    @ViewInject(id = R.id.detail_list)
    private LinearLayout detailList;

    @ViewInject(id = R.id.related_url_list)
    private LinearLayout relatedUrlList;
    
    /**
     * Set once in onCreate; every other method reads it and assumes it is non-null.
     */
    private AssetRecord assetRecord;

    /**
     * Builds one tappable row per entry, titled by its key; tapping opens the entry's value as a
     * URL and logs a button-click event labelled with the key. A null array adds nothing.
     */
    private void showRelatedUrls(KeyValue[] keyValues)
    {
        if(keyValues != null)
        {
            final LayoutInflater inflater = LayoutInflater.from(this);
            for(int i = 0;i < keyValues.length;i++)
            {
                final KeyValue value = keyValues[i];
                // Inflated without attaching so the row can be configured first; addView then
                // appends rows in array order.
                View itemView = inflater.inflate(R.layout.activity_financing_item, relatedUrlList, false);
                TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
                titleText.setText(value.key);
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openUrl(value.value);
                        TrackingUtil.onEvent(FinancingRecordActivity.this,"Button","Click",value.key);
                    }
                });
                // Hides the divider on the final row only, so the list ends without a trailing
                // separator.
                if(i == keyValues.length - 1)
                {
                    itemView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                }
                relatedUrlList.addView(itemView);
            }
        }
    }

    /**
     * 显示详情tip，最上边一条单独显示
     */
    private void showDetailTips(KeyValue[] keyValues)
    {
        if(keyValues != null)
        {
            final LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < keyValues.length; i++)
            {
                KeyValue keyValue = keyValues[i];
                // An entry whose id equals TOP_TIP fills the separate header texts instead of
                // becoming a row, so every entry needs a non-null id; if several match, the last
                // one's text stays.
                if(keyValue.id.equals(KeyValueUtil.Keys.TOP_TIP))
                {
                    //这是最上边tip的相关信息
                    tipTitleText.setVisibility(View.VISIBLE);
                    tipTitleText.setText(keyValue.key);
                    tipValueText.setVisibility(View.VISIBLE);
                    CharSequence cs = StringFormatUtil.highlight(keyValue.value, Util.getColor(this,R.color.app_theme_red));
                    tipValueText.setText(cs);
                }
                else
                {
                    View itemView = inflater.inflate(R.layout.activity_financing_tip, detailList, false);
                    TextView keyText = (TextView) itemView.findViewById(R.id.title_text);
                    keyText.setText(keyValue.key);
                    TextView valueText = (TextView) itemView.findViewById(R.id.value_text);
                    valueText.setText(keyValue.value);
                    detailList.addView(itemView);

                    // The check uses the index in the whole array, so a row hides its divider only
                    // when its entry is the array's last; if the TOP_TIP entry comes last, every
                    // row keeps its divider.
                    if(i == keyValues.length-1)
                    {
                        itemView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private void updateActions()
    {
        // The reinvest button is shown and wired only while reinvesting is enabled; otherwise its
        // container is removed from layout with GONE.
        if (assetRecord.isReinvestEnable())
        {
            reinvestContainer.setVisibility(View.VISIBLE);
            Button reinvestButton = (Button) reinvestContainer.findViewById(R.id.primary_button);
            reinvestButton.setText("到期续投");
            reinvestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startReinvest();
                }
            });
        }
        else
        {
            reinvestContainer.setVisibility(View.GONE);
        }

        // The due-handling area appears when any of the three flags holds, showing the record's
        // due_proc_method_str; when none holds it is hidden.
        if (assetRecord.isModifyEnable() || assetRecord.isReinvestEnable() || assetRecord.isReinvested())
        {
            actionContainer.setVisibility(View.VISIBLE);
            dueMethodText.setText(assetRecord.due_proc_method_str);
        }
        else
            actionContainer.setVisibility(View.GONE);
    }

    final void startReinvest()
    {
        // Each call sends a new request; the outcome comes back through the HttpWrapListener
        // callbacks below.
        new ReinvestHttpWrap(this,assetRecord).setListener(this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 101 is the code used in onTradePasswordMissing, so returning OK from the trade-password
        // screen retries the reinvest automatically; any other result does nothing.
        if(requestCode == 101 && resultCode == Activity.RESULT_OK)
            startReinvest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the show methods, which all read assetRecord; the extras bundle must
        // exist and hold an AssetRecord under this key.
        assetRecord = (AssetRecord) getIntent().getExtras().get("financing_record");
        setTitle(assetRecord.asset_title);
        showDetailTips(assetRecord.asset_detail_tips);
        showRelatedUrls(assetRecord.related_url_tips);
        updateActions();
    }

    public void onExpireHandleMethodClick(View view)
    {
        // Reinvest takes priority: when enabled, the click starts it even if the record is also
        // reinvested or modifiable. Otherwise a reinvested or modifiable record opens the modify
        // screen, and in any other state the click does nothing.
        if (assetRecord.isReinvestEnable())
        {
            startReinvest();
        }
        else if(assetRecord.isReinvested() || assetRecord.isModifyEnable())
        {
            Intent modifyIntent = new Intent(this, ReinvestModifyActivity.class);
            // The extra key is spelled "asserts_record"; whatever reads this extra has to use that
            // exact key.
            modifyIntent.putExtra("asserts_record", assetRecord);
            startActivity(modifyIntent);
        }
    }

    @Override
    public void onTradePasswordMissing()
    {
        // Offers to set a trade password. Confirming starts the setup screen for result with code
        // 101 and closes the dialog, and setCancelable(true) lets the user dismiss it without
        // acting.
        DialogUtil.showConfirmDialog(this, R.string.reinvest_failed, R.string.reinvest_failed_no_trade_pwd, R.string.reinvest_dialog_confirm,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivityForResult(new Intent(FinancingRecordActivity.this,SetTradePasswordAuthActivity.class),101);
                        dialog.dismiss();
                    }
                }).setCancelable(true);
    }

    @Override
    public void onReinvestSuccess()
    {
    }

    @Override
    public void onReinvestFailure()
    {
    }
}
