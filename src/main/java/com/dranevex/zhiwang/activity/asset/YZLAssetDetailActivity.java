/*
 * Shows a detail screen for one asset from a JSON string passed as the "data" intent extra, and
 * lets the user ask for a payback. bindViews fills a header and three stat cells by looking up
 * items by id in asset_stat_items, adds one status row per entry in
 * yuezengli_info.yuezengli_assets, and sets up the payback button from the drawback_status item. A
 * payback tap goes through an optional alert, then a trade-password dialog, then requestPayback,
 * which opens AssetPaybackActivity with the server's reply. Tapping a row that has its own asset
 * detail fetches that asset and opens AssetDetailActivity.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.AssetPaybackActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.YZLAssetDetailBean;
import com.dranevex.zhiwang.bean.YZLAssetInfo;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

@Layout(R.layout.activity_zqb_asset_detail)
public class YZLAssetDetailActivity extends BaseActivity {
    /**
     * Parsed once in onCreate and only read after that; the payback and row methods dereference it
     * without checking, and they are reached only through views that bindViews wired after its own
     * null check.
     */
    private YZLAssetDetailBean assetDetail;

    @InjectView(R.id.ll_container)
    ViewGroup container;

    @InjectView(R.id.tv_head_top)
    TextView headTop;
    @InjectView(R.id.tv_head_medium)
    TextView headMedium;
    @InjectView(R.id.tv_head_bottom)
    TextView headBottom;

    @InjectView(R.id.v_container_left)
    View containerLeft;
    @InjectView(R.id.v_container_center)
    View containerCenter;
    @InjectView(R.id.v_container_right)
    View containerRight;

    @InjectView(R.id.bt_buy)
    Button buyButton;
    @InjectView(R.id.rl_bt_container)
    View buttonContainer;

    /**
     * Replaced each time the password dialog opens; kept as a field so the confirm callback can
     * read the entered password and a successful payback can dismiss it.
     */
    private InputTradePasswordDialog passwordDialog;


    /**
     * Resolved in onCreate before bindViews, because bindKeyValue reads it.
     */
    private int greyColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        greyColor = Util.getColorSafe(this, R.color.b_grey);
        // Gson returns null for a null string, so a missing "data" extra leaves assetDetail null
        // and bindViews draws nothing.
        assetDetail = new Gson().fromJson(getIntent().getStringExtra("data"), YZLAssetDetailBean.class);
        bindViews();
    }

    private void bindViews() {
        if (assetDetail == null) {
            return;
        }
        setTitle(assetDetail.name);

        setupToolbarIconVisible(R.drawable.icon_fund_back, true);

        bindLiquidateTips();

        // The item's key, value and extra go to the top, middle and bottom header lines; if the
        // item is absent the header keeps its layout text.
        KeyValue headData = KeyValueUtil.findById(assetDetail.asset_stat_items, "total_ongoing_amount");
        if (headData != null) {
            headTop.setText(headData.key);
            headMedium.setText(headData.value);
            headBottom.setText(headData.extra);
        }
        // Each cell is filled from the item with the matching id; bindKeyValue leaves a cell
        // untouched when its item is missing.
        bindKeyValue(containerLeft, KeyValueUtil.findById(assetDetail.asset_stat_items, "last_day_interest"));
        bindKeyValue(containerCenter, KeyValueUtil.findById(assetDetail.asset_stat_items, "acc_interest"));
        bindKeyValue(containerRight, KeyValueUtil.findById(assetDetail.asset_stat_items, "asset_count"));

        // 设置bt_buy的状态
        KeyValue buttonKv = KeyValueUtil.findById(assetDetail.asset_stat_items, "drawback_status");
        // The button row shows only when a drawback_status item with a non-empty key exists, and
        // that key becomes the label.
        if (buttonKv != null && !TextUtils.isEmpty(buttonKv.key)) {
            buttonContainer.setVisibility(View.VISIBLE);
            buyButton.setText(buttonKv.key);
            // Only an extra equal to "enable", in any letter case, wires confirmPayback; any other
            // value disables the button and clears any earlier listener.
            if (buttonKv.extra.equalsIgnoreCase("enable")) {
                setButtonEnabled(true, buyButton);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmPayback();
                    }
                });
            } else {
                setButtonEnabled(false, buyButton);
                buyButton.setOnClickListener(null);
            }
        } else {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    private void confirmPayback() {
        // With no info or no drawback_alert the password dialog opens at once; otherwise the
        // alert's negative button only closes it and the positive one goes on to the password
        // dialog.
        MsgAlert msgAlert = assetDetail.yuezengli_info == null ? null : assetDetail.yuezengli_info.drawback_alert;
        if (msgAlert == null) {
            showPaybackPasswordDialog();
        } else {
            DialogUtil.createAlertBuilder(this)
                    .setNegativeButton(msgAlert.close_tip, null)
                    .setPositiveButton(msgAlert.more_action_tip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showPaybackPasswordDialog();
                }
            })
                    .setMessage(msgAlert.message)
                    .create().show();
        }
    }

    private void showPaybackPasswordDialog() {
        // The message and the confirm action both read yuezengli_info, so nothing is shown without
        // it.
        if (assetDetail.yuezengli_info == null) {
            return;
        }
        passwordDialog = new InputTradePasswordDialog(this);
        passwordDialog.setTitle(R.string.input_trade_password_title);

        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.payback));
        // The red span covers the whole amount part, ¥ sign included, but none of the text around
        // it.
        SpannableString amountPart = new SpannableString("¥" + DecimalUtil.formatAmount(assetDetail.yuezengli_info.amount));
        amountPart.setSpan(new ForegroundColorSpan(Util.getColorSafe(this, R.color.g_red)), 0, amountPart.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(amountPart);

        // Without a masked card number the destination line gives only the bank name; with one it
        // adds the card label and the tail number in parentheses.
        if (TextUtils.isEmpty(assetDetail.yuezengli_info.bank_mask_number)) {
            builder.append("元\n到：" + assetDetail.yuezengli_info.bank_name);
        } else {
            builder.append("元\n到" + "银行卡：" + assetDetail.yuezengli_info.bank_name + "(尾号" + assetDetail.yuezengli_info
                    .bank_mask_number + ")");
        }

        passwordDialog.setMessage(builder);
        passwordDialog.setBuyButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the info's asset_id with the encrypted password read from the dialog at
                // the moment of the tap.
                requestPayback(assetDetail.yuezengli_info.asset_id, passwordDialog.getEncryptedPassword());
            }
        });
        passwordDialog.setOnCancelListener(null);
        passwordDialog.show();
    }

    private void requestPayback(long assetId, String password) {
        AssetHttper.requestAssetWithTradePassword(assetId, password, new CommonQxfResponseListener(this, DialogUtil
                .showPayProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject response) {
                // The password dialog is closed here only after a successful reply, before the
                // result screen opens.
                if (passwordDialog != null) {
                    passwordDialog.dismiss();
                }
                Intent intent = new Intent(YZLAssetDetailActivity.this, AssetPaybackActivity.class);
                // Missing fields fall back to 0 or "", so the result screen still opens, with
                // blank values.
                intent.putExtra("amount", response.optLong("payback_amount", 0));
                intent.putExtra("bank_name", response.optString("bank_name", ""));
                intent.putExtra("bank_card_number", response.optString("bank_card_mask_number", ""));
                intent.putExtra("payback_apply_date", response.optString("payback_apply_date", ""));
                intent.putExtra("expect_payback_date", response.optString("expect_payback_date", ""));
                startActivity(intent);
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
            }
        });
    }

    /**
     * Rows are appended after the container's existing children, one per asset in array order;
     * with no info or no asset array none are added.
     */
    private void bindLiquidateTips() {
        if (assetDetail.yuezengli_info == null || assetDetail.yuezengli_info.yuezengli_assets == null) {
            return;
        }

        for (int i = 0; i < assetDetail.yuezengli_info.yuezengli_assets.length; i++) {
            final View row = LayoutInflater.from(this).inflate(R.layout.item_yuezengli_status, container, false);
            bindStatusItem(row, i);
            container.addView(row);
        }
    }

    private void bindStatusItem(View row, int position) {
        // position ranges from 0 to length-1, as supplied by bindLiquidateTips' loop.
        final YZLAssetInfo.YZLAssetsListItem item = assetDetail.yuezengli_info.yuezengli_assets[position];

        TextView itemNum = (TextView) row.findViewById(R.id.tv_item_num);
        itemNum.setText(item.serial_id);

        TextView statusDesc = (TextView) row.findViewById(R.id.tv_status_desc);
        statusDesc.setText(item.key);

        TextView statusExtra = (TextView) row.findViewById(R.id.tv_status_extra);
        statusExtra.setText(item.value);
        // The item returns a color resource id, which Util.getColorSafe resolves; the description
        // color at the end of this method is set the same way.
        statusExtra.setTextColor(Util.getColorSafe(this, item.getExtraColor()));

        // True only for the final index; with three assets, only position 2.
        boolean lastItem = position == assetDetail.yuezengli_info.yuezengli_assets.length - 1;

        ((ImageView) row.findViewById(R.id.iv_status_ic)).setImageLevel(item.status);
        // The last row shows no arrow
        ((ImageView) row.findViewById(R.id.iv_status_arrow)).setVisibility(lastItem ? View.GONE : View.VISIBLE);

        // Only rows whose item reports asset detail get a click listener; the others do not
        // respond to taps.
        if (item.hasAssetDetail()) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssetHttper.requestAssetNormal(String.valueOf(item.asset_id), new CommonQxfResponseListener(YZLAssetDetailActivity
                            .this, DialogUtil.showProgressDialog(YZLAssetDetailActivity.this)) {
                        @Override
                        public void onDataReceived(JSONObject response) {
                            // optLong reads a missing ts as 0. If the server ts is newer than the
                            // stored asset_ts, for example 200 against 150, the refresh_asset flag
                            // is set to true; an equal or older ts leaves the flag as it was.
                            long ts = response.optLong("ts");
                            long assetTs = SharedPrefsUtil.getLong("asset_ts");
                            if (ts > assetTs) {
                                SharedPrefsUtil.putBoolean("refresh_asset", true);
                            }

                            Intent intent = new Intent(YZLAssetDetailActivity.this, AssetDetailActivity.class);
                            // Forwards the raw asset_detail JSON string, or "" when it is absent.
                            intent.putExtra("financing_record", response.optString("asset_detail", ""));
                            startActivity(intent);
                        }
                    });
                }
            });
        }
        statusDesc.setTextColor(Util.getColorSafe(this, item.getDescColor()));
    }

    /**
     * A null item returns before any view lookup, so the cell keeps its layout content.
     */
    private void bindKeyValue(View container, KeyValue value) {
        if (value == null) {
            return;
        }
        TextView key = (TextView) container.findViewById(R.id.tv_key);
        key.setText(value.key);
        // The key text gets the 90% alpha white color resource, resolved through the cell's own
        // context.
        key.setTextColor(ContextCompat.getColor(container.getContext(), R.color.white_with_alpha_90_percent));

        TextView view = (TextView) container.findViewById(R.id.tv_action_view_content);
        view.setText(value.value);
        view.setTextColor(greyColor);
        view.setTextColor(ContextCompat.getColor(container.getContext(), R.color.white));
    }
}
