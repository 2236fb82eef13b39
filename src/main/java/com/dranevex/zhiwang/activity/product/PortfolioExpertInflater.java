/*
 * Builds the experts card from intro items with id "experts". createView stores the filtered list
 * as the view tag and calls bindView, which reads only that tag. bindView sorts the items by extra
 * into a title, an introduction text and a list of avatars. The avatars go into a horizontal
 * RecyclerView backed by a new CommonAdapter on every bind.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PortfolioExpertInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null||product.product_intro_items.length==0) {
            return null;
        }
        // A product without any "experts" item yields no view.
        List<KeyValue> filterList = KeyValueUtil.filterById(product.product_intro_items, "experts");
        if (filterList == null || filterList.isEmpty()) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_expert_inflater, null);
        view.setTag(filterList);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        List<KeyValue> tag = (List<KeyValue>) view.getTag();
        FrameLayout flTitle = view.findViewById(R.id.fl_title_container);
        TextView tvTitle = view.findViewById(R.id.tv_title_left);
        TextView tvTitleRight = view.findViewById(R.id.tv_title_right);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_experts);
        TextView tvExpertIntroduction = view.findViewById(R.id.tv_expert_introduction);

        KeyValue title = null;
        KeyValue content = null;
        List<KeyValue> experts = new ArrayList<>();
        // "pic" items are collected in order as avatars. For "content" and "title", the last
        // matching item wins, and items with any other extra are ignored.
        for (KeyValue keyValue : tag) {
            if (TextUtils.equals("pic", keyValue.extra)) {
                experts.add(keyValue);
            } else if (TextUtils.equals("content", keyValue.extra)) {
                content = keyValue;
            } else if (TextUtils.equals("title", keyValue.extra)) {
                title = keyValue;
            }
        }

        //绑定标题
        if (title != null) {
            flTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title.key);
            tvTitleRight.setText(title.unit);
            // The title item's value is the address opened from the right text; the click logs the
            // right text as shown at that moment.
            final String unitUrl = title.value;
            tvTitleRight.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.trackClick(context, tvTitleRight.getText().toString());
                    ContextUtil.openUrl(context, unitUrl);
                }
            });
        } else {
            flTitle.setVisibility(View.GONE);
        }

        //绑定内容
        if (content != null) {
            tvExpertIntroduction.setVisibility(View.VISIBLE);
            // Only the content item's key is shown; its value is not used.
            tvExpertIntroduction.setText(content.key);
        } else {
            tvExpertIntroduction.setVisibility(View.GONE);
        }

        // Called even when no "pic" items exist; the list then gets an adapter with no items.
        setupExpertList(context, recyclerView, experts);
    }

    /**
     * Builds a new horizontal layout manager and adapter each time, replacing any set by an
     * earlier bind.
     */
    private void setupExpertList(Context context, RecyclerView recyclerView, final List<KeyValue> experts) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        CommonAdapter commonAdapter = new CommonAdapter<KeyValue>(context, experts) {
            @Override
            public int getLayoutRes(int position) {
                return R.layout.item_portfolio_expert_avatar;
            }

            @Override
            public void onBindItem(ViewHolder holder, int position, int i) {
                ImageView imgExpertAvatar = holder.findImageView(R.id.img_expert_avatar);
                // Each avatar item's key is passed to Util.loadImage as the image source. The item
                // is found by adapter position in the same list the adapter was given.
                Util.loadImage(imgExpertAvatar, experts.get(position).key);
            }
        };
        recyclerView.setAdapter(commonAdapter.getRecyclerAdapter());
    }
}
