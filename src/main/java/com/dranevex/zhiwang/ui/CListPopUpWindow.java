/*
 * Shows a full-width popup list of string options with one highlighted row and reports the row the
 * user taps. setItems copies the options into the inner Adapter and marks the selected index. A
 * tap dismisses the popup, calls SelectCallback with the position and text, then moves the
 * highlight to that row. The Adapter holds both the list and the selected position that
 * getSelectedIndex reads.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CListPopUpWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    private Adapter adapter;
    private SelectCallback selectCallback;

    public CListPopUpWindow(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_sort_popupwindow, null);
        setContentView(popupView);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        ListView listView = (ListView) popupView.findViewById(R.id.list_sort_popup_window);
        adapter = new Adapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * 设置选择回调
     * @param selectCallback 选择回调
     */
    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    /**
     * The callback runs before the highlight moves, so getSelectedIndex called inside the callback
     * still returns the previous row.
     */
    private void selectItem(int position) {
        if (selectCallback != null) {
            selectCallback.onItemSelected(position, adapter.getItemText(position));
        }
        adapter.setSelectedPosition(position);
    }

    public int getSelectedIndex() {
        return adapter.selectedPosition;
    }

    public void setItems(List<String> items, int selectedIndex) {
        adapter.setItems(items);
        adapter.setSelectedPosition(selectedIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is dismissed before the selection is reported.
        dismiss();
        selectItem(position);
    }

    public static  class Adapter extends BaseAdapter{
        private List<String> items = new ArrayList<>();
        private Context context;

        public Adapter(Context context) {
            this.context = context;
        }

        /**
         * Starts at 0, so the first row is highlighted until a selection is set; a value outside
         * the list highlights nothing, since no row's position matches it.
         */
        private int selectedPosition;

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        void setItems(List<String> items){
            // A null list is ignored and keeps the old items; otherwise the contents are copied,
            // so later changes to the caller's list do not reach the adapter.
            if (items == null)
                return;
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        public String getItemText(int position){
            // Throws IndexOutOfBoundsException for a position outside the list.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when no old row is passed in.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.fund_sorting_item_layout, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.list_item_option_title);
                viewHolder.labelImage = (ImageView) view.findViewById(R.id.list_item_option_label);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            String title = getItemText(position);
            viewHolder.titleText.setText(title);
            // Both branches set color and label visibility because a recycled row may still carry
            // the previous highlight.
            if (selectedPosition == position) {
                viewHolder.titleText.setTextColor(Util.getColorSafe(context, R.color.g_red));
                viewHolder.labelImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleText.setTextColor(Util.getColorSafe(context, R.color.color_363636));
                viewHolder.labelImage.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {
            TextView titleText;
            ImageView labelImage;
        }
    }

    public interface SelectCallback{
        void onItemSelected(int position, String text);
    }
}
