/*
 * Shows the detail of one portfolio rebalancing order of an education plan: three summary texts
 * plus a list of asset changes. loadTransfer sends asset_id and order_id to the transfer-detail
 * URL. On a zero return_code it stores the parsed EducationTransfer and calls showTransferInfo,
 * which fills the summary from transfer_tips and then runs showTransferDetails. That method splits
 * transfer_details into a header entry with id "tip" and list rows held in details. It builds the
 * header and adapter on the first load and only notifies the adapter on later pull-to-refresh
 * loads.
 */
package com.dranevex.zhiwang.activity.asset.education;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.EducationTransfer;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.layout_transfer_warehouse_detail)
public class TransferWarehouseDetailActivity extends BaseActivity {

    @InjectView(R.id.lv_transfer_warehouse)
    private ListView warehouseList;
    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout refreshLayout;

    @InjectView(R.id.tv_finish_time)
    private TextView finishTimeText;
    @InjectView(R.id.tv_poundage)
    private TextView poundageText;
    @InjectView(R.id.tv_instruction)
    private TextView instructionText;
    /**
     * Inflated on the first load that has details, then reused; bindDetails writes into it, so it
     * must exist before bindDetails runs.
     */
    private View headerView;

    private long assetId;
    private EducationTransfer transfer;
    /**
     * List instance handed to the adapter; bindDetails refills it in place, so later refreshes
     * only need notifyDataSetChanged.
     */
    private List<KeyValue> details;
    private long orderId;
    /**
     * Null until the first detail list is shown; whether it is set decides between building the
     * list and refreshing it.
     */
    private BaseAdapter adapter;

    public static Intent createIntent(Context context, long assetId, long orderId) {
        Intent intent = new Intent(context, TransferWarehouseDetailActivity.class);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("order_id", orderId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary, R.color.white, R.color.color_363636, true);

        initData();

        initRefreshLayout();
        // Nothing is shown here yet because transfer is still null; the real fill happens after
        // loadTransfer succeeds.
        showTransferInfo();
        loadTransfer(this, true);
    }

    private void initData() {
        assetId = getIntent().getLongExtra("asset_id", 0);
        orderId = getIntent().getLongExtra("order_id", 0);
        details = new ArrayList<>();
    }

    @Override
    public String getPageTitle() {
        if (transfer != null && transfer.asset_id != 0) {
            return "子女教育投资计划-" + getTitle();
        } else {
            return super.getPageTitle();
        }
    }

    /**
     * The "tip" entry fills the header columns: key for the asset name, value for before, extra
     * for after and icon for progress. All entries replace the earlier contents of details, and
     * the tip entry is then removed so it is not also shown as a row.
     */
    private void bindDetails(KeyValue[] details) {
        KeyValue tip = KeyValueUtil.findById(details, "tip");
        if (tip != null) {
            ((TextView) headerView.findViewById(R.id.tv_header_asset_name)).setText(tip.key);
            ((TextView) headerView.findViewById(R.id.tv_header_before_transfer)).setText(tip.value);
            ((TextView) headerView.findViewById(R.id.tv_header_after_transfer)).setText(tip.extra);
            ((TextView) headerView.findViewById(R.id.tv_header_progress)).setText(tip.icon);
        }
        this.details.clear();
        Collections.addAll(this.details, details);
        this.details.remove(tip);
    }

    private void showTransferInfo() {
        // Returns without changing anything if no transfer has loaded or it carries no tips; the
        // detail list is then not refreshed either.
        if (transfer == null || transfer.transfer_tips.length < 1) {
            return;
        }
        KeyValue transferPoundage = KeyValueUtil.findById(transfer.transfer_tips, "transfer_fee");
        KeyValue finishTime = KeyValueUtil.findById(transfer.transfer_tips, "finish_time");
        KeyValue statement = KeyValueUtil.findById(transfer.transfer_tips, "transfer_statement");
        if (statement != null) {
            // The statement is shown as its key and value on two lines.
            instructionText.setText(String.format("%s\n%s", statement.key, statement.value));
        }
        if (transferPoundage != null) {
            // The fee text is passed to StringFormatUtil.applyColorTags together with the
            // color_ff333e color.
            poundageText.setText(StringFormatUtil.applyColorTags(transferPoundage.key, Util.getColorSafe(this, R.color.color_ff333e)));
        }
        if (finishTime != null) {
            finishTimeText.setText(finishTime.key);
        }
        showTransferDetails();
    }

    private void showTransferDetails() {
        // A detail array of at most one entry is not shown at all, and the header is not built.
        if (transfer == null || transfer.transfer_details.length <= 1) {
            return;
        }
        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.header_transfer_warehouse_detail_list, warehouseList,
                    false);
        }
        bindDetails(transfer.transfer_details);

        if (adapter == null) {
            // Removing first keeps the header from being added twice. It is added as
            // non-selectable and before setAdapter, which older ListView versions require.
            warehouseList.removeHeaderView(headerView);
            warehouseList.addHeaderView(headerView, null, false);
            headerView.findViewById(R.id.tv_header_progress).setVisibility(View.VISIBLE);
            adapter = new CommonAdapter<KeyValue>(this, details) {

                @Override
                public int getLayoutRes(int viewType) {
                    return R.layout.item_transfer_warehouse_detail_list;
                }

                @Override
                public void onBindItem(CommonAdapter<KeyValue>.ViewHolder holder, int position, int viewType) {
                    KeyValue pair = details.get(position);
                    holder.findTextView(R.id.tv_progress).setVisibility(View.VISIBLE);
                    // An icon of "1" marks the row as still rebalancing in color_e81532; any other
                    // value shows it as completed in color_00a443.
                    holder.findTextView(R.id.tv_progress).setText("1".equals(pair.icon) ? "调仓中" : "调仓完成");
                    int clrId = "1".equals(pair.icon) ? R.color.color_e81532 : R.color.color_00a443;
                    holder.findTextView(R.id.tv_progress).setTextColor(Util.getColorSafe(
                            TransferWarehouseDetailActivity.this,
                            clrId));
                    holder.findTextView(R.id.tv_asset_name).setText(pair.key);
                    holder.findTextView(R.id.tv_before_transfer).setText(pair.value);
                    holder.findTextView(R.id.tv_after_transfer).setText(pair.extra);
                    int imgId;
                    // unit picks the change icon: "1" promote, "2" balance, and anything else,
                    // including null, reduce.
                    if ("1".equals(pair.unit)) {
                        imgId = R.drawable.ic_transfer_warehouse_promote;
                    } else if ("2".equals(pair.unit)) {
                        imgId = R.drawable.ic_transfer_warehouse_balance;
                    } else {
                        imgId = R.drawable.ic_transfer_warehouse_reduce;
                    }
                    holder.findImageView(R.id.iv_transfer_warehouse_change).setImageDrawable(
                            Util.getDrawableCompat(
                                    TransferWarehouseDetailActivity.this,
                                    imgId));
                }
            }.getListAdapter();
            warehouseList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initRefreshLayout() {
        Util.setupRefreshLayout(refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh reloads without a progress dialog; stopRefreshing in either callback
                // ends the pull animation.
                loadTransfer(TransferWarehouseDetailActivity.this, false);
            }
        });
    }

    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
    }

    private void onTransferLoaded() {
        showTransferInfo();
    }

    /**
     * context is cast to BaseActivity for the listener and the toast; both callers pass this
     * activity.
     */
    private void loadTransfer(Context context, boolean isShowProgress) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("asset_id", String.valueOf(assetId));
        attrs.put("order_id", String.valueOf(orderId));
        CommonHttper.requestWithParams(URLConfig.educationPlanTransferDetailUrl, attrs, new ResponseListener((
                (BaseActivity) context), isShowProgress ? DialogUtil.showProgressDialog(context) : null
                                                                                     ) {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                stopRefreshing();
                // optInt yields 0 when return_code is missing, so such a response is treated as
                // success.
                int returnCode = jsonObject.optInt("return_code");

                if (returnCode == 0) {
                    transfer = GsonUtil.fromJson(jsonObject.optString("transfer_info"), EducationTransfer.class);
                    onTransferLoaded();
                } else {
                    // On failure the server message is shown as a toast, and the current transfer
                    // and views are kept.
                    String message = jsonObject.optString("return_message");
                    ((BaseActivity) context).showToast(message, Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                stopRefreshing();
                return false;
            }

        });
    }
}
