/*
 * Shows a list of funds fetched for one fund type, under a header whose first filter picks the
 * return column that the rows are sorted by and display. onCreateView binds the views, builds the
 * RecyclerView and its adapter, then sends the request. The response is parsed into a grouped
 * bean, checked, and handed to bindData, which fills the header, loads the products into the
 * adapter and creates or refreshes the drop-down of column names. Choosing an entry in the
 * drop-down reaches onItemSelected, which sets the adapter's sort column; the adapter then resorts
 * its items from largest to smallest value in that column and redraws every row. A shadow cover
 * view is shown while the drop-down is open and hidden by the drop-down's dismiss listener.
 */
package com.dranevex.zhiwang.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.GroupedFundBean;
import com.dranevex.zhiwang.bean.GroupedFundProfitBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.ui.CListPopUpWindow;
import com.dranevex.zhiwang.ui.SimpleItemDecoration;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 细分基金列表Fragment
 */

public class ClassifiedFundListFragment extends Fragment implements View.OnClickListener, CListPopUpWindow.SelectCallback {

    private FundAdapter adapter;
    private RecyclerView recyclerView;

    private CListPopUpWindow popUpWindow;
    private RelativeLayout optionGroup;
    private TextView optionNameView, filterOneView;
    private TextView filterTwoView;

    private View shadowCover;

    private BaseActivity activity;
    private TextView emptyView;

    private String pageType = "";
    private String fundType = "";

    /**
     * The two values travel in the arguments Bundle so that they survive the framework recreating
     * the fragment; onCreate reads them back under the same keys.
     */
    public static ClassifiedFundListFragment newInstance(String pageType, String fundType) {
        ClassifiedFundListFragment fragment = new ClassifiedFundListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("page_type", pageType);
        bundle.putString("fund_type", fundType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity, or this cast throws ClassCastException; the adapter
        // relies on it for openProductDetailById. Without arguments both type fields keep their
        // empty defaults.
        activity = (BaseActivity) getActivity();
        if (getArguments() != null) {
            pageType = getArguments().getString("page_type");
            fundType = getArguments().getString("fund_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the views must be bound before setupRecyclerView uses recyclerView, and
        // before loadData, whose response writes into those views.
        View view = inflater.inflate(R.layout.fragment_fund_list, container, false);
        bindViews(view);
        setupRecyclerView();
        loadData();
        return view;
    }

    private void bindViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.tv_empty);
        optionNameView = (TextView) view.findViewById(R.id.fund_list_option_name);
        filterOneView = (TextView) view.findViewById(R.id.fund_list_option_right_1);
        filterTwoView = (TextView) view.findViewById(R.id.fund_list_option_right_2);
        optionGroup = (RelativeLayout) view.findViewById(R.id.fund_list_option_view_group);
        recyclerView = (RecyclerView) view.findViewById(R.id.fund_list_recyclerview);
        shadowCover = view.findViewById(R.id.view_shadow_cover);
    }

    private void setupRecyclerView() {
        // The adapter starts with no rows because setItems ignores null; rows arrive later through
        // bindData.
        adapter = new FundAdapter(activity, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void loadData() {
        // http请求
        if ("fund".equalsIgnoreCase(pageType)) {
            ProductHttper.fetchTypedList(fundType, new CommonQxfResponseListener(activity, null) {
                @Override
                public void onDataReceived(JSONObject jsonObject) {
                    // Both listeners route into the same handleResponse, so the two endpoints are
                    // expected to return the same data shape.
                    ClassifiedFundListFragment.this.handleResponse(jsonObject);
                }
            });
        } else if ("auto_invest".equalsIgnoreCase(pageType)) { // 自动投资
            ProductHttper.fetchTypedItems(fundType, (QxfResponseListener) new CommonQxfResponseListener(activity, null) {
                @Override
                public void onDataReceived(JSONObject jsonObject) {
                    ClassifiedFundListFragment.this.handleResponse(jsonObject);
                }
            });
        }
    }


    /**
     * Handle the response data of the http requests
     */
    public void handleResponse (JSONObject jsonObject) {
        // 解析数据
        GroupedFundBean bean = GsonUtil.getGson().fromJson(jsonObject.optString("data", ""), GroupedFundBean.class);

        // 空数据兼容处理
        if (bean == null || bean.detail_tips == null || bean.products == null) {
            // On any of these checks the method returns quietly, leaving the header and the list
            // as they were.
            return;
        }
        // Row 0 of detail_tips supplies filterTwoView's text and row 1 holds the sort column
        // names, so both rows must exist.
        if (bean.detail_tips.size() < 2) {
            return;
        }
        if (bean.detail_tips.get(0) == null || bean.detail_tips.get(0).size() < 1) {
            return;
        }

        // 绑定视图
        bindData(bean);
    }

    /**
     * 绑定数据
     */
    private void bindData (GroupedFundBean bean) {
        optionNameView.setText(bean.name_tip);
        // Clamps an out-of-range server default. For example, tips ["1y", "3y"] with a default of
        // 5 fall back to index 0.
        if (bean.col2_default_index >= bean.detail_tips.get(1).size()) {
            bean.col2_default_index = 0;
        }
        if (bean.detail_tips.get(1).size() > 0)
            filterOneView.setText(bean.detail_tips.get(1).get(bean.col2_default_index));
        if (bean.detail_tips.get(0).size() > 0)
            filterTwoView.setText(bean.detail_tips.get(0).get(0));
        filterOneView.setCompoundDrawablePadding(4); // 设置文字和图标的间距
        // With one column or none there is nothing to choose, so the arrow icon is removed and the
        // click listener cleared; the drop-down then cannot be opened from this view.
        if (bean.detail_tips.get(1).size() > 1) {
            filterOneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_grey_array_down, 0);
            filterOneView.setOnClickListener(this);
        } else {
            filterOneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            filterOneView.setOnClickListener(null);
        }

        adapter.setItems(bean.products);
        // The drop-down is built once, on the first response, and reused after that; its dismiss
        // listener hides the shadow cover that onClick shows.
        if (popUpWindow == null) {
            popUpWindow = new CListPopUpWindow(getContext());
            popUpWindow.setSelectCallback(this);
            popUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    shadowCover.setVisibility(View.GONE);
                }
            });
            // 第一次绑定，显示默认index
            popUpWindow.setItems (bean.detail_tips.get(1), bean.col2_default_index);
            // updateFilter both sets the adapter's sort column and rewrites filterOneView with the
            // same name that was set above.
            updateFilter(bean.col2_default_index, bean.detail_tips.get(1).get(bean.col2_default_index));
        } else {
            // 已经存在，显示选择的index
            int selectedIndex = popUpWindow.getSelectedIndex();
            // The kept selection indexes into the newly received tip list; when that list is now
            // too short, the server default index is used instead.
            if (selectedIndex < 0 || selectedIndex >= bean.detail_tips.get(1).size()) {
                selectedIndex = bean.col2_default_index;
            }
            popUpWindow.setItems (bean.detail_tips.get(1), selectedIndex);
            updateFilter(selectedIndex, bean.detail_tips.get(1).get(selectedIndex));
        }
        // handleResponse has already rejected null products, so in practice only the empty case
        // reaches this branch. INVISIBLE keeps the header's space in the layout while it is
        // hidden.
        if (bean.products == null || bean.products.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            optionGroup.setVisibility(View.INVISIBLE);
        } else {
            optionGroup.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        // This listener is attached only in bindData, which creates popUpWindow in the same call,
        // so popUpWindow is not null here. A click toggles the drop-down open or closed.
        if (view.getId() == R.id.fund_list_option_right_1) {
            if (popUpWindow.isShowing()) {
                popUpWindow.dismiss();
            } else {
                popUpWindow.showAsDropDown(optionGroup);
                shadowCover.setVisibility(View.VISIBLE);
            }
            // Tracking uses a fixed label for auto_invest pages; other pages record the column
            // name shown before any new choice.
            if (TextUtils.equals(pageType, "auto_invest")) {
                TrackingUtil.trackClick(activity, "收益率筛选");
            } else {
                TrackingUtil.trackClick(activity, filterOneView.getText().toString());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // popUpWindow is still null until the first response arrives. Dismissing it on pause also
        // fires the dismiss listener, which hides the shadow cover.
        if (popUpWindow != null) {
            popUpWindow.dismiss();
        }
    }

    /**
     * position indexes both the tip list and each product's items row 1, so the nth column name is
     * taken to label the nth value in every product.
     */
    private void updateFilter (int position, String curText) {
        filterOneView.setText(curText);
        adapter.setSortColumn(position);
    }

    @Override
    public void onItemSelected(int position, String content) {
        updateFilter(position, content);
        // The label is read after updateFilter, so the event records the newly chosen column.
        TrackingUtil.onEvent(activity, "Click", filterOneView.getText().toString());
    }

    /**
     * 基金列表adapter
     */
    private class FundAdapter extends RecyclerView.Adapter {

        /**
         * The adapter keeps its own list; setItems copies into it, so sorting never reorders the
         * caller's list.
         */
        private List<GroupedFundProfitBean> items = new ArrayList<>();
        private BaseActivity activity;
        /**
         * Index into each product's items row 1; the comparator and bindFundViewHolder both read
         * it live.
         */
        private int sortColumnIndex = 0; // 排序字段的列数
        /**
         * Being an inner class, the comparator reads sortColumnIndex at compare time, so one
         * instance serves every column.
         */
        private GroupedFundProfitComparator comparator; // 排序比较器

        FundAdapter(BaseActivity activity, List<GroupedFundProfitBean> items) {
            this.activity = activity;
            this.comparator = new GroupedFundProfitComparator();
            setItems(items);
        }

        void setItems (List<GroupedFundProfitBean> items) {
            // A null list is ignored and the current rows stay; this is how the constructor's null
            // leaves the list empty.
            if (items == null) {
                return;
            }
            this.items.clear();
            this.items.addAll(items);
            // Collections.sort is stable, so funds that compare equal keep the order the server
            // sent them in.
            Collections.sort(this.items, comparator);
            notifyDataSetChanged();
        }

        /**
         * 设置的排序的列数，重新排列
         */
        public void setSortColumn(int position) {
            // 修改column，重新排序
            sortColumnIndex = position;
            // Resorts the current rows in place; notifyDataSetChanged rebinds every row so each
            // one also shows the value from the new column.
            Collections.sort(this.items, comparator);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFundViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFundViewHolder((FundViewHolder) holder, position);
        }

        public FundViewHolder createFundViewHolder(ViewGroup parent, int viewType) {
            return new FundViewHolder(LayoutInflater.from(activity).inflate(R.layout.fund_list_item_details_layout, parent, false));
        }

        public void bindFundViewHolder(FundViewHolder holder, int position) {
            // position comes from RecyclerView and lies between 0 and items.size() - 1.
            final GroupedFundProfitBean bean = getItem(position);

            holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or non-numeric product_id makes Long.parseLong throw before the
                    // detail page opens, so the toast is shown instead and no click is tracked.
                    try {
                        activity.openProductDetailById(Long.parseLong(bean.product_id));
                        if (TextUtils.equals(pageType, "auto_invest")) {
                            TrackingUtil.trackClick(activity, StringUtil.concatNonEmpty("基金名称-", bean.name));
                        } else {
                            TrackingUtil.trackClick(activity,bean.name + "-" + "基金产品简介");
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(activity, "产品id解析错误", 0).show();
                    }
                }
            });
            holder.titleView.setText(bean.name);
            holder.idView.setText(bean.number);

            // Without both rows, the row shows only the name and number: the right value is
            // blanked, the second value hidden, and the left margin narrowed to dp_120 to fit one
            // column.
            if (bean.items == null || bean.items.size() < 2) {
                holder.rightValueOneView.setText("");
                holder.rightValueTwoView.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) holder.leftContainer.getLayoutParams()).rightMargin =
                        activity.getResources().getDimensionPixelOffset(R.dimen.dp_120);
                return;
            }

            // Every branch below sets visibility and margin explicitly, because recycled holders
            // would otherwise keep the previous row's layout.
            List<KeyValue> leftKvs = bean.items.get(0);
            // 只取第 0 个数据，没有数据时隐藏 rightValueTwoView
            if (leftKvs != null && leftKvs.size() > 0) {
                // 动态修改右侧外边距
                ((RelativeLayout.LayoutParams) holder.leftContainer.getLayoutParams()).rightMargin =
                        activity.getResources().getDimensionPixelOffset(R.dimen.dp_200);
                KeyValue leftKv = leftKvs.get(0);
                holder.rightValueTwoView.setVisibility(View.VISIBLE);
                holder.rightValueTwoView.setText(StringUtil.concatNonEmpty(leftKv.value, leftKv.extra));
                // Money funds show the row 0 value in red; every other fund type shows it in grey.
                if ("moneyFund".equals(fundType)) {
                    holder.rightValueTwoView.setTextColor(Util.getColorSafe(activity, R.color.g_red));
                } else {
                    holder.rightValueTwoView.setTextColor(Util.getColorSafe(activity, R.color.b_grey));
                }
            } else {
                holder.rightValueTwoView.setVisibility(View.GONE);
                // 动态修改右侧外边距
                ((RelativeLayout.LayoutParams) holder.leftContainer.getLayoutParams()).rightMargin =
                        activity.getResources().getDimensionPixelOffset(R.dimen.dp_120);
            }

            List<KeyValue> rightKvs = bean.items.get(1);
            // Shows a mismatch message when the chosen column is outside this product's row, for
            // example column 2 on a product with only two values.
            if ((rightKvs == null) || (sortColumnIndex < 0 || sortColumnIndex >= rightKvs.size())) {
                holder.rightValueOneView.setText("数据长度不匹配");
            } else {
                KeyValue rightKv = rightKvs.get(sortColumnIndex);
                holder.rightValueOneView.setText(StringUtil.concatNonEmpty(rightKv.value, rightKv.extra));
            }
            // The colour is picked from whatever text was just set, so it follows whichever branch
            // filled the view, the mismatch message included.
            String rateOfReturnText = holder.rightValueOneView.getText().toString();
            holder.rightValueOneView.setTextColor(Util.getTrendColor(activity, rateOfReturnText));
        }

        private class FundViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout leftContainer;
            private RelativeLayout detailsLayout;
            private TextView titleView, idView;
            private TextView rightValueOneView, rightValueTwoView;

            FundViewHolder(View itemView) {
                super(itemView);
                detailsLayout = (RelativeLayout) itemView.findViewById(R.id.fund_list_item_details_layout);
                leftContainer = (LinearLayout) itemView.findViewById(R.id.linear_left_container);
                titleView = (TextView) itemView.findViewById(R.id.fund_list_item_details_title);
                idView = (TextView) itemView.findViewById(R.id.fund_list_item_details_id);
                rightValueOneView = (TextView) itemView.findViewById(R.id.fund_list_item_details_right_1);
                rightValueTwoView = (TextView) itemView.findViewById(R.id.fund_list_item_details_right_2);
            }
        }

        /**
         * There is no bounds check; callers pass only adapter positions.
         */
        private GroupedFundProfitBean getItem (int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * 基金排序比较器
         */
        private class GroupedFundProfitComparator implements Comparator<GroupedFundProfitBean> {

            @Override
            public int compare(GroupedFundProfitBean o1, GroupedFundProfitBean o2) {
                return compareProfit(o1, o2);
            }

            /**
             * 获取按收益率排名的结果
             */
            public int compareProfit (GroupedFundProfitBean o1, GroupedFundProfitBean o2) {
                double v1, v2;
                // Products that cannot be compared count as equal to the other fund, so the stable
                // sort leaves them where they are.
                if (o1 == null || o2 == null) {
                    return 0;
                }
                if (o1.items == null || o2.items == null) {
                    return 0;
                }
                // Both products need at least two rows and the same number of rows before row 1 is
                // read.
                if (o1.items.size() < 2 || o1.items.size() != o2.items.size()) {
                    return 0;
                }
                // sortColumnIndex 默认是 0，可以通过这个参数调整要比较收益的字段
                if (sortColumnIndex < 0 || sortColumnIndex >= o1.items.get(1).size() ||
                        sortColumnIndex >= o2.items.get(1).size()) {
                    return 0;
                }
                // Only the value field is parsed; the extra field is used for display alone.
                KeyValue v1Kv = o1.items.get(1).get(sortColumnIndex);
                KeyValue v2Kv = o2.items.get(1).get(sortColumnIndex);
                // A value that is not a number ranks below every number, so such funds are listed
                // last and keep their relative order in the stable sort.
                try {
                    v1 = Double.parseDouble(v1Kv.value);
                } catch (NumberFormatException e) {
                    v1 = Double.NEGATIVE_INFINITY;
                }
                try {
                    v2 = Double.parseDouble(v2Kv.value);
                } catch (NumberFormatException e) {
                    v2 = Double.NEGATIVE_INFINITY;
                }
                // Returns -1 when o1 is larger, which gives a descending order. For example, 5.2
                // against 3.1 returns -1, so the 5.2 fund comes first. When both values are
                // NEGATIVE_INFINITY, v1 - v2 is NaN, which is not above zero, and v1 == v2 holds,
                // so the result is 0.
                if ((v1 - v2) > 0.0) {
                    return -1;
                } else if (v1 == v2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }

    }

}
