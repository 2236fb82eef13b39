/*
 * Shows the fund's trend charts in a FundChartGroupView with a top margin. Each update chains two
 * product detail requests under one progress dialog. The first, with "type", returns which curve
 * types to show; only if its return_code is 0 does the second, with an empty type, fetch the
 * curves. The curves are then filtered and ordered by those types and given to the chart, with tab
 * 1 selected by default for the "portfolio_education" channel.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.NetValueBean;
import com.dranevex.zhiwang.bean.TrendNetValue;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.FundChartGroupView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FundChartViewInflater extends PortfolioAssetInflater {

    @Override
    protected View createView(Context context, ViewGroup viewGroup, AssetItemRecord data) {
        FundChartGroupView chartGroupView = new FundChartGroupView(context);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        chartGroupView.setLayoutParams(params);
        return chartGroupView;
    }

    @Override
    protected void updateView(AssetItemRecord data) {
        FundChartGroupView chartGroupView = (FundChartGroupView) getItemView();
        // The same dialog goes to both listeners and is shown again before the second request, so
        // it covers both calls.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(chartGroupView.getContext());
        // The first response gives the curve types to show, the second one the curves themselves.
        ProductHttper.fetchProductDetail(Long.toString(data.product_id), data.asset_id, "type",
                new BaseQxfResponseListener((BaseActivity) chartGroupView.getContext(), dialog) {

                    @Override
                    public void onSuccessResponse(final JSONObject json) {
                        super.onSuccessResponse(json);
                        // A missing return_code defaults to -1, so an absent key stops the chain
                        // like any failure code.
                        int returnCode = json.optInt("return_code", -1);
                        if (returnCode != 0) {
                            return;
                        }

                        // Final so the inner listener can capture it; it supplies show_types for
                        // filtering.
                        final NetValueBean bean = GsonUtil.fromJson(json.toString(), NetValueBean.class);

                        dialog.show();
                        ProductHttper.fetchProductDetail(StringUtil.longToString(data.product_id), data.asset_id, "",
                                new CommonQxfResponseListener((BaseActivity) chartGroupView.getContext(), dialog) {

                                    @Override
                                    public void onDataReceived(JSONObject json) {
                                        NetValueBean detailBean = GsonUtil.fromJson(json.toString(), NetValueBean.class);

                                        // If either parse yields null, the chart keeps whatever
                                        // data it already had.
                                        if (detailBean != null && bean != null) {
                                            List<TrendNetValue> trendNetValueList = filterNetValues(detailBean.curves, bean.show_types);
                                            chartGroupView.setData(trendNetValueList);

                                            // Compared ignoring case, with the literal as
                                            // receiver, so a null channel simply does not match.
                                            if ("portfolio_education".equalsIgnoreCase(data.channel)) {
                                                chartGroupView.setDefaultShowTap(1);
                                            }
                                        }
                                    }

                                });
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        super.onVolleyError(error);
                    }
                });
    }

    /**
     * Walks the show types in order and takes the first curve of each type. Types with no curve
     * are skipped, and a later curve of the same type is ignored. For example, curves [A, B, C]
     * with types [C, A, X] give [C, A]. Returns null when either list is null, and that null goes
     * straight to setData.
     */
    private List<TrendNetValue> filterNetValues(List<TrendNetValue> new_curves, List<String> show_types) {
        if (new_curves != null && show_types != null) {
            List<TrendNetValue> filtered = new ArrayList<>();
            for (String filterType : show_types)
                for (TrendNetValue value : new_curves) {
                    if (TextUtils.equals(filterType, value.type)) {
                        filtered.add(value);
                        break;
                    }
                }

            return filtered;
        } else {
            return null;
        }
    }

    @Override
    protected boolean shouldShow(AssetItemRecord data) {
        // Any non-null record shows the chart; its content depends on the two requests.
        return data != null;
    }


}
