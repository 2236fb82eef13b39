/*
 * Shows a news section: a title bar taken from yixin_item and a vertical RecyclerView of items
 * from the news array. The root view, RecyclerView and adapter are created on the first
 * inflateView call and reused after that; later calls refill the shared news list and notify the
 * adapter. The context field is stored on each call and read by the title listener, bindTitle and
 * the adapter, so inflateView must run before any of them is used.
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
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecommendNewsInflater implements DataViewInflater<Recommend> {

    private View rootView;

    private RecyclerView recyclerView;

    /**
     * Overwritten on every inflateView call, so listeners and the adapter always use the most
     * recent context.
     */
    private Context context;

    private NewsAdapter adapter;

    /**
     * The adapter's only data source. It is cleared and refilled in place, so the adapter never
     * needs a new list reference.
     */
    private List<KeyValue> news = new ArrayList<>();

    /**
     * The URL comes from the view tag that bindTitle sets to the title item's key.
     */
    private View.OnClickListener titleClickListener = view -> {
        TrackingUtil.trackClick(context, "示例快讯－更多");
        String url = (String) view.getTag();
        ContextUtil.openUrl(context, url);
    };

    @Override
    public View inflateView(Context context, ViewGroup rootView, Recommend data) {

        // Returns null only when there is no yixin_news; an empty or missing news array still
        // yields a view whose list is empty.
        if (data == null || data.yixin_news == null) {
            return null;
        }
        this.context = context;

        if (this.rootView == null) {
            // Inflated against the parent so that the layout params resolve, but not attached; the
            // caller adds the view.
            this.rootView = LayoutInflater.from(context).inflate(R.layout.inflater_recommend_news, rootView, false);
        }
        if (recyclerView == null) {
            recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recycler_news);
        }

        // Cleared before filling, so a call with no news empties the list instead of keeping stale
        // entries.
        news.clear();
        if (data.yixin_news.news != null && data.yixin_news.news.length > 0) {
            Collections.addAll(news, data.yixin_news.news);
        }

        // Title binding runs after the context field is set, because it reads that field to
        // resolve the white background color.
        bindTitle(this.rootView, data.yixin_news.yixin_item);
        setupAdapter();
        return this.rootView;
    }

    private void bindTitle(View rootView, KeyValue infoItem) {

        // Without a title item, the whole title bar is hidden.
        if (infoItem == null) {
            rootView.findViewById(R.id.fl_title_container).setVisibility(View.GONE);
            return;
        }

        rootView.findViewById(R.id.fl_title_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.fl_title_container).setBackgroundColor(Util.getColorSafe(context, R.color.white));

        final TextView titleLeftView = (TextView) rootView.findViewById(R.id.tv_title_left);
        final TextView titleRightView = (TextView) rootView.findViewById(R.id.tv_title_right);

        // The item's id is the left title text. A non-empty key adds an arrow and makes the bar
        // open that key as a URL; an empty key removes the listener, so no click from an earlier
        // binding remains.
        titleLeftView.setText(infoItem.id);

        if (!TextUtils.isEmpty(infoItem.key)) {
            titleRightView.setVisibility(View.VISIBLE);
            titleRightView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.detail_arrow_gray, 0);
            rootView.findViewById(R.id.fl_title_container).setTag(infoItem.key);
            rootView.findViewById(R.id.fl_title_container).setOnClickListener(titleClickListener);
        } else {
            titleRightView.setVisibility(View.GONE);
            rootView.findViewById(R.id.fl_title_container).setOnClickListener(null);
        }

    }

    private void setupAdapter() {
        if (adapter == null) {
            // The layout manager and adapter are installed only once. Nested scrolling is off so
            // the list scrolls with its parent instead of on its own.
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerView.setNestedScrollingEnabled(false);
            adapter = new NewsAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            // Every later call redraws the whole list from the refilled news.
            adapter.notifyDataSetChanged();
        }
    }

    // 快讯列表
    private class NewsAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(context).inflate(R.layout.item_recommend_news, parent, false);
            return new ViewHolder(item);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Entries can be null because Collections.addAll copies array elements as they are.
            final KeyValue adapterItem = news.get(position);

            // Null entries are shown blank, with no click action.
            if (adapterItem == null) {
                holder.titleView.setText(null);
                holder.sourceView.setText(null);
                holder.dateView.setText(null);
                holder.iconView.setImageDrawable(null);
                holder.itemView.setOnClickListener(null);
                return;
            }

            holder.titleView.setText(adapterItem.key);
            holder.sourceView.setText(adapterItem.value);
            holder.dateView.setText(adapterItem.extra);
            // The corner radius is the margin_3 dimension converted to pixels.
            Util.loadRoundedImage(holder.iconView, adapterItem.icon,
                    context.getResources().getDimensionPixelSize(R.dimen.margin_3));

            holder.itemView.setOnClickListener(view -> {
                ContextUtil.openUrl(context, adapterItem.unit);
                // The tracking label is the prefix joined with the item's unit, which is also the
                // URL that is opened.
                TrackingUtil.trackClick(context, StringUtil.concatNonEmpty(new CharSequence[]{"示例快讯-", adapterItem.unit}));
            });
        }

        @Override
        public int getItemCount() {
            return news.size();
        }
    }

    /**
     * Holds the four child views, looked up once per item view so that binding does not search the
     * tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView sourceView;
        TextView dateView;
        ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_news_title);
            sourceView = (TextView) itemView.findViewById(R.id.tv_news_source);
            dateView = (TextView) itemView.findViewById(R.id.tv_news_date);
            iconView = (ImageView) itemView.findViewById(R.id.iv_news);
        }
    }
}
