/*
 * Shows one asset's details from intent extras read in onCreate. It builds a list of key/value
 * rows, a list of tappable link rows and an optional tip with red colour tags. When the asset can
 * be paid back, a button opens a trade password dialog that shows the payback amount and the
 * target bank. Confirming sends the password with the asset id, and a successful reply opens the
 * payback result screen with fields copied from the response. Virtual assets leave this screen and
 * open their detail URL instead.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.AssetPaybackActivity;
import com.dranevex.zhiwang.bean.JiejiegaoAssetDetail;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PaybackInfo;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

@Layout(R.layout.activity_jiejiegao_record)
public class JiejiegaoRecordActivity extends BaseActivity {

    /**
     * Filled once from intent extras in onCreate; assetId falls back to -1 when its extra is
     * absent.
     */
    private JiejiegaoAssetDetail assetDetail;
    private boolean paybackable;
    private long assetId;

    @InjectView(R.id.ll_container)
    ViewGroup detailContainer;

    @InjectView(R.id.ll_container2)
    ViewGroup protocolContainer;

    @InjectView(R.id.rl_payback_immediately)
    ViewGroup paybackLayout;

    @InjectView(R.id.tv_upgrade_tip)
    TextView tipView;

    private PaybackInfo paybackInfo;
    private InputTradePasswordDialog paybackDialog;

    @Override
    public String getPageTitle() {
        return super.getPageTitle() + "-资产详情";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The detail and payback info come out through bundle.get and a cast, so these extras must
        // hold exactly these types or the cast throws.
        Bundle bundle = getIntent().getExtras();
        assetDetail = (JiejiegaoAssetDetail) bundle.get("jiejiegao_asset_detail");
        paybackInfo = (PaybackInfo) bundle.get("pay_back_info");
        paybackable = getIntent().getBooleanExtra("jiejiegao_asset_paybackable", false);
        assetId = getIntent().getLongExtra("asset_id", -1);

        String title = getIntent().getStringExtra("activity_title");
        // A null or empty title extra becomes an empty title, never null.
        setTitle(TextUtils.isEmpty(title) ? "" : title);

        redirectVirtualAsset();
        showDetailItems();
    }

    // Virtual assets are shown by their detail URL instead of this screen.
    private void redirectVirtualAsset() {
        // Without a detail there is no virtual flag to check, so the activity stays open.
        if (assetDetail == null) return;

        if (assetDetail.is_virtual) {
            ContextUtil.openUrl(this, assetDetail.detail_url);
            finish();
        }
    }

    private void showDetailItems() {
        // With no detail, no rows, links, payback button or tip are set up.
        if (assetDetail == null) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        for (final KeyValue kv : assetDetail.asset_detail_items) {
            View view;
            // Values longer than 18 characters use the long-value layout. For example, a
            // 20-character value takes the first branch and an 18-character value the second, and
            // both fill the same content view id.
            if (kv.value.length() > 18) {
                view = inflater.inflate(R.layout.item_jiejiegao_record_simple_info_with_long_value, null);
                ((TextView) view.findViewById(R.id.tv_record_content)).setText(kv.value);
            } else {
                view = inflater.inflate(R.layout.item_jiejiegao_record_simple_info, null);
                ((TextView) view.findViewById(R.id.tv_record_content)).setText(kv.value);
            }

            ((TextView) view.findViewById(R.id.tv_key)).setText(kv.key);
            detailContainer.addView(view);
        }
        // The last detail row's divider is hidden so the list does not end with a line; INVISIBLE
        // keeps its space, and the check skips the case of no rows.
        if(detailContainer.getChildCount() > 0) {
            detailContainer.getChildAt(detailContainer.getChildCount() - 1).findViewById(R.id.v_divider).setVisibility(View.INVISIBLE);
        }

        // Each link row shows the key as its label and opens the value as a URL when tapped; rows
        // whose value is null ignore taps.
        for (final KeyValue kv : assetDetail.related_urls) {
            View itemView = inflater.inflate(R.layout.item_jiejiegao_record_protocol_simple_info, null);
            ((TextView) itemView.findViewById(R.id.tv_key)).setText(kv.key);
            protocolContainer.addView(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (kv.value == null) return;
                    ContextUtil.openUrl(JiejiegaoRecordActivity.this, kv.value);
                }
            });
        }
        if(protocolContainer.getChildCount() > 0) {
            protocolContainer.getChildAt(protocolContainer.getChildCount() - 1).findViewById(R.id.v_divider).setVisibility(View.INVISIBLE);
        }

        // The payback button is shown and wired only when the paybackable extra is true; otherwise
        // the layout keeps the visibility set in its XML.
        if (paybackable) {
            paybackLayout.setVisibility(View.VISIBLE);
            Button paybackButton = (Button) paybackLayout.findViewById(R.id.bt_buy);
            paybackButton.setText(getString(R.string.payback_immediately));
            paybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaybackPasswordDialog();
                }
            });
        }

        // The tip is read straight from the extras, and a missing or empty tip hides the view.
        Bundle bundle = getIntent().getExtras();
        String tip = null;
        if (bundle.containsKey("jiejiegao_asset_tip_str")) {
            tip = bundle.getString("jiejiegao_asset_tip_str");
        }

        if (TextUtils.isEmpty(tip)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            CharSequence result = StringFormatUtil.applyColorTags(tip, Util.getColorSafe(this, R.color.g_red));
            tipView.setText(result);
        }
    }

    // Asks for the trade password before paying back.
    private void showPaybackPasswordDialog() {
        // Without payback info there is no amount or bank to show, so the tap does nothing.
        if (paybackInfo == null) return;

        // A new dialog is built on every tap and kept in the field so that the network reply can
        // dismiss it.
        paybackDialog = new InputTradePasswordDialog(this);
        paybackDialog.setTitle(R.string.input_trade_password_title);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.payback));

        // The amount arrives in cents and is formatted by DecimalUtil, then prefixed with ¥ and
        // coloured red over its whole length.
        SpannableString amount = new SpannableString("¥" + DecimalUtil.formatCents(paybackInfo.payback_amount));
        amount.setSpan(new ForegroundColorSpan(Util.getColorSafe(this, R.color.g_red)), 0, amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append(amount);
        // With no card mask number the message names only the bank; otherwise it adds the card's
        // tail number.
        if(TextUtils.isEmpty(paybackInfo.bank_card_mask_number)) {
            stringBuilder.append("元\n到：" + paybackInfo.bank_name);
        } else {
            stringBuilder.append("元\n到银行卡：" + paybackInfo.bank_name + "(尾号" + paybackInfo.bank_card_mask_number + ")");
        }

        paybackDialog.setMessage(stringBuilder);
        paybackDialog.setBuyButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The password is read from the dialog at the moment confirm is pressed and passed
                // to the request.
                submitPayback(paybackDialog.getEncryptedPassword());
            }
        });
        paybackDialog.setOnCancelListener(null);
        showManagedDialog(paybackDialog);
    }

    private void submitPayback(String tradePassword) {
        // The request carries the asset id and password, and the listener is given the pay
        // progress dialog from DialogUtil.
        AssetHttper.requestAssetWithTradePassword(assetId, tradePassword, new CommonQxfResponseListener(this,
                DialogUtil.showPayProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject result) {
                // The password dialog is dismissed here only when data is received.
                if (paybackDialog != null) {
                    paybackDialog.dismiss();
                }

                Intent intent = new Intent(JiejiegaoRecordActivity.this, AssetPaybackActivity.class);
                // Each missing response field falls back to 0 or an empty string, so the result
                // screen always receives every extra.
                intent.putExtra("amount", result.optLong("payback_amount", 0L));
                intent.putExtra("bank_name", result.optString("bank_name", ""));
                intent.putExtra("bank_card_number", result.optString("bank_card_mask_number", ""));
                intent.putExtra("payback_apply_date", result.optString("payback_apply_date", ""));
                intent.putExtra("expect_payback_date", result.optString("expect_payback_date", ""));

                startActivity(intent);
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
            }
        });
    }
}
