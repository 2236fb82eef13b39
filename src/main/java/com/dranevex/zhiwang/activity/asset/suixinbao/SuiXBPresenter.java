/*
 * Loads a SuiXB holding's details from the server, caches them in assetDetails and pushes each
 * part to the view. The constructor links itself to the view and sets up the toolbar's
 * trade-record menu, so the activity layout must already be set. Buy uses the cached product id to
 * call the activity's buyProductByAsset. Redeem first queries the server, then opens
 * SuiXBRedeemActivity with the returned tips.
 */
package com.dranevex.zhiwang.activity.asset.suixinbao;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.SuiXBAssetDetailsBean;
import com.dranevex.zhiwang.contracts.SuiXBAssetContract;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

public class SuiXBPresenter implements SuiXBAssetContract.Presenter {
    private SuiXBAssetContract.View view;
    private BaseActivity activity;

    /**
     * Null until the first successful load; start and refreshAsset do nothing while it is null.
     */
    private SuiXBAssetDetailsBean assetDetails;    // 随心宝详情

    public SuiXBPresenter(SuiXBAssetContract.View view, BaseActivity activity) {
        this.view = view;
        this.activity = activity;
        view.setPresenter(this);
        initToolbarMenu();
    }

    // 解析 assetDetails 中的所有信息, 并调用 {@link SuiXBAssetContract.View} 中对应方法绘制界面
    @Override
    public void start() {
        if(assetDetails == null){
            return;
        }
        // Items are dispatched by id. Unknown ids are skipped, and a repeated id updates the same
        // views again, so the last one shows.
        for(KeyValue item : assetDetails.asset_stat_items){
            if ("total_ongoing_amount".equalsIgnoreCase(item.id)) {
                view.showAssetName(item);
            }
            if ("last_day_interest".equalsIgnoreCase(item.id)) {
                view.showAmount(item);
            }
            if ("acc_interest".equalsIgnoreCase(item.id)) {
                view.showStatus(item);
            }
            if ("due_date".equalsIgnoreCase(item.id)) {
                view.showIncome(item);
            }
            if ("redeem_button".equalsIgnoreCase(item.id)) {
                view.showDescription(item);
            }
            if ("buy_button".equalsIgnoreCase(item.id)) {
                view.showDate(item);
            }
        }

        view.showDetailItems(assetDetails.suixinbao_info.status);
        view.showPicture(assetDetails.suixinbao_info.picture);
    }
    // 将中间整块的内容刷新
    @Override
    public void loadAssetDetail() {
        AssetHttper.requestProductChannelAsset(0L, "suixinbao", new CommonQxfResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
            @Override
            public void onSuccess(JSONObject data) {
                // The refresh spinner is stopped before parsing and drawing.
                view.showEmptyView();
                // The "data" field is read as text and mapped by Gson onto the bean, replacing any
                // earlier details.
                assetDetails = new Gson().fromJson(data.optString("data"), SuiXBAssetDetailsBean.class);

                start();
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                view.showEmptyView();
            }
        });
    }

    /**
     * A success response means redeeming is allowed; a refusal is left to the shared listener.
     */
    @Override
    public void onRedeemClick() {
        // 首先查询 {@link URLConfig#suixinbaoRedeemValidUrl} 是否可以进行赎回
        ProductHttper.requestWithParams(URLConfig.suixinbaoRedeemValidUrl, (Map) null, new CommonQxfResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
            @Override
            public void onDataReceived(JSONObject data) {
                // 可赎回, 进入赎回页面
                Intent intent = new Intent(activity, SuiXBRedeemActivity.class);
                // redeem_tips is passed on as raw JSON text, which SuiXBRedeemPresenter parses
                // into KeyValue items.
                intent.putExtra("redeem_tips", data.optString("redeem_tips"));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void refreshAsset() {
        // Taps made before any data has loaded are ignored.
        if (assetDetails == null) {
            return;
        }
        activity.buyProductByAsset(assetDetails.product_id, 0L);
    }

    /* 初始化工具栏右侧的交易记录菜单 */
    public void initToolbarMenu() {
        // Requires the activity layout to contain tv_toolbar_menu; this is called from the
        // constructor.
        final TextView menu = (TextView) activity.findViewById(R.id.tv_toolbar_menu);
        menu.setText(R.string.trade_records);
        menu.setTextColor(Util.getColorSafe(activity, R.color.white));
        // getDimensionPixelSize already returns pixels, so the PX unit keeps the size from being
        // scaled a second time.
        menu.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.font_13));
        menu.setOnClickListener((View v) -> {
            Intent intent = new Intent(activity, TradeRecordActivity.class);
            intent.putExtra("category", "suixinbao");
            activity.startActivity(intent);
            TrackingUtil.trackClick(activity, activity.getString(R.string.trade_records));
        });
    }

}
