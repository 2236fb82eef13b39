/*
 * Binds one list of items and exposes it either as a ListView BaseAdapter or as a
 * RecyclerView.Adapter, each created on first request and then reused. Subclasses give the layout
 * for each view type and fill rows in onBindItem, and both paths hand them the same ViewHolder
 * with find helpers. The list reference from the constructor is kept as is, so changes to it show
 * up after the caller notifies whichever wrapper is in use. CommonAdapter itself has no notify
 * method.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public abstract class CommonAdapter<T> {

    private List<T> items;
    private LayoutInflater inflater;
    private ListAdapter listAdapter;
    private RecyclerAdapter recyclerAdapter;

    protected CommonAdapter(Context context, List<T> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public BaseAdapter getListAdapter() {
        if (listAdapter == null) {
            listAdapter = new ListAdapter();
        }
        return listAdapter;
    }

    public RecyclerView.Adapter getRecyclerAdapter() {
        if (recyclerAdapter == null) {
            recyclerAdapter = new RecyclerAdapter();
        }
        return recyclerAdapter;
    }

    /**
     * For ListView, override both so every type from getItemViewType is in 0..count-1.
     */
    public int getViewTypeCount() {
        // The default is a single view type, 0, matching getItemViewType below.
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public abstract int getLayoutRes(int viewType);

    public abstract void onBindItem(ViewHolder holder, int position,
                                    int viewType);

    private class ListAdapter extends BaseAdapter {
        @Override
        public int getItemViewType(int position) {
            return CommonAdapter.this.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return CommonAdapter.this.getViewTypeCount();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public T getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not stay with an item when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent means the root element's layout_ attributes from
                // the XML are not applied.
                convertView = inflater.inflate(
                        getLayoutRes(getItemViewType(position)), null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Binding runs for new and reused rows alike, so onBindItem must set every view it
            // changes.
            onBindItem(holder, position, getItemViewType(position));
            return convertView;
        }
    }

    private class RecyclerAdapter extends
            RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Also inflated without a parent, so the same loss of root layout attributes applies
            // here.
            View view = inflater.inflate(getLayoutRes(viewType), null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            onBindItem(holder, position, getItemViewType(position));
        }

        @Override
        public int getItemViewType(int position) {
            return CommonAdapter.this.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public TextView findTextView(int ResId) {
            return (TextView) itemView.findViewById(ResId);
        }

        public ImageView findImageView(int ResId) {
            return (ImageView) itemView.findViewById(ResId);
        }

        /**
         * The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
         * where the result is assigned.
         */
        public <V extends View> V findView(int ResId) {
            return (V) itemView.findViewById(ResId);
        }
    }
}
