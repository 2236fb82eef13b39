/*
 * Shows a paged list of the logged-in user's balance records, with pull-to-refresh and loading
 * more on scroll. onCreate wires the RecyclerView and the refresh layout, then loads page 0. When
 * scrolling stops on the last row, the next page is requested, and a pull resets paging and
 * reloads. Each response with return_code 0 is parsed into the shared records list, which the
 * adapter reads directly; page 0 replaces the list and a short page ends paging and adds a footer
 * row. After every response, updateEmptyView switches between the list and the reload panel, and
 * tapping a row opens a detail screen when that record has steps.
 */
package com.dranevex.zhiwang.activity.balance;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BalanceRecordDetailBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ScaleInItemAnimator;
import com.dranevex.zhiwang.ui.SimpleItemDecoration;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BalanceRecordListActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private LinearLayout reloadDataViewGroup;
    private LocalPtrRefreshLayout refreshLayout;
    private Button reloadDataBtn;
    private BalanceRecordAdapter adapter;
    /**
     * Zero-based index of the next page to request. It is incremented only after a full page of 20
     * arrives and reset to 0 by pull-to-refresh.
     */
    private int pageNo;
    /**
     * Turns false once a page shorter than 20 arrives. While false, loadRecords returns at once,
     * so scroll loads stop until a pull-to-refresh sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * This same list instance is handed to the adapter, so new pages reach the screen by mutating
     * it and then calling notifyDataSetChanged.
     */
    private final List<BalanceRecordDetailBean> records = new ArrayList<BalanceRecordDetailBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_record_list);
        recyclerView = (RecyclerView) findViewById(R.id.balance_record_recycler_view);
        reloadDataViewGroup = (LinearLayout) findViewById(R.id.reload_data_view_group);
        reloadDataBtn = (Button) findViewById(R.id.reload_data_btn);
        reloadDataBtn.setOnClickListener(this);
        refreshLayout = (LocalPtrRefreshLayout) findViewById(R.id.refresh_layout);
        Util.setupRefreshLayout(refreshLayout);
        // The handler must be set before the first pull; it checks reloadDataViewGroup, which is
        // already assigned above.
        refreshLayout.setPtrHandler(ptrHandler);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(this, R.drawable.simple_item_decoration_shape_1_px));
        recyclerView.setItemAnimator(new ScaleInItemAnimator());
        adapter = new BalanceRecordAdapter(this, records);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once scrolling stops on the last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // The item count includes the footer row when it is shown; in that state
                    // hasMore is false, so loadRecords returns without a request.
                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        loadRecords();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // First request, for page 0, since pageNo starts at 0 and hasMore at true.
        loadRecords();
    }

    @Override
    public void onClick(View v) {
        // The reload button is visible only when the list is empty; it retries the current pageNo
        // without resetting paging.
        if (v.getId() ==R.id.reload_data_btn) {
            loadRecords();
        }
    }

    private PtrHandler ptrHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // A pull is allowed only while the list is shown (reload panel not visible) and the
            // content is scrolled to its top.
            return reloadDataViewGroup.getVisibility() != View.VISIBLE &&
                    PtrDefaultHandler.checkContentCanBePulledDown(refreshLayout, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // Both are reset before loading so the hasMore guard passes and the response handler
            // clears the old records because pageNo is 0.
            pageNo = 0;
            hasMore = true;
            loadRecords();
        }
    };

    private void loadRecords() {
        // Without a login no request is made; refreshComplete still runs so a pull that started
        // this call does not leave the header stuck.
        if (!QxfApplication.isLogin()) {
            showToast("您尚未登录~", Toast.LENGTH_SHORT);
            refreshLayout.refreshComplete();
            return;
        }
        if (!hasMore) {
            return;
        }
        // Falls back to user id 0 when there is no current user object.
        long userId = QxfApplication.getCurrentUser() != null ? QxfApplication.getCurrentUser().user_id : 0;
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", String.valueOf(userId));
        params.put("page_no", StringUtil.intToString(pageNo));
        params.put("page_size", StringUtil.intToString(20));
        CommonHttper.requestWithParams(URLConfig.accountDetailsUrl,
                params,
                new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        // The refresh indicator is stopped before the return code is checked, so
                        // it ends on failure codes too.
                        refreshLayout.refreshComplete();
                        // A missing return_code becomes -1 and counts as failure: records, pageNo
                        // and hasMore stay as they were, and only the empty view is updated.
                        int returnCode = response.optInt("return_code", -1);
                        if (returnCode == 0) {
                            String detailsJson = response.optString("details", "");
                            List<BalanceRecordDetailBean> recordList = (List<BalanceRecordDetailBean>) GsonUtil.fromJsonType(detailsJson, new TypeToken<List<BalanceRecordDetailBean>>() {}.getType());
                            // pageNo still names the page just fetched, because it is incremented
                            // only below; page 0 replaces everything shown before, as after a
                            // pull-to-refresh.
                            if (pageNo == 0) {
                                records.clear();
                            }
                            if (recordList != null) {
                                records.addAll(recordList);
                                // For example, 20 records move pageNo from 0 to 1, so the next
                                // scroll asks for page 1; 7 records set hasMore to false. A null
                                // parse result leaves both pageNo and hasMore unchanged.
                                if (recordList.size() < 20) {
                                    hasMore = false;
                                } else {
                                    hasMore = true;
                                    pageNo++;
                                }
                            }
                            // The footer row appears only once no further pages will be requested.
                            adapter.setShowFooter(!hasMore);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        super.onVolleyError(error);
                        refreshLayout.refreshComplete();
                        updateEmptyView();
                    }
                });
    }

    private void updateEmptyView() {
        // The count includes the footer, so with zero records and the footer shown it is 1 and the
        // list, holding only the footer, stays visible.
        if (adapter.getItemCount() > 0) {
            reloadDataViewGroup.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            reloadDataViewGroup.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Rows of view type 0 show records; type 1 is a single footer placed after the last record
     * while showFooter is set.
     */
    private class BalanceRecordAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<BalanceRecordDetailBean> items;
        private boolean showFooter;

        public void setShowFooter(boolean showFooter) {
            this.showFooter = showFooter;
        }

        public int getFooterCount() {
            return showFooter ? 1 : 0;
        }

        public BalanceRecordAdapter(Context context, List<BalanceRecordDetailBean> items) {
            super();
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // For example, 7 records with the footer give 8 rows.
            return items != null ? items.size() + getFooterCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Without the footer every position is a record; with it, only the position equal to
            // items.size() is the footer.
            if (!showFooter) {
                return 0;
            } else if (position < items.size()) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder always returns this adapter's ViewHolder.
            bindItem((BalanceRecordAdapter.ViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public void bindItem(ViewHolder holder, final int position) {
            if (getItemViewType(position) == 0) {
                BalanceRecordDetailBean item = items.get(position);
                // A row whose item or detail is null gets empty texts and no click listener.
                if (item == null || item.detail == null) {
                    holder.operationSource.setText("");
                    holder.operationTime.setText("");
                    holder.operation.setText("");
                    holder.amount.setText("");
                    holder.itemView.setOnClickListener(null);
                    return;
                }
                // detail[0] supplies the source (key) and the time (value); detail[1] supplies the
                // operation (value) and the amount (key), which is colorized.
                if (item.detail.length > 0) {
                    KeyValue detail = item.detail[0];
                    holder.operationSource.setText(detail.key);
                    holder.operationTime.setText(detail.value);
                }
                if (item.detail.length > 1) {
                    KeyValue detail = item.detail[1];
                    holder.operation.setText(detail.value);
                    holder.amount.setText(StringFormatUtil.colorize(BalanceRecordListActivity.this, detail.key));
                }
                // The listener keeps the bound position; openDetail checks it against the records
                // list again before using it.
                holder.itemView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        openDetail(position);
                    }
                });
            } else {
                holder.footTip.setText("没有更多数据了");
            }
        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // The view type picks the layout, and ViewHolder looks up only that layout's views, so
            // record fields stay null in footer holders and footTip stays null in record holders.
            final View v = viewType == 0 ? LayoutInflater.from(context).inflate(R.layout.balance_record_detail_item_layout, parent, false) :
                    LayoutInflater.from(context).inflate(R.layout.view_trade_record_foot, parent, false);
            return new ViewHolder(v, viewType);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView operationSource;
            public TextView operationTime;
            public TextView operation;
            public TextView amount;
            public TextView footTip;

            public ViewHolder(View v, int viewType) {
                super(v);
                if (viewType == 0) {
                    operationSource = (TextView) v.findViewById(R.id.balance_record_item_operation_source);
                    amount = (TextView) v.findViewById(R.id.balance_record_item_amount);
                    operationTime = (TextView) v.findViewById(R.id.balance_record_item_operation_time);
                    operation = (TextView) v.findViewById(R.id.balance_record_item_operation);
                } else {
                    footTip = (TextView) v.findViewById(R.id.tv_foot_tip);
                }
            }
        }
    }

    private void openDetail(int position) {
        // Positions outside the records list, and records whose steps are null, are ignored.
        if (position >= 0 && position < records.size()) {
            BalanceRecordDetailBean detailBean = records.get(position);
            if (detailBean.steps != null) {
                startActivity(BalanceRecordDetailActivity.createIntent(this, detailBean));
            }
        }
    }
}
