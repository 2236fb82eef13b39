/*
 * Shows transfer records; each row holds a time and a vertical stack of from/to pairs that is
 * rebuilt on every bind. bindRecordItem inflates one view per status that has a record array,
 * putting record[0] in the from views and record[1] in the to views, with a divider between
 * consecutive records. setColoredText colors each value by its entry's extra code through the
 * static colorMap. Binding the last position calls the registered IOnLastItemVisibleListener.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.TransferRecordItem;
import com.dranevex.zhiwang.bean.TransferRecordStatus;
import com.dranevex.zhiwang.util.StringFormatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferRecordsAdapter extends BaseAdapter implements ILoadMoreAdapter {

    /**
     * Maps a one-letter code from KeyValue.extra to a resolved color int. It is filled once when
     * the class loads, using the application instance, so QxfApplication.instance must be set
     * before this class is first used.
     */
    private static final Map<String, Integer> colorMap = new HashMap<>();

    private Context context;
    private LayoutInflater inflater;
    private List<TransferRecordItem> items;
    private IOnLastItemVisibleListener lastItemListener;

    static {
        colorMap.put("I", ContextCompat.getColor(QxfApplication.instance, R.color.i_green));
        colorMap.put("G", ContextCompat.getColor(QxfApplication.instance, R.color.g_red));
        colorMap.put("J", ContextCompat.getColor(QxfApplication.instance, R.color.j_yellow));
        colorMap.put("B", ContextCompat.getColor(QxfApplication.instance, R.color.b_grey));
    }

    public TransferRecordsAdapter(Context context, List<TransferRecordItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.item_transfer_records, null);
            viewHolder = new ViewHolder();
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.linear_transfer_records);
            viewHolder.timeView = (TextView) view.findViewById(R.id.tv_transfer_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The holder supplies the container and time view, but the records inside the container
        // are rebuilt by bindRecordItem on each bind.
        TransferRecordItem item = items.get(i);
        bindRecordItem(viewHolder.layout, item);
        viewHolder.timeView.setText(item.time);

        if (lastItemListener != null && i == getCount() - 1) {//最后一项可能是用来加载更多的
            lastItemListener.onLastItemVisible();
        }

        return view;
    }

    private void bindRecordItem(LinearLayout layout, TransferRecordItem item) {
        // All child views are removed first. A null or empty status list then returns; otherwise
        // the views are rebuilt.
        layout.removeAllViews();
        if (item.status == null || item.status.isEmpty()) return;
        for (int index = 0; index < item.status.size(); index++) {

            // The child-count test skips a divider before the first added record, and a status
            // with a null record adds neither a view nor a divider. For example, statuses [A, B
            // with null record, C] give A, divider, C.
            if (layout.getChildCount() != 0 && item.status.get(index).record != null) {// add divider
                addDivider(layout);
            }

            // A fresh view is inflated per status, so a record with only one entry leaves the to
            // views as the layout defines them rather than showing old text.
            View recordView = inflater.inflate(R.layout.view_transfer_record, null);

            TextView assetFromView = (TextView) recordView.findViewById(R.id.tv_asset_from);
            TextView assetToView = (TextView) recordView.findViewById(R.id.tv_asset_to);
            TextView transferFromView = (TextView) recordView.findViewById(R.id.tv_transfer_from);
            TextView transferToView = (TextView) recordView.findViewById(R.id.tv_transfer_to);

            TransferRecordStatus status = item.status.get(index);

            if (status.record != null) {

                // Entries after the second are not shown.
                if (status.record.length > 0) {
                    final KeyValue kv = status.record[0];
                    assetFromView.setText(kv.key);
                    setColoredText(transferFromView, kv);
                }

                if (status.record.length > 1) {
                    final KeyValue kv = status.record[1];
                    assetToView.setText(kv.key);
                    setColoredText(transferToView, kv);
                }

                layout.addView(recordView);
            }
        }
    }

    private void addDivider(LinearLayout layout) {
        View divider = inflater.inflate(R.layout.divider_with_margin, layout, false);
        layout.addView(divider);
    }

    private static void setColoredText(TextView view, KeyValue kv) {
        // extra is upper-cased before the lookup, so "i" and "I" pick the same color, and a null
        // extra gives no color.
        Integer color = kv.extra != null ? colorMap.get(kv.extra.toUpperCase()) : null;
        // An unmapped code keeps the view's own color; the brackets are dropped either way.
        view.setText(StringFormatUtil.applyColorTags(kv.value, color != null ? color.intValue() : view.getCurrentTextColor()));
    }

    public void setOnLastItemVisibleListener(IOnLastItemVisibleListener listener) {
        lastItemListener = listener;
    }

    private static class ViewHolder {
        LinearLayout layout;
        TextView timeView;
    }

}
