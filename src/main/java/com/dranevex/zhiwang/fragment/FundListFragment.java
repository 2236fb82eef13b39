/*
 * Page for one fund category. newInstance puts the type key in a bundle passed to b(args), and d
 * copies it into fundType. a(LayoutInflater, ...) inflates the layout, binds views, builds an
 * empty FundAdapter and requests that category's data. The response handler stores fundBean and
 * calls bindData, which fills the header and gives the products to the adapter. Tapping detailView
 * toggles a popup built from the second tip row, and a chosen entry becomes the adapter's
 * selectedIndex.
 */
package com.dranevex.zhiwang.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.w;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.GroupedFundBean;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.ui.CListPopUpWindow;
import com.dranevex.zhiwang.ui.CListPopUpWindow$Adapter;
import com.dranevex.zhiwang.ui.SimpleItemDecoration;
import com.dranevex.zhiwang.util.TrackingUtil;

public class FundListFragment extends w implements View.OnClickListener {

    private TextView dateView;
    private TextView titleView, secondaryTipView;
    TextView detailView;
    private RelativeLayout popupAnchor;
    private RecyclerView recyclerView;
    /**
     * Set by casting the argument of a(Activity); used for inflation, requests, colours and
     * tracking.
     */
    BaseActivity activity;

    FundListFragment$FundAdapter adapter;

    /**
     * Sent with the data request and compared with moneyFund by the adapter; filled from the
     * fund_type argument in d.
     */
    String fundType = "";
    private CListPopUpWindow popupWindow;
    /**
     * Last parsed response; onClick reads its second tip row to build the popup list.
     */
    GroupedFundBean fundBean;

    private void setupRecyclerView() {
        adapter = new FundListFragment$FundAdapter(this, activity, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(c()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // popupWindow is created lazily in onClick, so it is null on a first layout; if the views
        // are rebuilt later, an existing popup is re-anchored to the new popupAnchor.
        if (popupWindow != null && popupAnchor != null) {
            popupWindow.setAnchorView(popupAnchor);
        }

    }

    private void loadFundData() {
        // Passes no dialog, unlike the activity's type request, which passes a loading dialog.
        ProductHttper.requestFundList(fundType, new FundListFragment$1(this, activity, null));
    }

    private void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.title_view);
        detailView = (TextView) rootView.findViewById(R.id.type_detail_view);
        secondaryTipView = (TextView) rootView.findViewById(R.id.secondary_tip);
        popupAnchor = (RelativeLayout) rootView.findViewById(R.id.popup_anchor);
        dateView = (TextView) rootView.findViewById(R.id.date_view);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

    }


    /**
     * Relies on the checks in FundListFragment$1: at least two tip rows, and an entry in row 0.
     * Row 1's first entry becomes the initial label and row 0's first entry the secondary tip.
     */
    void bindData(GroupedFundBean data) {
        titleView.setText(data.name_tip);
        dateView.setText(data.date);
        detailView.setText(data.detail_tips.get(1).get(0));
        secondaryTipView.setText(data.detail_tips.get(0).get(0));

        detailView.setCompoundDrawablePadding(4);
        // The chevron and click handler appear only when row 1 offers more than one label; with a
        // single label the popup cannot be opened.
        if (data.detail_tips.get(1).size() > 1) {
            detailView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_chevron_down, 0);
            detailView.setOnClickListener(this);
        } else {
            detailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            detailView.setOnClickListener(null);
        }
        adapter.setItems(data.products);
    }

    public static FundListFragment newInstance(String fundType) {
        FundListFragment fragment = new FundListFragment();
        Bundle args = new Bundle();
        args.putString("fund_type", fundType);
        fragment.b(args);
        return fragment;
    }

    public FundListFragment() {
        // Required empty public constructor
    }


    @Override
    public View a(LayoutInflater inflater,
                                                                 ViewGroup container,
                                                                 Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R
                .layout.fragment_fund_list, container,
                false);

        bindViews(rootView);
        setupRecyclerView();
        loadFundData();


        return rootView;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // Without arguments, fundType keeps its initial value.
        if (b() != null) {
            fundType = b().getString("fund_type");
        }
    }

    @Override
    public void m() {
        super.m();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.type_detail_view:
                // Built once, on the first tap, from the labels fundBean holds at that moment;
                // later taps reuse the same popup and list.
                if (popupWindow == null) {
                    popupWindow = new CListPopUpWindow(activity);

                    CListPopUpWindow$Adapter listAdapter = new CListPopUpWindow$Adapter(activity,
                            fundBean.detail_tips.get(1));

                    popupWindow.setAdapter(listAdapter);
                    popupWindow.setOnItemClickListener(new FundListFragment$2(this, listAdapter));
                    popupWindow.setAnchorView(popupAnchor);
                }
                // Each tap toggles the popup, and the click is logged with the current label in
                // both cases.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.show();
                }
                // tracking
                TrackingUtil.onEvent(activity, "Button", "Click", detailView
                        .getText().toString(), null);
                break;
        }
    }
}
