/*
 * Builds a collapsible holdings card: createView inflates the card, sets up a list with a fixed
 * header row and flips the list open or shut on each tap, and updateView re-applies that state and
 * fills the total label and the rows from the record. The header row shows the asset_tips entry
 * with id "tip", and every other entry becomes an adapter row. The adapter reads holdingItems
 * directly, so loadItems refills that same list and notifyDataSetChanged must follow it.
 * shouldShow only passes records that have a "combination_tip" entry, and updateView reads that
 * entry without a null check.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.inflater.PortfolioAssetInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssetHoldingInflater extends PortfolioAssetInflater {
    /**
     * listView and headerView are set in setupList, which runs from createView; updateView and
     * loadItems dereference them, so createView must run first.
     */
    private NonScrollableListView listView;
    private View headerView;
    private BaseAdapter adapter;

    /**
     * Starts true even though setupList hides the list; the first updateView applies this flag and
     * shows the list.
     */
    private boolean expanded = true;
    /**
     * The adapter is built around this exact list instance, so it is cleared and refilled and
     * never reassigned.
     */
    private List<KeyValue> holdingItems = new ArrayList<>();

    @Override
    protected View createView(Context context, ViewGroup parent, AssetItemRecord item) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_child_education_asset_holding, parent, false);

        setupList(context, view, item.asset_tips);

        // The whole card is the toggle target, and because updateView re-applies expanded, the
        // user's choice survives data refreshes.
        view.setOnClickListener(v -> {
            TrackingUtil.trackClick(v.getContext(), "持有资产");

            expanded = !expanded;
            updateExpandIcon(view, expanded);
            listView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        });

        // Replaces the layout params from inflation so the card fills the parent's width and gets
        // a top margin from the margin_10 dimension.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Util.getDimensionPixels(R.dimen.margin_10);
        view.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    protected void updateView(AssetItemRecord item) {
        View view = getItemView();
        updateExpandIcon(view, expanded);
        listView.setVisibility(expanded ? View.VISIBLE : View.GONE);

        // Safe to dereference only because shouldShow requires this entry before the view is
        // shown.
        KeyValue totalHolding = KeyValueUtil.findById(item.asset_detail_tips, "combination_tip");
        ((TextView) view.findViewById(R.id.tv_asset_holding)).setText(totalHolding.key);

        loadItems(item.asset_tips);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean shouldShow(AssetItemRecord item) {
        return item != null
                && item.asset_tips != null && item.asset_tips.length > 0
                && item.asset_detail_tips != null && item.asset_detail_tips.length > 0
                && KeyValueUtil.findById(item.asset_detail_tips, "combination_tip") != null;
    }

    private void updateExpandIcon(View view, boolean expanded) {
        int resId = expanded ? R.drawable.icon_arrow_up : R.drawable.icon_arrow_down;
        Drawable drawable = Util.getDrawableCompat(view.getContext(), resId);
        ((ImageView) view.findViewById(R.id.iv_expand)).setImageDrawable(drawable);
    }

    /**
     * Splits the tips into the header entry and the row entries; for example [tip, A, B] puts
     * tip's key and value in the header and A and B in the rows.
     */
    private void loadItems(KeyValue[] array) {
        KeyValue headerItem = KeyValueUtil.findById(array, "tip");
        if (headerItem != null) {
            ((TextView) headerView.findViewById(R.id.tv_header_fund_name)).setText(headerItem.key);
            ((TextView) headerView.findViewById(R.id.tv_header_amount)).setText(headerItem.value);
        }

        // Clearing before copying keeps rows from a previous update from piling up.
        holdingItems.clear();
        Collections.addAll(holdingItems, array);
        // remove(Object) drops the first element equal to the header entry so it isn't repeated as
        // a row; with a null header it only removes a null element, if there is one.
        holdingItems.remove(headerItem);
    }

    private void setupList(Context context, View fatherView, KeyValue[] array) {
        listView = (NonScrollableListView) fatherView.findViewById(R.id.lv_asset_holding);
        headerView = LayoutInflater.from(context).inflate(R.layout.child_education_asset_holding_list_header,
                listView, /* attachToRoot */ false);
        // The header is added before setAdapter because on older platform versions ListView
        // rejects headers added after an adapter is set.
        listView.addHeaderView(headerView, /* data */ null, /* isSelectable */ false);
        // Hidden until updateView applies the expanded flag.
        listView.setVisibility(View.GONE);

        loadItems(array);
        // The adapter is kept across createView calls; it still reads the same holdingItems list
        // that loadItems just refilled.
        if (adapter == null) {
            adapter = new CommonAdapter<KeyValue>(context, holdingItems) {
                @Override
                public void onBindItem(CommonAdapter<KeyValue>.ViewHolder vh, int position, int viewType) {
                    // ListView wraps the adapter to place its header, so the position passed here
                    // already excludes the header and indexes holdingItems directly.
                    KeyValue item = holdingItems.get(position);
                    vh.findTextView(R.id.tv_asset_name).setText(item.key);
                    vh.findTextView(R.id.tv_asset_sum).setText(item.value);
                }

                @Override
                public int getLayoutRes(int position) {
                    return R.layout.item_asset_holding;
                }
            }.getListAdapter();
        }

        listView.setAdapter(adapter);
    }
}
