/*
 * Renders a fixed, non-scrolling grid of at most eight shortcut icons from a Recommend's
 * fast_entrance array, with optional badge labels over the icons. createIconListView trims the
 * array, picks the column count and text color, and keeps the IconListAdapter it installs in a
 * field. setNotifyLabels later replaces the label map and asks that adapter to rebind. While
 * binding, each cell looks up its notify_type in the shared notifyLabels map, both for its badge
 * and for its Show/Click tracking labels. Taps go to the caller's OnItemClickListener with the
 * adapter position.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.bean.UrlTipIcon;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

public class IconListViewInflater implements DataViewInflater<Recommend> {

    /**
     * Adapter of the most recently created grid; it stays null until createIconListView gets past
     * its empty-data check.
     */
    private IconListAdapter adapter;
    /**
     * Badge texts keyed by notify_type, read on every bind; null means no badges, and tracking
     * falls back to the tip text.
     */
    private Map<String, String> notifyLabels;
    @Override
    public View inflateView(Context ctx, ViewGroup parent, Recommend data) {
        // No listener is passed here, so cells built this way get no click handler.
        return createIconListView(ctx, parent, data, null);
    }

    public View createIconListView(Context ctx, ViewGroup parent, Recommend data, OnItemClickListener clickListener) {

        // With no entries there is no grid: the caller receives null.
        if (data == null || data.fast_entrance == null || data.fast_entrance.length == 0)
            return null;

        // 去除多余的类型
        final int maxIcons = 8;
        // For example, 11 entries keep only the first 8. The trimmed array replaces
        // data.fast_entrance in the caller's Recommend object itself.
        if (data.fast_entrance.length > maxIcons) {
            UrlTipIcon[] tips = new UrlTipIcon[maxIcons];
            System.arraycopy(data.fast_entrance, 0, tips, 0, maxIcons);
            data.fast_entrance = tips;
        }

        // Scrolling is refused by both the view and its layout manager, so the grid never scrolls
        // on its own.
        RecyclerView view = new RecyclerView(ctx) {
            @Override
            public boolean canScrollVertically(int direction) {
                return false;
            }

            @Override
            public boolean canScrollHorizontally(int direction) {
                return false;
            }
        };

        final int maxColumns = 4;
        // Columns are min(count, 4): 3 entries give 3 columns, and 6 entries give 4 columns laid
        // out as rows of 4 and 2.
        final int columns = data.fast_entrance.length <= maxColumns ? data.fast_entrance.length : maxColumns;
        view.setLayoutManager(new android.support.v7.widget.StaggeredGridLayoutManager(columns,
                StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        KeyValue background = KeyValueUtil.findById(data.home_items, "background_image");
        // Labels are dark (color_666666) when there is no background_image entry or its extra is
        // "0"; any other extra makes them white.
        boolean darkMode = background == null || TextUtils.equals(background.extra, "0");
        adapter = new IconListAdapter(ctx, data.fast_entrance, darkMode, clickListener);
        view.setAdapter(adapter);
        return view;
    }

    public void setNotifyLabels(Map<String, String> notifyLabels) {
        this.notifyLabels = notifyLabels;
        // Before a grid exists the map is only stored, and it is used when cells are later bound.
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView icon;
        TextView valueText;
        TextView hintText;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = (ImageView) itemView.findViewById(R.id.img_icon);
            valueText = (TextView) itemView.findViewById(R.id.tv_value);
            hintText = (TextView) itemView.findViewById(R.id.tv_activity_hint);
        }
    }

    private void bindNotifyLabel(String notifyKey, TextView hintText) {
        // The badge shows only for a non-empty label under this key; otherwise it is GONE.
        boolean hasNotify = notifyLabels != null && notifyLabels.containsKey(notifyKey) && !TextUtils.isEmpty(notifyLabels.get(notifyKey));
        if (hasNotify) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(notifyLabels.get(notifyKey));
            int minSize = hintText.getResources().getDimensionPixelSize(R.dimen.font_8);
            // The width is the measured text plus margin_5 on each side. With 40px of text and a
            // 5px margin that is 50, so the left margin becomes -25, shifting the badge left by
            // half its width. The top margin is minus half of font_8, lifting it over the top
            // edge. The cast requires the badge to sit in a RelativeLayout.
            int realSize = (int) hintText.getPaint().measureText(notifyLabels.get(notifyKey)) + hintText.getResources().getDimensionPixelSize(R.dimen.margin_5) * 2;

            //calculate the margin of the over-top part
            RelativeLayout.LayoutParams overlapLP = (RelativeLayout.LayoutParams) hintText.getLayoutParams();
            overlapLP.setMargins(realSize / -2, minSize / -2, 0, 0);
            hintText.setLayoutParams(overlapLP);
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    private class IconListAdapter extends RecyclerView.Adapter<ViewHolder> {

        OnItemClickListener clickListener;
        private Context context;

        private UrlTipIcon[] icons;
        private boolean darkText;

        IconListAdapter(Context context, UrlTipIcon[] icons, boolean darkText, OnItemClickListener listener) {
            this.context = context;
            this.icons = icons;
            this.darkText = darkText;
            this.clickListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_icon_list, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Positions beyond the array leave the holder unbound.
            if (icons != null && position < icons.length) {
                final UrlTipIcon icon = icons[position];

                if (darkText) {
                    holder.valueText.setTextColor(Util.getColorSafe(context, R.color.color_666666));
                } else {
                    holder.valueText.setTextColor(Util.getColorSafe(context, R.color.white));
                }

                holder.valueText.setText(StringUtil.objectToString(icon.tip));

                bindNotifyLabel(StringUtil.objectToString(icon.notify_type), holder.hintText);

                Util.loadImage(holder.icon, icon.icon);

                // When a map is set, the event label is that map's entry for notify_type, which
                // may be null. Otherwise the label is "-" followed by the tip.
                TrackingUtil.onEvent(context, "Show", notifyLabels != null ? notifyLabels.get(icon.notify_type) : ("-" + icon.tip));

                // The click handler reads the icon back from this tag for its tracking label.
                holder.root.setTag(icon);
                if (clickListener != null) {
                    holder.root.setOnClickListener(v -> {
                        // Tracking errors, such as a tag of another type, are caught and printed
                        // so the click still reaches the listener.
                        try {
                            UrlTipIcon clickedIcon = (UrlTipIcon) v.getTag();
                            TrackingUtil.onEvent(context, "Click", notifyLabels != null ? notifyLabels.get(clickedIcon.notify_type) : ("-" + clickedIcon.tip));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // getAdapterPosition gives the cell's position at tap time rather than at
                        // bind time.
                        clickListener.onItemClick(holder.root, holder.getAdapterPosition());
                    });
                }
            }

        }

        @Override
        public int getItemCount() {
            return icons != null ? icons.length : 0;
        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
