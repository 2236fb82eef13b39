/*
 * Drives a RecyclerView for one asset object. Position 0 is a header with totals and an optional
 * limit warning, then there is one row per ongoing asset, then, when has_payback is set, a footer
 * that opens another screen with the asset. getItemCount and getItemViewType derive this layout
 * from the same asset, and onBindViewHolder shifts positions by one to index ongoing_assets. On a
 * row that allows it, tapping the status icon opens a trade-password dialog; its confirm button
 * posts a payback request and, on success, opens a result screen. setAsset swaps the data and
 * hides the header's error view.
 */
package com.dranevex.zhiwang.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.JiejiegaoAssetActivity;
import com.dranevex.zhiwang.activity.asset.JiejiegaoPbAssetsActivity;
import com.dranevex.zhiwang.activity.asset.JiejiegaoRecordActivity;
import com.dranevex.zhiwang.activity.result.AssetPaybackActivity;
import com.dranevex.zhiwang.bean.JiejiegaoAsset;
import com.dranevex.zhiwang.bean.JiejiegaoAssetInfo;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

public class JiejiegaoAssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_PAYBACK = 2;
    /**
     * May be null until data arrives; getItemCount, getItemViewType and every bind method check
     * for this.
     */
    private JiejiegaoAsset asset;
    private LayoutInflater inflater;
    private BaseActivity activity;
    private InputTradePasswordDialog tradePasswordDialog;

    /**
     * The most recently created header holder. toggleErrorView acts on it and does nothing until
     * the header has been created.
     */
    private HeaderViewHolder headerHolder;

    public JiejiegaoAssetAdapter(BaseActivity activity, JiejiegaoAsset asset) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.asset = asset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.header_jiejiegao, parent, false);
            headerHolder = new HeaderViewHolder(view);
            return headerHolder;
        } else if (viewType == TYPE_PAYBACK) {
            return new FooterViewHolder(inflater.inflate(R.layout.footer_asset_jiejiegao, parent, false));
        } else {
            return new ItemViewHolder(inflater.inflate(R.layout.item_jiejiegao, parent, false));
        }
    }

    /**
     * Showing takes effect only while asset is null and the error view is not already shown; the
     * header is then stretched to the parent's height so the error fills the list. Hiding resets
     * the height to WRAP_CONTENT. A call that matches the current state does nothing.
     */
    public void toggleErrorView(boolean visible) {
        if (headerHolder == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = headerHolder.itemView.getLayoutParams();

        if (visible && !headerHolder.errorView.isShown()) {
            if (asset == null) {
                headerHolder.errorView.setVisibility(View.VISIBLE);
                // Takes the height the parent has at this moment; later size changes of the parent
                // are not followed.
                layoutParams.height = ((ViewGroup) headerHolder.itemView.getParent()).getHeight();
                headerHolder.itemView.setLayoutParams(layoutParams);
            }

        } else if (!visible && headerHolder.errorView.isShown()) {
            headerHolder.errorView.setVisibility(View.GONE);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            headerHolder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        } else if (holder instanceof ItemViewHolder) {
            // Subtracts one for the header at position 0: adapter position 3 binds
            // ongoing_assets[2].
            bindItem((ItemViewHolder) holder, position - 1);
        } else if (holder instanceof FooterViewHolder) {
            bindFooter((FooterViewHolder) holder);
        }
    }

    /**
     * Only sets text and a click action when has_payback is set. The footer type is only produced
     * in that case, so the other path just returns.
     */
    private void bindFooter(FooterViewHolder holder) {
        if (asset == null) {
            return;
        }

        if (asset.has_payback) {
            holder.amountView.setText(asset.forward_payback_tip);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingUtil.onEvent(activity, "Button", "Click", "已赎回", JiejiegaoAssetActivity.trackingPageName, null);

                    Intent intent = new Intent(activity, JiejiegaoPbAssetsActivity.class);
                    intent.putExtra("jiejiegao_asset", asset);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Returns without binding when there is no asset, the index is negative, or the index is past
     * the end of the array. For example, with two ongoing assets, index 2 returns and leaves the
     * holder as it was.
     */
    private void bindItem(ItemViewHolder holder, int position) {
        if (asset == null) {
            return;
        }
        if (position < 0) {
            return;
        }
        if (asset.ongoing_assets.length <= 0) {
            return;
        }
        if (asset.ongoing_assets.length <= position) {
            return;
        }

        final JiejiegaoAssetInfo info = asset.ongoing_assets[position];
        if (info == null) {
            return;
        }

        holder.dateTitle.setText(info.duration.key);
        holder.date.setText(info.duration.value);
        holder.rateTitle.setText(info.expected_annual_rate.key);
        holder.rate.setText(info.expected_annual_rate.value);
        // A null or empty extra becomes "", so a reused holder does not keep the previous row's
        // text.
        holder.rateExtra.setText(TextUtils.isEmpty(info.expected_annual_rate.extra) ? "" : info.expected_annual_rate.extra);
        holder.assetTitle.setText(info.total_amount.key);
        holder.value2.setText(info.total_amount.value);
        holder.paybackStatus.setImageResource(info.getStatusImg());
        // INVISIBLE keeps the icon's space, so the row layout does not shift between assets.
        holder.upgradeIcon.setVisibility(info.show_tip ? View.VISIBLE : View.INVISIBLE);

        // A row tap opens the record screen with this asset's detail, its payback info, its id,
        // whether it can be paid back, and its tip text.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, JiejiegaoRecordActivity.class);
                intent.putExtra("activity_title", asset.name);
                intent.putExtra("jiejiegao_asset_detail", info.asset_detail);
                intent.putExtra("pay_back_info", info.payback_info);
                intent.putExtra("asset_id", info.asset_id);
                intent.putExtra("jiejiegao_asset_paybackable", info.isPaybackAble());
                intent.putExtra("jiejiegao_asset_tip_str", info.tip_str);
                activity.startActivity(intent);
            }
        });

        // The listener is cleared when payback is not allowed. Without this, a reused holder would
        // keep the previous row's listener and could start a payback for the wrong asset.
        if (info.isPaybackAble()) {
            holder.paybackStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaybackDialog(info);
                }
            });

        } else {
            holder.paybackStatus.setOnClickListener(null);
        }
    }

    /**
     * Returns silently when there is no payback_info. The message is the payback label, then the
     * amount in red prefixed by "¥", then the bank name; when a mask number exists, it is added in
     * the "(尾号…)" form, for example "(尾号1234)".
     */
    private void showPaybackDialog(final JiejiegaoAssetInfo info) {
        if (info.payback_info == null) {
            return;
        }

        // A new dialog is built on every tap and replaces the field, so the success handler in
        // requestPayback dismisses the latest one.
        tradePasswordDialog = new InputTradePasswordDialog(activity);
        tradePasswordDialog.setTitle(R.string.input_trade_password_title);

        SpannableStringBuilder builder = new SpannableStringBuilder(activity.getString(R.string.payback));
        SpannableString colorStr = new SpannableString("¥" + DecimalUtil.formatCents(info.payback_info.payback_amount));
        colorStr.setSpan(new ForegroundColorSpan(Util.getColorSafe(activity, R.color.g_red)), 0, colorStr.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(colorStr);

        if (TextUtils.isEmpty(info.payback_info.bank_card_mask_number)) {
            builder.append("元\n到：" + info.payback_info.bank_name);
        } else {
            builder.append("元\n到银行卡：" + info.payback_info.bank_name + "(尾号" + info.payback_info.bank_card_mask_number + ")");
        }


        tradePasswordDialog.setMessage(builder);

        tradePasswordDialog.setBuyButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends this asset's id with the password string that the dialog returns.
                requestPayback(info.asset_id, tradePasswordDialog.getEncryptedPassword());
            }
        });
        tradePasswordDialog.setOnCancelListener(null);

        tradePasswordDialog.show();
    }

    private void requestPayback(long assetId, String tradePassword) {
        // The progress dialog from DialogUtil is handed to the response listener. On success, the
        // password dialog is closed and the result screen gets fields read with optLong and
        // optString, so missing keys give 0 or "" instead of throwing.
        AssetHttper.requestAssetWithTradePassword(assetId, tradePassword, new CommonQxfResponseListener(activity, DialogUtil.showPayProgressDialog(activity)) {
            @Override
            public void onDataReceived(JSONObject response) {
                if (tradePasswordDialog != null) {
                    tradePasswordDialog.dismiss();
                }

                Intent intent = new Intent(activity, AssetPaybackActivity.class);
                intent.putExtra("amount", response.optLong("payback_amount", 0));
                intent.putExtra("bank_name", response.optString("bank_name", ""));
                intent.putExtra("bank_card_number", response.optString("bank_card_mask_number", ""));
                intent.putExtra("payback_apply_date", response.optString("payback_apply_date", ""));
                intent.putExtra("expect_payback_date", response.optString("expect_payback_date", ""));
                activity.startActivity(intent);
            }

            @Override
            public void onVolleyError(VolleyError error) {
                // Error handling is left entirely to the base listener; the password dialog stays
                // open.
                super.onVolleyError(error);
            }
        });
    }

    /**
     * Returns when there is no asset or has_order is false, leaving the header as inflated or as
     * last bound. The warning row is shown only when total_limit_amount exists; it shows that
     * entry's key, and a tap opens its value as a URL.
     */
    private void bindHeader(HeaderViewHolder holder) {
        if (asset == null || !asset.has_order) {
            return;
        }

        holder.totalAsset.setText(asset.total_ongoing_amount.value);
        holder.totalEarning.setText(asset.acc_interest.value);
        holder.yesterdayEarning.setText(asset.last_day_interest.value);
        holder.totalAssetTitle.setText(asset.total_ongoing_amount.key);
        holder.totalEarningTitle.setText(asset.acc_interest.key);
        holder.yesterdayInterestTitle.setText(asset.last_day_interest.key);
        holder.subTitle.setText(asset.ongoing_assets_tip);

        holder.warnLayout.setVisibility(asset.total_limit_amount == null ? View.GONE : View.VISIBLE);
        if (asset.total_limit_amount != null) {
            holder.warnText.setText(asset.total_limit_amount.key);

            holder.warnLayout.setOnClickListener(v -> {
                TrackingUtil.onEvent(activity, "Button", "Click", "账户限额", JiejiegaoAssetActivity.trackingPageName, null);
                ContextUtil.openUrl(activity, asset.total_limit_amount.value);
            });
        }
    }

    /**
     * With three ongoing assets the count is 5 when has_payback is set and 4 otherwise; with no
     * asset, or has_order false, only the header remains, so the count is 1.
     */
    @Override
    public int getItemCount() {
        if (asset == null || !asset.has_order) {
            return 1;
        }

        if (asset.has_payback) {
            return asset.ongoing_assets.length + 1 + 1; // header + footer
        } else {
            return asset.ongoing_assets.length + 1; // + header
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null asset makes every position a header, though the count is then 1. With a count of
        // 5 and a payback footer, position 0 is the header, positions 1–3 are items and position 4
        // is the footer.
        if (asset == null || position == 0) {
            return TYPE_HEADER;
        } else if (asset.has_payback && position == getItemCount() - 1) {
            return TYPE_PAYBACK;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Does not notify the RecyclerView; the new count and rows appear only after the caller
     * triggers a refresh. It also hides the error view even when the new asset is null.
     */
    public void setAsset(JiejiegaoAsset asset) {
        this.asset = asset;
        toggleErrorView(false);
    }

    /**
     * Looks up each child view of an asset row once, when the holder is created.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView value2;
        public TextView rate;
        public TextView rateExtra;
        public TextView date;
        public TextView assetTitle;
        public TextView rateTitle;
        public TextView dateTitle;
        public ImageView paybackStatus;
        public ImageView upgradeIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            value2 = (TextView) itemView.findViewById(R.id.tv_value_2);
            rate = (TextView) itemView.findViewById(R.id.tv_rate);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            assetTitle = (TextView) itemView.findViewById(R.id.tv_asset_title);
            rateTitle = (TextView) itemView.findViewById(R.id.tv_rate_title);
            dateTitle = (TextView) itemView.findViewById(R.id.tv_date_title);
            paybackStatus = (ImageView) itemView.findViewById(R.id.iv_payback_status);
            rateExtra = (TextView) itemView.findViewById(R.id.tv_rate_extra);
            upgradeIcon = (ImageView) itemView.findViewById(R.id.iv_upgrade);
        }
    }

    /**
     * The error view and the warning layout are kept as plain Views, since the code only toggles
     * their visibility and click actions.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView totalAsset;
        public TextView yesterdayEarning;
        public TextView totalEarning;
        public TextView totalAssetTitle;
        public TextView yesterdayInterestTitle;
        public TextView totalEarningTitle;
        public View errorView;
        public TextView warnText;
        public View warnLayout;
        public TextView subTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            totalAsset = (TextView) itemView.findViewById(R.id.tv_total_asset);
            yesterdayEarning = (TextView) itemView.findViewById(R.id.tv_yesterday_earning);
            totalEarning = (TextView) itemView.findViewById(R.id.tv_total_earning);
            totalAssetTitle = (TextView) itemView.findViewById(R.id.tv_total_asset_title);
            yesterdayInterestTitle = (TextView) itemView.findViewById(R.id.tv_yesterday_interest_title);
            totalEarningTitle = (TextView) itemView.findViewById(R.id.tv_total_earning_title);
            errorView = itemView.findViewById(R.id.v_error_view);
            warnText = (TextView) itemView.findViewById(R.id.tv_warn);
            warnLayout = itemView.findViewById(R.id.ll_warn);
            subTitle = (TextView) itemView.findViewById(R.id.tv_jjg_sub_title);
        }
    }

    /**
     * Holds the footer's only text view, which shows forward_payback_tip.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView amountView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.tv_payback_amount);
        }
    }
}
