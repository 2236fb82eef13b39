/*
 * Shows a product's fund tags as a horizontal list. createView inflates the layout and sets up a
 * RecyclerView with a horizontal LinearLayoutManager, a divider decoration that skips the last
 * item, and a PairAdapter. It keeps the RecyclerView and adapter in a ViewHolder stored as the
 * root's tag, then calls bindView. bindView finds the fund_icons entry, splits its value on commas
 * and gives the parts to the adapter, which shows one text item per part.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.SimpleItemDecoration;
import com.dranevex.zhiwang.util.KeyValueUtil;

/**
 * 基金属性
 */
public class FundAttrsInflater extends AbsInflater {
    @Override
    void bindView(View rootView, Product product, Context context) {
        if (rootView == null) return;
        // The section is hidden when the product has no intro items at all.
        if (product == null || product.product_intro_items == null) {
            rootView.setVisibility(View.GONE);
            return;
        }

        KeyValue keyValue = KeyValueUtil.findById(product.product_intro_items, "fund_icons");
        // A missing or empty fund_icons entry returns without changing visibility or items, so on
        // a rebind the earlier tags stay on screen.
        if (keyValue == null || TextUtils.isEmpty(keyValue.value)) {
            return;
        }

        // Only the whole string is trimmed, so "A, B" gives "A" and " B", keeping the leading
        // space.
        String[] items = keyValue.value.trim().split(",");

        rootView.setVisibility(View.VISIBLE);

        // The holder comes from the tag set in createView, so bindView only works on views that
        // createView made.
        ViewHolder vh = (ViewHolder) rootView.getTag();
        vh.adapter.setItems(items);
    }

    @Override
    public View createView(Product product, Context context) {
        // A product without intro items still gets a view; bindView then hides it.
        if (product == null) {
            return null;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.fund_attrs_layout, null);
        ViewHolder vh = new ViewHolder();
        root.setTag(vh);

        vh.recyclerView = (RecyclerView) root.findViewById(R.id.fund_attrs_recycler_view);
        vh.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        SimpleItemDecoration itemDecoration = new SimpleItemDecoration(context);
        itemDecoration.setOrientation(LinearLayoutManager.HORIZONTAL);
        itemDecoration.setShowLastDivider(false);
        vh.recyclerView.addItemDecoration(itemDecoration);
        // The adapter starts with no items, so the list stays empty until bindView passes it the
        // split parts.
        vh.adapter = new PairAdapter(context);
        vh.recyclerView.setAdapter(vh.adapter);

        bindView(root, product, context);
        return root;
    }

    class ViewHolder {
        RecyclerView recyclerView;
        PairAdapter adapter;
    }

    private class PairAdapter extends RecyclerView.Adapter<PairAdapter.AttrViewHolder> {

        private Context context;
        private String[] items;

        public PairAdapter(Context context)
        {
            this.context = context;
        }

        public void setItems(String[] items)
        {
            this.items = items;
            // A full refresh, because the whole array is replaced at once.
            notifyDataSetChanged();
        }

        public String getItem(int pos)
        {
            // With no items set, this returns null, which bindItem treats as empty.
            if (items == null)
            {
                return null;
            }
            else
            {
                return items[pos];
            }
        }

        public void bindItem(AttrViewHolder attrViewHolder, int pos)
        {
            String item = getItem(pos);
            // An empty part, as in "A,,B", leaves the item's text unchanged instead of clearing
            // it.
            if (!TextUtils.isEmpty(item))
            {
                attrViewHolder.text.setText(item);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public void onBindViewHolder(AttrViewHolder attrViewHolder, int i) {
            bindItem(attrViewHolder, i);
        }

        @Override
        public PairAdapter.AttrViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createAttrViewHolder(viewGroup, i);
        }

        public AttrViewHolder createAttrViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated without the parent, so the layout params on the item layout's root are not
            // applied.
            View root = LayoutInflater.from(context).inflate(R.layout.fund_attrs_item_layout, null);
            AttrViewHolder vh = new AttrViewHolder(root);
            return vh;
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the item id.
            return i;
        }

        class AttrViewHolder extends RecyclerView.ViewHolder {
            TextView text;

            public AttrViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.fund_attrs_item_text);
            }
        }
    }

}
