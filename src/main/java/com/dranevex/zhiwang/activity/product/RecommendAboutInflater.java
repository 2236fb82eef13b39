/*
 * Renders a recommendation block made of a title row and a horizontal strip of cards. Each card
 * pairs an about item with the business data entry at the same index. The root view, RecyclerView
 * and adapter are created on first use and kept in fields, so later calls refill the two lists in
 * place and only notify the adapter. Input where either array is missing or the lengths differ
 * gets null back.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecommendAboutInflater implements DataViewInflater<Recommend> {

    /**
     * Inflated once against the first parent passed in; every later call returns this same view.
     */
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Both lists are cleared and refilled in place on each call, because the adapter was handed
     * this aboutItems object. Assigning new list objects would leave the adapter counting the old
     * data.
     */
    private List<KeyValue> aboutItems = new ArrayList<>();
    private List<KeyValue> businessItems = new ArrayList<>();
    private RecyclerView.Adapter adapter;

    @SuppressWarnings("unchecked")
    @Override
    public View inflateView(Context context, ViewGroup parent, Recommend recommend) {
        // The equal-length check is what lets the adapter read both lists at the same position.
        if (recommend == null || recommend.about_zhiwang == null || recommend.about_zhiwang.about_items == null
                || recommend.about_zhiwang.business_data == null
                || recommend.about_zhiwang.about_items.length != recommend.about_zhiwang.business_data.length) {
            return null;
        }

        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.inflater_recommend_about, parent, false);
        }
        if (recyclerView == null) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_about_cards);
        }

        aboutItems.clear();
        businessItems.clear();
        Collections.addAll(aboutItems, recommend.about_zhiwang.about_items);
        Collections.addAll(businessItems, recommend.about_zhiwang.business_data);

        bindTitle(context, rootView, recommend.about_zhiwang.about_item);
        bindCards(context);

        return rootView;
    }


    /**
     * The item's id is the left title text and its key is the URL. With no key, the right text is
     * hidden and the click listener is cleared, so a reused view does not keep a link from an
     * earlier bind.
     */
    private void bindTitle(final Context context, View rootView, final KeyValue aboutItem) {
        if (aboutItem == null) {
            rootView.findViewById(R.id.fl_title_container).setVisibility(View.GONE);
            return;
        } else {
            rootView.findViewById(R.id.fl_title_container).setVisibility(View.VISIBLE);
        }

        TextView tvTitleLeft = (TextView) rootView.findViewById(R.id.tv_title_left);
        tvTitleLeft.setText(aboutItem.id);

        TextView tvTitleRight = (TextView) rootView.findViewById(R.id.tv_title_right);
        if (!TextUtils.isEmpty(aboutItem.key)) {
            tvTitleRight.setVisibility(View.VISIBLE);
            tvTitleRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.detail_arrow_gray, 0);
            rootView.findViewById(R.id.fl_title_container).setOnClickListener(view -> {
                TrackingUtil.trackClick(context, "了解指旺－标题");
                ContextUtil.openUrl(context, aboutItem.key);
            });
        } else {
            tvTitleRight.setVisibility(View.GONE);
            rootView.findViewById(R.id.fl_title_container).setOnClickListener(null);
        }

    }

    /**
     * The horizontal layout manager and the adapter are set up only once. On later calls the lists
     * have already been refilled, so notifyDataSetChanged is enough.
     */
    private void bindCards(final Context context) {
        if (aboutItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        if (adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new CommonAdapter<KeyValue>(context, aboutItems) {
                @Override
                public int getLayoutRes(int viewType) {
                    return R.layout.item_about_zhiwang;
                }

                @Override
                public void onBindItem(ViewHolder holder, int position, int viewType) {
                    final KeyValue aboutItem = aboutItems.get(position);
                    // position is below the size of both lists, so the index always stays in
                    // range. Each card shows the business data at its own position.
                    final KeyValue businessItem = businessItems.get(position);
                    // A null about item leaves the recycled card's views as they were.
                    if (aboutItem == null) {
                        return;
                    }

                    TextView tvKey = holder.findTextView(R.id.tv_key);
                    TextView tvValue = holder.findTextView(R.id.tv_value);

                    // The business key goes through colour and scale tag formatting with scales 1
                    // and 1.67, both in color_363636. The business value is set as plain text.
                    tvKey.setText(StringFormatUtil.applyColorAndScaleTags(
                            businessItem.key, 1f,
                            Util.getColorSafe(context, R.color.color_363636),
                            1.67f,
                            Util.getColorSafe(context, R.color.color_363636)));
                    tvValue.setText(businessItem.value);

                    ImageView ivCardBackground = holder.findImageView(R.id.iv_card_background);
                    TextView tvCardTitle = holder.findTextView(R.id.tv_card_title);
                    TextView tvCardContent = holder.findTextView(R.id.tv_card_content);
                    View aboutZhiwangCard = holder.findView(R.id.about_zhiwang_card);

                    Util.loadImage(ivCardBackground, aboutItem.icon);
                    tvCardTitle.setText(aboutItem.key);
                    tvCardContent.setText(aboutItem.value);


                    // A tap on the data area opens the business entry's extra as a URL, and a tap
                    // on the card opens the about item's extra. Each tap logs its own click label;
                    // the card's label includes its key.
                    holder.findView(R.id.ll_about_zhiwang_container)
                            .setOnClickListener(v -> {
                                TrackingUtil.trackClick(context, "了解指旺－运营数据");
                                ContextUtil.openUrl(context, businessItem.extra);
                            });

                    aboutZhiwangCard.setOnClickListener(view -> {
                        ContextUtil.openUrl(context, aboutItem.extra);
                        TrackingUtil.trackClick(context, "了解指旺－" + aboutItem.key);
                    });


                    // Each card is a third of the screen width minus margin_20, and two thirds as
                    // tall, in integer pixels. With a 1080 px screen and margin_20 at 60 px, the
                    // width is 1020 / 3 = 340 and the height is 340 * 2 / 3 = 226.
                    ViewGroup.LayoutParams layoutParams = aboutZhiwangCard.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    layoutParams.width = (DisplayMetricsUtil.getScreenWidth() - context.getResources().getDimensionPixelSize(R.dimen.margin_20)) / 3;
                    layoutParams.height = layoutParams.width * 2 / 3;
                    aboutZhiwangCard.setLayoutParams(layoutParams);
                }
            }.getRecyclerAdapter();

            recyclerView.setAdapter(adapter);

        } else {
            adapter.notifyDataSetChanged();
        }

    }
}
