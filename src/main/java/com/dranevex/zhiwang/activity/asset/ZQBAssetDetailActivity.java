/*
 * Shows one asset group from the JSON in the "data" extra: header figures, three stat boxes, the
 * bound card, a buy button and one status row per item. onCreate parses the extras, and bindViews
 * fills the screen once from the parsed detail. Each status row is inflated and added in array
 * order. Tapping a row that allows it fetches that asset and opens AssetDetailActivity. The buy
 * button is enabled only when hasBuyableItem finds a buyable item and the asset id from the intent
 * is positive.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ZQBAssetDetail;
import com.dranevex.zhiwang.bean.ZQBAssetItem;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

@Layout(R.layout.activity_zqb_asset_detail)
public class ZQBAssetDetailActivity extends BaseActivity {

    @InjectView(R.id.tv_head_medium)
    TextView headMediumView;
    @InjectView(R.id.tv_head_top)
    TextView headTopView;
    @InjectView(R.id.tv_head_bottom)
    TextView headBottomView;
    @InjectView(R.id.v_container_left)
    View containerLeftView;
    @InjectView(R.id.v_container_right)
    View containerRightView;
    @InjectView(R.id.v_container_center)
    View containerCenterView;
    @InjectView(R.id.tv_default_bank_account)
    TextView defaultBankAccountView;
    @InjectView(R.id.bt_buy)
    Button buyButton;

    @InjectView(R.id.rl_bt_container)
    View buttonContainer;
    @InjectView(R.id.ll_container)
    ViewGroup itemContainer;

    /**
     * Parsed once in onCreate and read by every binding method and click listener; while it is
     * null, bindViews returns before touching any view.
     */
    private ZQBAssetDetail assetDetail;

    // 默认灰色
    private int greyColor;
    private long assetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved before bindViews runs, because bindKeyValue paints each stat box value with
        // this color.
        greyColor = Util.getColorSafe(this, R.color.b_grey);
        // Gson returns null for a missing "data" extra, so bindViews then binds nothing
        // and the layout keeps its defaults.
        assetDetail = new Gson().fromJson(getIntent().getStringExtra("data"), ZQBAssetDetail.class);
        // When the extra is missing, the id is 0, and hasBuyableItem treats any id of 0 or
        // below as not buyable.
        assetId = getIntent().getLongExtra("asset_id", 0);

        bindViews();
    }

    /**
     * Fills the screen in a fixed order: title and toolbar, status rows, header, the three stat
     * boxes, bound card, then the buy button.
     */
    private void bindViews() {
        if (assetDetail == null)
            return;

        setTitle(assetDetail.name);
        setupToolbarIconVisible(R.drawable.icon_fund_back, true);
        applyRedToolbarColors();

        addStatusItems();

        // The header changes only when a "total_ongoing_amount" entry exists: its key goes on top,
        // its value in the middle and its extra at the bottom; otherwise the layout text stays.
        KeyValue headSaEntry = KeyValueUtil.findById(assetDetail.asset_stat_items, "total_ongoing_amount");
        if (headSaEntry != null) {
            headTopView.setText(headSaEntry.key);
            headMediumView.setText(headSaEntry.value);
            headBottomView.setText(headSaEntry.extra);
        }

        KeyValue statItem = KeyValueUtil.findById(assetDetail.asset_stat_items, "last_day_interest");
        // bindKeyValue returns on a null entry, so a box whose id is absent from asset_stat_items
        // keeps its layout defaults.
        bindKeyValue(containerLeftView, statItem);

        statItem = KeyValueUtil.findById(assetDetail.asset_stat_items, "acc_interest");
        bindKeyValue(containerCenterView, statItem);

        statItem = KeyValueUtil.findById(assetDetail.asset_stat_items, "asset_count");
        bindKeyValue(containerRightView, statItem);

        // The label shows the KEY of the "bound_card" entry, and a tap shows its VALUE in a
        // message dialog; an empty VALUE makes the tap do nothing.
        defaultBankAccountView.setText(KeyValueUtil.getValueByType(assetDetail.asset_stat_items, "bound_card", KeyValueUtil.TypeEnum.KEY));
        defaultBankAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bankAcc = KeyValueUtil.getValueByType(assetDetail.asset_stat_items, "bound_card", KeyValueUtil.TypeEnum.VALUE);
                if (TextUtils.isEmpty(bankAcc)) {
                    return;
                }
                DialogUtil.buildMessageDialogRes(ZQBAssetDetailActivity.this, bankAcc, R.string.bt_confirm, null);
            }
        });

        // The KEY of "invest_status" is both the switch and the label: empty hides the whole
        // button row, otherwise it becomes the button text.
        final String buttonText = KeyValueUtil.getValueByType(assetDetail.asset_stat_items, "invest_status", KeyValueUtil.TypeEnum.KEY);
        if (TextUtils.isEmpty(buttonText)) {
            buttonContainer.setVisibility(View.GONE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
            buyButton.setText(buttonText);

            // When nothing is buyable, the click listener is cleared as well as the button
            // disabled, so a tap on the greyed button starts no purchase.
            boolean isHighlight = hasBuyableItem();
            if (isHighlight) {
                setButtonEnabled(true, buyButton);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An enabled button implies zanqianbao_info was non-null in
                        // hasBuyableItem.
                        if (assetDetail.zanqianbao_info != null) {
                            // Buys using the group's product_id together with the asset id that
                            // came in the intent.
                            buyProductByAsset(assetDetail.zanqianbao_info.product_id, assetId);
                        }
                    }
                });
            } else {
                setButtonEnabled(false, buyButton);
                buyButton.setOnClickListener(null);
            }
        }
    }

    /**
     * Inflates one row per element of zanqianbao_assets, in array order; a null info or null array
     * adds no rows.
     */
    private void addStatusItems() {
        if (assetDetail.zanqianbao_info == null || assetDetail.zanqianbao_info.zanqianbao_assets == null)
            return;

        for (int i = 0; i < assetDetail.zanqianbao_info.zanqianbao_assets.length; i++) {
            // Inflating with the container as parent but without attaching applies its layout
            // params, and addView on the next lines attaches the row.
            View view = LayoutInflater.from(this).inflate(R.layout.view_zqb_asset_item_status, itemContainer, false);
            bindStatusItem(view, i);
            itemContainer.addView(view);
        }
    }

    /**
     * Fills the row at index from that item: serial number, description key, extra value, and the
     * status used as the icon's image level.
     */
    private void bindStatusItem(View view, int index) {
        final ZQBAssetItem item = assetDetail.zanqianbao_info.zanqianbao_assets[index];
        ((TextView) view.findViewById(R.id.tv_item_num)).setText(item.serial_id);
        TextView descView = (TextView) view.findViewById(R.id.tv_status_desc);
        descView.setText(item.key);
        ((TextView) view.findViewById(R.id.tv_status_extra)).setText(item.value);
        ((ImageView) view.findViewById(R.id.iv_status_ic)).setImageLevel(item.status);
        ImageView desImageView = (ImageView) view.findViewById(R.id.iv_status_arrow);
        // The connector image is hidden only after the last row; with 3 items, index 2 equals
        // length - 1 and gets GONE, while indexes 0 and 1 show it.
        boolean isLast = index == (assetDetail.zanqianbao_info.zanqianbao_assets.length - 1);
        desImageView.setVisibility(isLast ? View.GONE : View.VISIBLE);
        // showEllipsis picks between the ellipsis and the arrow image, even on the last row where
        // the view is hidden.
        if (item.showEllipsis()) {
            desImageView.setImageResource(R.drawable.ic_zqb_ellipsis);
        } else {
            desImageView.setImageResource(R.drawable.ic_zqb_arrow);
        }

        // Only items with canGotoAssetDetail get a click handler; each tap requests that item's
        // asset by id behind a progress dialog.
        if (item.canGotoAssetDetail()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssetHttper.requestAssetNormal(String.valueOf(item.asset_id), new CommonQxfResponseListener(ZQBAssetDetailActivity.this, DialogUtil.showProgressDialog(ZQBAssetDetailActivity.this)) {
                        @Override
                        public void onDataReceived(JSONObject response) {
                            // A response ts newer than the stored "asset_ts" sets the
                            // "refresh_asset" flag; for example, 1200 against a stored 1000 sets
                            // it, while an equal or older ts leaves the flag unchanged.
                            if (response.optLong("ts") > SharedPrefsUtil.getLong("asset_ts")) {
                                SharedPrefsUtil.putBoolean("refresh_asset", true);
                            }
                            Intent intent = new Intent(ZQBAssetDetailActivity.this, AssetDetailActivity.class);
                            // The raw "asset_detail" string is passed on as "financing_record", or
                            // an empty string when the response has none.
                            intent.putExtra("financing_record", response.optString("asset_detail", ""));
                            startActivity(intent);
                        }
                    });
                }
            });
        }
        // The description color comes from the item itself, resolved through getColorSafe.
        descView.setTextColor(Util.getColorSafe(this, item.getDescColor()));
    }

    /**
     * Returns at the first item with status 6. Returns false when the detail, its info or its
     * asset array is null, or when assetId is 0 or below.
     */
    private boolean hasBuyableItem() {
        if (assetDetail == null || assetDetail.zanqianbao_info == null)
            return false;

        if (assetId <= 0)
            return false;

        ZQBAssetItem[] assetArray = assetDetail.zanqianbao_info.zanqianbao_assets;
        if (assetArray == null)
            return false;
        for (ZQBAssetItem item : assetArray) {
            if (item.status == 6)// 状态为 6 时可购买
                return true;
        }
        return false;
    }

    /**
     * Writes the entry's key into tv_key and its value into tv_action_view_content, painting the
     * value grey.
     */
    private void bindKeyValue(View view, KeyValue entry) {
        if (entry == null)
            return;
        ((TextView) view.findViewById(R.id.tv_key)).setText(entry.key);
        TextView contentView = (TextView) view.findViewById(R.id.tv_action_view_content);
        contentView.setText(entry.value);
        contentView.setTextColor(greyColor);
    }

}
