/*
 * Shows a transfer preview for one asset, lets the user confirm it, and reloads it on
 * pull-to-refresh. A fetch keyed by assetId fills transfer. refreshViews then runs bindTransfer,
 * which fills the brief, fee, finish-time and instruction views from the transfer's tip entries
 * and wires the confirm button. bindTransfer ends in bindDetailList, which puts the "tip" detail
 * into a list header and the other details into list rows. transferDetails, headerView and adapter
 * are created once and reused across refreshes. Confirming posts the same asset id to a submit
 * endpoint and, on success, opens that asset's detail page.
 */
package com.dranevex.zhiwang.activity.asset.education;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.EducationTransfer;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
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
public class TransferWarehouseStartActivity extends BaseActivity {

    /**
     * Null until the first successful fetch and replaced whole by each later one; bindTransfer and
     * bindDetailList do nothing while it is null.
     */
    private EducationTransfer transfer;

    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout ptrLayout;

    @InjectView(R.id.tv_start_transfer_brief)
    private TextView briefView;

    @InjectView(R.id.lv_transfer_warehouse)
    private ListView listView;

    @InjectView(R.id.tv_instruction)
    private TextView instructionView;

    @InjectView(R.id.tv_finish_time)
    private TextView finishTimeView;

    @InjectView(R.id.tv_poundage)
    private TextView poundageView;

    @InjectView(R.id.btn_confirm_transfer)
    private Button confirmButton;

    /**
     * Inflated lazily on the first list bind and reused afterwards, so each refresh rewrites the
     * same header views.
     */
    private View headerView;
    /**
     * This list object is the one handed to the adapter, so it is only cleared and refilled in
     * place and never reassigned.
     */
    private List<KeyValue> transferDetails;
    private BaseAdapter adapter;

    /**
     * Falls back to 0 when the intent has no extra; it is sent as a decimal string with both
     * requests.
     */
    private long assetId;

    /**
     * The "asset_id" key must match the one readIntentData reads.
     */
    public static Intent createIntent(Context context, long assetId) {
        Intent intent = new Intent(context, TransferWarehouseStartActivity.class);
        intent.putExtra("asset_id", assetId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the fields first, then the pull handler, then the views, then the first fetch.
        // The first bindTransfer call returns at once because transfer is still null.
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary, R.color.white, R.color.color_363636, true);

        readIntentData();
        initRefreshLayout();
        bindTransfer();
        requestTransferInfo(this, true);
    }

    private void readIntentData() {
        assetId = getIntent().getLongExtra("asset_id", 0L);
        transferDetails = new ArrayList<>();
    }

    @Override
    public String getPageTitle() {
        // The prefixed title is used only once a transfer with a nonzero asset_id has loaded;
        // before that the base title applies.
        if (transfer != null && transfer.asset_id != 0) {
            return "子女教育投资计划" + "-" + getTitle();
        }
        return super.getPageTitle();
    }

    /**
     * The entry with id "tip" fills the header's name, before and after columns from key, value
     * and extra, and every other entry becomes a row. For example, [tip, A, B] gives the header
     * tip and the rows [A, B]. Without a tip entry the header keeps its old text and all entries
     * become rows.
     */
    private void setHeaderData(KeyValue[] array) {
        KeyValue head = KeyValueUtil.findById(array, "tip");
        if (head != null) {
            ((TextView) headerView.findViewById(R.id.tv_header_asset_name)).setText(head.key);
            ((TextView) headerView.findViewById(R.id.tv_header_before_transfer)).setText(head.value);
            ((TextView) headerView.findViewById(R.id.tv_header_after_transfer)).setText(head.extra);
        }

        transferDetails.clear();
        Collections.addAll(transferDetails, array);
        // remove works by equality, so only the first matching element is dropped.
        transferDetails.remove(head);
    }

    private void bindTransfer() {
        // Returns while nothing is loaded or the transfer has no tips. The brief and button then
        // keep their layout visibility, and the detail list is not bound either.
        if (transfer == null || transfer.transfer_tips.length < 1) {
            return;
        }

        briefView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);

        // Each tip is looked up by id, and a missing one leaves its view unchanged.
        KeyValue poundage = KeyValueUtil.findById(transfer.transfer_tips, "transfer_fee");
        KeyValue finish = KeyValueUtil.findById(transfer.transfer_tips, "finish_time");
        KeyValue instr = KeyValueUtil.findById(transfer.transfer_tips, "transfer_statement");
        KeyValue brief = KeyValueUtil.findById(transfer.transfer_tips, "info");
        KeyValue confirmLabel = KeyValueUtil.findById(transfer.transfer_tips, "transfer");
        KeyValue notify = KeyValueUtil.findById(transfer.transfer_tips, "transfer_notify");

        if (instr != null) {
            // The instruction shows the tip's key and value on two lines.
            instructionView.setText(String.format("%s\n%s", instr.key, instr.value));
        }

        if (poundage != null) {
            // Color tags in the fee text are rendered with the red color resource, as the brief is
            // below.
            poundageView.setText(StringFormatUtil.applyColorTags(poundage.key, Util.getColorSafe(this, R.color.color_ff333e)));
        }

        if (finish != null) {
            finishTimeView.setText(finish.key);
        }

        if (brief != null) {
            briefView.setText(StringFormatUtil.applyColorTags(brief.key, Util.getColorSafe(this, R.color.color_ff333e)));
        }

        if (confirmLabel != null) {
            confirmButton.setText(confirmLabel.key);
        }

        // The listener is replaced on each bind and captures this bind's notify tip. With a notify
        // tip, a dialog appears whose first action closes the page and whose second submits; its
        // positive button is tinted red. Without one, the tap submits at once. The click is
        // tracked in both cases, before the user answers any dialog.
        confirmButton.setOnClickListener(v -> {
            if (notify != null) {
                DialogUtil.buildConfirmDialog(this, notify.key, "我再想想", "继续调仓",
                        (d, which) -> finish(), (d, which) -> requestConfirmTransfer(this, true))
                        .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Util.getColorSafe(this, R.color.g_red));

            } else {
                requestConfirmTransfer(this, true);
            }

            TrackingUtil.trackClick(this, "确认调仓");
        });

        // The detail list is bound only from here, so it needs tips to be present as well.
        bindDetailList();
    }

    private void bindDetailList() {
        // At most one detail is not enough to fill both a header and a row, so this returns and
        // the previous header and rows stay.
        if (transfer == null || transfer.transfer_details.length <= 1) {
            return;
        }

        if (headerView == null) {
            // The list is passed as parent only for layout params; the view is not attached here.
            headerView = LayoutInflater.from(this).inflate(R.layout.header_transfer_warehouse_detail_list, listView, false);
        }
        setHeaderData(transfer.transfer_details);

        // The first bind attaches the header and creates the adapter, and later binds only notify.
        // Removing the header before adding it keeps it from appearing twice. It is added before
        // setAdapter, which ListView requires on older platform versions, and it is not
        // selectable.
        if (adapter == null) {
            listView.removeHeaderView(headerView);
            listView.addHeaderView(headerView, null, false);
            ((TextView) headerView.findViewById(R.id.tv_header_progress)).setVisibility(View.GONE);

            adapter = new CommonAdapter<KeyValue>(this, transferDetails) {

                @Override
                public void onBindItem(ViewHolder holder, int position, int type) {
                    KeyValue item = transferDetails.get(position);

                    holder.findView(R.id.tv_progress).setVisibility(View.GONE);
                    holder.findTextView(R.id.tv_asset_name).setText(item.key);
                    holder.findTextView(R.id.tv_before_transfer).setText(item.value);
                    holder.findTextView(R.id.tv_after_transfer).setText(item.extra);

                    // unit "1" picks the promote icon and "2" the balance icon; any other value,
                    // null included, picks the reduce icon.
                    int resId = "1".equals(item.unit) ? R.drawable.ic_transfer_warehouse_promote :
                            ("2".equals(item.unit) ? R.drawable.ic_transfer_warehouse_balance : R.drawable.ic_transfer_warehouse_reduce);
                    holder.findImageView(R.id.iv_transfer_warehouse_change).setImageDrawable(Util.getDrawableCompat(TransferWarehouseStartActivity.this, resId));
                }

                @Override
                public int getLayoutRes(int position) {
                    return R.layout.item_transfer_warehouse_detail_list;
                }
            }.getListAdapter();

            // The adapter is kept in a field so later binds can call notifyDataSetChanged on it.
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initRefreshLayout() {
        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reloads without a progress dialog, since the pull indicator already shows
                // progress.
                requestTransferInfo(TransferWarehouseStartActivity.this, false);
            }
        });
    }

    private void stopRefreshing() {
        // Completes only an active pull, so loads started by the dialog path can call this safely.
        if (ptrLayout.isRefreshing()) {
            ptrLayout.refreshComplete();
        }
    }

    private void refreshViews() {
        bindTransfer();
    }

    private void requestTransferInfo(final Context context, boolean showLoading) {
        Map<String, String> params = new HashMap<>();
        params.put("asset_id", String.valueOf(assetId));

        // The context is cast to BaseActivity, and every caller passes this activity. With
        // showLoading, a progress dialog is created and handed to the listener.
        CommonHttper.requestWithParams(URLConfig.educationPlanTransferStartUrl, params, new ResponseListener((BaseActivity) context, showLoading ? DialogUtil.showProgressDialog(context) : null) {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // The pull indicator is stopped before the branch, so both success and error codes
                // end it.
                stopRefreshing();
                int code = jsonObject.optInt("return_code");
                // Only return_code 0 replaces transfer and rebinds. Otherwise the server message
                // is toasted and the current transfer stays on screen.
                if (code == 0) {
                    transfer = GsonUtil.fromJson(jsonObject.optString("transfer_info"), EducationTransfer.class);
                    refreshViews();
                } else {
                    String toast = jsonObject.optString("return_message");
                    ((BaseActivity) context).showToast(toast, Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                // Network failures also end the pull; returning false leaves the error to
                // ResponseListener's own handling.
                stopRefreshing();
                return false;
            }
        });
    }

    private void requestConfirmTransfer(final Context context, boolean showLoading) {
        Map<String, String> params = new HashMap<>();
        params.put("asset_id", String.valueOf(assetId));

        CommonHttper.requestWithParams(URLConfig.educationPlanTransferSubmitUrl, params, new ResponseListener((BaseActivity) context, showLoading ? DialogUtil.showProgressDialog(context) : null) {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                stopRefreshing();
                int code = jsonObject.optInt("return_code");
                // On success the server message is toasted and the asset detail is opened for the
                // same id; this page is not finished here.
                if (code == 0) {
                    String toast = jsonObject.optString("return_message");
                    ((BaseActivity) context).showToast(toast, Toast.LENGTH_SHORT);
                    ContextUtil.openAssetDetail(TransferWarehouseStartActivity.this, String.valueOf(assetId));
                } else {
                    String toast = jsonObject.optString("return_message");
                    ((BaseActivity) context).showToast(toast, Toast.LENGTH_SHORT);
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
