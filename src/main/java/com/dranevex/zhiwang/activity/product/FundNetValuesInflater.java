/*
 * Loads net-value chart data for a product and shows it as a tabbed chart group, with optional
 * history rows and a date/source note passed to a listener. bindView makes two requests in
 * sequence. The first reads which curve types to show; the second fetches the curves, which are
 * then filtered and ordered by those types and bound to the chart. Selecting a tab refreshes the
 * note and the history area for that curve. The listener and the showHistory flag are read when
 * responses arrive and when tabs change.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.NetValueBean;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.TrendNetValue;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.FundChartGroupView;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//净值类
public class FundNetValuesInflater extends AbsInflater {

    private FundAchievementInflater achievementInflater;

    private OnReceiveNetInfoListener netInfoListener;
    private boolean showHistory;

    @Override
    public View createView(Product product, Context context) {
        if (product == null) { return null; }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_fund_net_values,
                null);
        view.setLayoutParams(createTopMarginParams(context));
        bindView(view, product, context);
        return view;
    }

    @Override
    protected void bindView(final View view, Product data, final Context context) {
        if (view == null) {
            return;
        }
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(context);
        // The context must be a BaseActivity, since both response listeners are built on it.
        final BaseActivity activity = (BaseActivity) context;
        ProductHttper.fetchProductDetail(Long.toString(data.product_id), 0L, "type", new BaseQxfResponseListener(activity, progressDialog) {

            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                // A return_code other than 0, or a missing one (read as -1), stops here without
                // touching the view.
                if (response.optInt("return_code", -1) != 0) {
                    return;
                }
                // before holds show_types from the first response, and the second request's curves
                // are filtered against it.
                NetValueBean before = GsonUtil.getGson().fromJson(response.toString(), NetValueBean.class);
                // 获取展示的类型
                progressDialog.show();
                ProductHttper.fetchProductDetail(StringUtil.longToString(data.product_id), 0L, "", new BaseQxfResponseListener((BaseActivity) context, progressDialog) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        if (response.optInt("return_code", -1) != 0)
                            return;
                        NetValueBean data = GsonUtil.fromJson(response.toString(), NetValueBean.class);
                        // The types from the first response decide which curves reach the chart
                        // and in what tab order.
                        List<TrendNetValue> list = filterByTypes(data.curves, before.show_types);
                        bindCharts(context, view, list);
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        super.onVolleyError(error);
                    }
                });
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                // A failed first request passes null to the listener, as an empty note.
                if (netInfoListener != null) {
                    netInfoListener.onReceiveNetInfo(null);
                }
            }
        });

    }

    private List<TrendNetValue> filterByTypes(List<TrendNetValue> list, List<String> type) {
        if (list == null || type == null) {
            // A null result makes bindCharts hide the chart group.
            return null;
        }
        List<TrendNetValue> filteredData = new ArrayList<>();
        // Output order follows the type list, and only the first curve of each type is kept:
        // show_types ["b","a"] with curves of types a, b and c gives [b-curve, a-curve], and c is
        // dropped.
        for (String t : type) {
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.equals(t, list.get(i).type)) {
                    filteredData.add(list.get(i));
                    break;
                }
            }
        }
        return filteredData;
    }

    private void bindCharts(Context context, View layout, final List<TrendNetValue> list) {
        FundChartGroupView chartGroup = (FundChartGroupView) layout.findViewById(R.id.view_fund_chart_group);

        final LinearLayout historyParent = (LinearLayout) layout.findViewById(R.id.linear_history_container);
        // With no curves the chart group is hidden, and the history container keeps its previous
        // content.
        if (list == null || list.isEmpty()) {
            chartGroup.setVisibility(View.GONE);
            return;
        }
        chartGroup.setVisibility(View.VISIBLE);
        chartGroup.setData(list);

        // The tab index maps directly onto the filtered list, so the tabs follow its order.
        chartGroup.setOnTabSelectedListener(index -> {
            TrendNetValue item = list.get(index);
            showValue(context, historyParent, item);
        });
        // The first curve is shown at once, without waiting for a tab selection.
        showValue(context, historyParent, list.get(0));
    }

    private void showValue(Context context, LinearLayout historyParent, TrendNetValue item) {
        // The note sent to the listener has two lines, the time tip and then the data-source tip;
        // a null field prints as "null".
        if (netInfoListener != null) {
            //标注日期和数据来源
            String result = item.time_tip
                    + "\n"
                    + item.data_source_tip;
            netInfoListener.onReceiveNetInfo(result);
        }

        // History is cleared on every switch, so only the selected curve's history shows.
        historyParent.removeAllViews();

        if (showHistory && item.history != null) {
            // The achievement inflater is created once and reused, but each switch still creates a
            // fresh history view from it.
            if (achievementInflater == null) {
                achievementInflater = new FundAchievementInflater();
            }
            View achievement = achievementInflater.createView(null, context);
            achievementInflater.bindHistory(achievement, item, context);
            historyParent.addView(achievement);
        }
    }

    public void setNetInfoListener(OnReceiveNetInfoListener l) {
        this.netInfoListener = l;
    }

    public void setShowHistory(boolean showHistory) {
        this.showHistory = showHistory;
    }
}
