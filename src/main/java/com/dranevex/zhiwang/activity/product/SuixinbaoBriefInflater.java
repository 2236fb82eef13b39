/*
 * Renders a product's intro items as a non-scrolling list of rows, each with an icon, title and
 * content. createView inflates the layout, stores a ViewHolder as its tag and calls bindView.
 * bindView attaches a new AttrAdapter over data.product_intro_items each time it runs. In each row
 * the item's key is the title, its value the content and its extra an image URL loaded
 * asynchronously.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.util.Util;

public class SuixinbaoBriefInflater extends AbsInflater{
    @Override
    void bindView(View convertView, Product data, Context context) {
        // Only views that carry a tag, as set by createView, are bound; any other view is returned
        // untouched.
        if(convertView == null || convertView.getTag() == null){
            return;
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // A new adapter replaces any earlier one, so rebinding with another product rebuilds the
        // whole list.
        AttrAdapter attrAdapter = new AttrAdapter(context,data.product_intro_items);
        holder.list.setAdapter(attrAdapter);
    }

    @Override
    public View createView(Product data, Context context) {
        // Products without intro items produce no view at all.
        if (data == null || data.product_intro_items == null) {
            return null;
        }

        View convertView = LayoutInflater.from(context).inflate(R.layout.suixinbao_brief_inflater_layout,null);
        // Layout params come from the base class's createBottomMarginParams, which sets the
        // spacing below this block.
        convertView.setLayoutParams(createBottomMarginParams(context));
        ViewHolder holder = new ViewHolder();
        holder.list = (NonScrollableListView) convertView.findViewById(R.id.suixinbao_brief_list);
        convertView.setTag(holder);

        bindView(convertView,data,context);
        return convertView;
    }

    private class ViewHolder {
        NonScrollableListView list;
    }
    /**
     * Adapter over a plain KeyValue array: a null array reports zero rows, and the item getters
     * return null for it.
     */
    private class AttrAdapter extends BaseAdapter{

        private Context mContext;
        private KeyValue[] values;

        @Override
        public Object getItem(int position) {
            return getKeyValue(position);
        }

        public AttrAdapter(Context context,KeyValue[] values){
            mContext = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values != null ? values.length : 0;
        }
        public KeyValue getKeyValue(int position){
            return values != null ? values[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are the row positions themselves, so they are unique only within this list.
            return values != null ? position : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final KeyValue keyValue = getKeyValue(position);
            final ItemViewHolder holder ;

            // A recycled row reuses the ItemViewHolder from its tag; a new row inflates the item
            // layout and stores a holder.
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.suixinbao_brief_list_item_layout,null);
                holder = new ItemViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.suixinbao_brief_item_icon);
                holder.title = (TextView) convertView.findViewById(R.id.suixinbao_brief_item_title);
                holder.content = (TextView) convertView.findViewById(R.id.suixinbao_brief_item_content);
                convertView.setTag(holder);
            }else{
                holder = (ItemViewHolder) convertView.getTag();
            }

            holder.title.setText(keyValue.key);
            holder.content.setText(keyValue.value);
            //load image
            if(!TextUtils.isEmpty(keyValue.extra)){
                Util.fetchImage(keyValue.extra, new BaseImageListener() {
                    @Override
                    protected void onImageLoaded(Bitmap bitmap) {
                        holder.icon.setImageBitmap(bitmap);
                    }

                    @Override
                    protected void onImageFailed() {
                        holder.icon.setImageBitmap(null);
                    }
                });
            }else{
                // Clearing the icon keeps a recycled row from showing the image of the item it
                // displayed before.
                holder.icon.setImageBitmap(null);
            }
            return convertView;
        }
        private class ItemViewHolder{
            ImageView icon;
            TextView title;
            TextView content;
        }
    }
}
