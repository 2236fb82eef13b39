/*
 * Displays a SuiXB holding's details and forwards its actions to a SuiXBAssetContract.Presenter,
 * which the hosting activity attaches through setPresenter. The presenter reloads the data on
 * every resume and on each pull-to-refresh, then calls the show methods here one item at a time.
 * showEmptyView ends the refresh spinner after both success and failure. The buy and redeem
 * buttons are restyled on each load from a status flag. Depending on the flag, a button is
 * disabled, sends its clicks through onClick to the presenter, or shows the flag's own text in a
 * dialog.
 */
package com.dranevex.zhiwang.activity.asset.suixinbao;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.SuiXBAssetDetailsBean;
import com.dranevex.zhiwang.contracts.SuiXBAssetContract;
import com.dranevex.zhiwang.ui.ItemViewFormatter;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.chartview.LineChartView;
import com.dranevex.zhiwang.util.ChartViewUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * 随心宝 Fragment
 */
@Layout(R.layout.fragment_suixinbao_asset_detail)
public class SuiXBFragment extends BaseFragment implements View.OnClickListener, SuiXBAssetContract.View {
    @InjectView(R.id.tv_total_asset_title)
    private TextView totalAssetTitle;

    @InjectView(R.id.tv_total_asset_value)
    private TextView totalAssetValue;

    @InjectView(R.id.tv_key_1)
    private TextView keyText1;

    @InjectView(R.id.tv_total_asset_extra)
    private TextView totalAssetExtra;

    @InjectView(R.id.tv_key_2)
    private TextView keyText2;

    @InjectView(R.id.tv_key_3)
    private TextView keyText3;

    @InjectView(R.id.lcv_trend_chart)
    private LineChartView trendChart;

    @InjectView(R.id.tv_value_2)
    private TextView valueText2;

    @InjectView(R.id.tv_value_1)
    private TextView valueText1;

    @InjectView(R.id.tv_value_3)
    private TextView valueText3;

    @InjectView(R.id.ll_order_list_container)
    private LinearLayout orderListContainer;

    @InjectView(R.id.btn_buy)
    private TextView buyButton;

    @InjectView(R.id.btn_redeem)
    private TextView redeemButton;

    @InjectView(R.id.ptr_layout)
    private LocalPtrRefreshLayout ptrLayout;

    @InjectView(R.id.tv_chart_title)
    private TextView chartTitle;

    /**
     * The redeem button's original text colors, captured in initView before any restyling, so that
     * showDescription can restore them after an earlier load greyed the button.
     */
    private ColorStateList redeemTextColors;


    /**
     * Set by the presenter's constructor and must be non-null before initView and onResume run,
     * because both call it directly.
     */
    SuiXBAssetContract.Presenter presenter;
    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen fetches fresh data and redraws it through start.
        presenter.loadAssetDetail();
    }

    @Override
    public void initView() {
        redeemTextColors = redeemButton.getTextColors();
        // On first creation this draws nothing, because the presenter's assetDetails stays null
        // until loadAssetDetail succeeds.
        presenter.start();
        buyButton.setOnClickListener(this);
        redeemButton.setOnClickListener(this);

        Util.setupRefreshLayout(ptrLayout);
        ptrLayout.setDefaultBackground();

        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the content can be pulled down, as decided by the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The spinner is stopped later by showEmptyView, which the presenter calls on both
                // success and error.
                presenter.loadAssetDetail();
            }
        });

    }

    @Override
    public void setPresenter(SuiXBAssetContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showAssetName(KeyValue data) {
        // A null item leaves the texts from the previous load in place; the other single-item show
        // methods follow the same rule.
        if (data == null) {
            return;
        }
        totalAssetTitle.setText(data.key);
        totalAssetValue.setText(data.value);
        totalAssetExtra.setText(data.extra);
    }

    @Override
    public void showAmount(KeyValue data) {
        if (data == null) {
            return;
        }
        keyText1.setText(data.key);
        valueText1.setText(data.value);
    }

    @Override
    public void showStatus(KeyValue data) {
        if (data == null) {
            return;
        }
        keyText2.setText(data.key);
        valueText2.setText(data.value);
    }

    @Override
    public void showIncome(KeyValue data) {
        if (data == null) {
            return;
        }
        keyText3.setText(data.key);
        valueText3.setText(data.value);
    }

    @Override
    public void showDetailItems(KeyValue[] infoItems) {
        // A null or empty array hides the whole list instead of showing an empty block.
        if (infoItems == null || infoItems.length == 0) {
            orderListContainer.setVisibility(View.GONE);
            return;
        }

        orderListContainer.setVisibility(View.VISIBLE);

        // The list is cleared first because every reload calls this method again; without this,
        // rows would pile up.
        orderListContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < infoItems.length; i++) {
            KeyValue item = infoItems[i];

            // The row is inflated without attaching so that it takes the container's layout
            // params, and it is added only after styling.
            View view = inflater.inflate(R.layout.view_fund_status_info, orderListContainer, false);
            ((TextView) view.findViewById(R.id.tv_key)).setText(item.key);
            ((TextView) view.findViewById(R.id.tv_fund_content)).setText(item.value);
            ((TextView) view.findViewById(R.id.tv_extra)).setText(item.extra);

            styleListItem(view, i, infoItems.length);
            orderListContainer.addView(view);
        }
    }

    /**
     * Picks separators by position. A lone row gets both lines. Otherwise the first row gets a top
     * line, the last row gets both lines with an indented top, and middle rows get an indented top
     * line. For three items: index 0 gets a top line, index 1 an indented top line, index 2 both
     * lines with an indented top.
     */
    private void styleListItem(View view, int index, int length) {
        if (length == 1) {
            ItemViewFormatter.decorateBothLines(view);
            return;
        }

        if (index == 0) {
            ItemViewFormatter.decorateTopLine(view);
        } else if (index == length - 1) {
            ItemViewFormatter.decorateBothLinesTopIndented(view);
        } else {
            ItemViewFormatter.decorateTopLineIndented(view);
        }
    }

    @Override
    public void showPicture(SuiXBAssetDetailsBean.PictureInfo picture) {
        // At least one tag is required, and only tags[0] is drawn.
        if (picture == null || picture.tags == null || picture.tags.length < 1) {
            return;
        }
        ChartViewUtil.renderBaseLine(getActivity(), trendChart, picture.tags[0]);
        // The chart title is the first category's pic_tip, or an empty string when that tag has no
        // categories.
        showChartTitle(picture.tags[0].categories!=null&&picture.tags[0].categories.size()>=1?picture.tags[0].categories.get(0).pic_tip:"");
    }
    @Override
    public void showEmptyView() {
        ptrLayout.refreshComplete();
    }

    @Override
    public void showDate(KeyValue data) {
        buyButton.setText(data.value);
        // The background and listener are reset on every call, because an earlier load may have
        // left the grey style and the dialog listener on this button.
        buyButton.setBackgroundResource(R.drawable.selector_main_button);
        buyButton.setOnClickListener(this);
        // extra acts as a flag. "0" disables the button and "1" enables normal clicks. Any other
        // value, including null, keeps the button clickable but greyed, and a tap only shows extra
        // as a message.
        if("0".equalsIgnoreCase(data.extra)){
            buyButton.setEnabled(false);
        }else if("1".equalsIgnoreCase(data.extra)){
            // extra为1,可提交,不设置弹出框
            buyButton.setEnabled(true);
        }else{
            // 不可用,弹出extra内容的弹出框!
            buyButton.setEnabled(true);
            buyButton.setBackgroundResource(R.drawable.bt_disable_round_corner);
            // This replaces the fragment as listener, so onClick is not reached for this button
            // until the next call resets it.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtil.buildMessageDialog(getActivity(), data.extra, getString(R.string.bt_confirm), null);
                }
            });
        }
    }

    @Override
    public void showDescription(KeyValue data) {
        // 赎回视图
        redeemButton.setText(data.value);
        redeemButton.setBackgroundResource(R.drawable.selector_rectangle_hollow);
        // Restores the colors saved in initView, undoing grey text left by an earlier call.
        redeemButton.setTextColor(redeemTextColors);
        redeemButton.setOnClickListener(this);
        // Uses the same flag rules as showDate, with grey text added for the blocked case.
        if("0".equalsIgnoreCase(data.extra)){
            redeemButton.setEnabled(false);
        }else if("1".equalsIgnoreCase(data.extra)){
            // extra字段为1,可提交
            redeemButton.setEnabled(true);
        }else{
            // 不可赎回
            redeemButton.setEnabled(true);
            redeemButton.setTextColor(Util.getColorSafe(getActivity(), R.color.c_light_grey));
            redeemButton.setBackgroundResource(R.drawable.grey_rectangle_hollow);
            redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtil.buildMessageDialog(getActivity(), data.extra, getString(R.string.bt_confirm), null);
                }
            });
        }
    }

    public void showChartTitle(String title) {
        chartTitle.setText(title);
    }
    @Override
    public void onClick(View view) {
        // Both buttons log their current label before delegating. Redeem first asks the server
        // whether redeeming is allowed, while buy hands the held product to the presenter's
        // purchase step.
        switch (view.getId()) {
            case R.id.btn_redeem:
                // 赎回操作
                TrackingUtil.onEvent(getContext(),"Button","Click",((TextView)view).getText().toString());
                presenter.onRedeemClick();
                break;
            case R.id.btn_buy:
                // 再次购买
                TrackingUtil.onEvent(getContext(),"Button","Click",((TextView)view).getText().toString());
                presenter.refreshAsset();
                break;
        }
    }

}
