/*
 * Shows a list of tip rows, each a key label beside its value, inside a non-scrolling list view.
 * inflateView attaches the tip layout straight to the parent and plugs in an adapter over the
 * given array. The adapter reuses row views through a holder stored in each view's tag.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;

public class AppointmentTipInflater implements DataViewInflater<KeyValue[]> {

    @Override
    public View inflateView(Context context, ViewGroup parent, KeyValue[] data) {
        // Because attachToRoot is true, inflate returns the parent itself, so the list is found by
        // searching the parent, and the parent is what gets returned.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_appointment_tip, parent, true);
        final NonScrollableListView listView = (NonScrollableListView) view.findViewById(R.id.tips_listView);

        AppointmentTipAdapter adapter = new AppointmentTipAdapter(context, data);
        listView.setAdapter(adapter);

        return view;
    }

    public class ViewHolder {
        public TextView titleView;
        public TextView valueView;
    }

    private class AppointmentTipAdapter extends BaseAdapter {
        private Context context;
        private KeyValue[] values;

        private AppointmentTipAdapter(Context context, KeyValue[] values) {
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // A null array gives an empty list instead of an exception.
            return values == null ? 0 : values.length;
        }

        @Override
        public Object getItem(int position) {
            return getValueAt(position);
        }

        public KeyValue getValueAt(int position) {
            // Positions past the end give null, which getView treats as a row whose texts are left
            // unchanged.
            if (values != null && position < values.length) {
                return values[position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The first use of a row view inflates it and caches its two text views in a holder
            // tag; a recycled view reuses the cached holder and skips the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_appointment_tip, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_key);
                holder.valueView = (TextView) convertView.findViewById(R.id.tv_value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            KeyValue keyValue = getValueAt(position);
            if (keyValue != null) {
                holder.titleView.setText(keyValue.key);
                holder.valueView.setText(keyValue.value);
            }

            return convertView;
        }
    }
}
