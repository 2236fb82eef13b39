/*
 * Popup listing province names in a RecyclerView, dropped just below its anchor. Each bound row
 * shows one string from provinces. A tap reports that row's position through an
 * AdapterView.OnItemSelectedListener and then dismisses the popup. The inner adapter and view
 * holder reach the popup's context, list and listener only through their dialog field.
 */
package com.dranevex.zhiwang.dialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

import java.util.List;

public class SelectProvinceDialog extends PopupWindow {
    private Context context;
    private List<String> provinces;

    private AdapterView.OnItemSelectedListener itemSelectedListener;

    @Override
    public void showAsDropDown(View anchor) {
        // No horizontal offset; the vertical offset is the margin_5 dimension read from the
        // anchor's resources.
        super.showAsDropDown(anchor, 0,
                anchor.getContext().getResources().getDimensionPixelSize(R.dimen.margin_5));
    }

    private class CustomAdapter extends RecyclerView.Adapter<CustomViewHolder> {
        /**
         * Every access to the context, list and listener goes through this reference.
         */
        SelectProvinceDialog dialog;

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(dialog.context).inflate(R.layout.item_province,
                    parent, false);
            // CustomViewHolder is an inner class, so creating it needs an outer instance, hence
            // dialog.new.
            return dialog.new CustomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder holder, final int position) {
            // With a null list the row is left unbound; getItemCount already returns 0 in that
            // case.
            if (dialog.provinces != null) {
                holder.provinceView.setText(dialog.provinces.get(position));
                holder.provinceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (dialog.itemSelectedListener != null) {
                            // Only the view and position carry data; the parent is null and the id
                            // is 0.
                            dialog.itemSelectedListener.onItemSelected(null,
                                    holder.provinceView, position, 0);
                        }

                        dialog.dismiss();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return dialog.provinces == null ? 0 : dialog.provinces.size();
        }
    }

    private class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView provinceView;

        public CustomViewHolder(View itemView) {
            super(itemView);

            provinceView = itemView.findViewById(R.id.province);
        }
    }
}
