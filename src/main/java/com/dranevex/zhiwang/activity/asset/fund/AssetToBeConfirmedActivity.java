/*
 * Lists the pending trade records passed in as JSON through the intent, one row each with product
 * name, creation time and a colorized description. The records are parsed once in onCreate into a
 * field that the inner adapter reads by position. Rows whose record has a detail URL open it on
 * tap, and rows without one get no click handling.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.TradeRecord;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;

@Layout(R.layout.activity_asset_tobe_confirm)
public class AssetToBeConfirmedActivity extends BaseActivity {

    /**
     * Null when the extra is missing or does not parse, which shows as an empty list.
     */
    private TradeRecord[] records;

    /**
     * The JSON is parsed as an array of TradeRecord, so the caller must pass an array, not a
     * single object.
     */
    public static Intent createIntent(Context context, String json) {
        Intent intent = new Intent(context, AssetToBeConfirmedActivity.class);
        intent.putExtra("asset_tobe_confirmed", json);
        return intent;
    }

    @InjectView(R.id.rcv_content)
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String recordsJson = getIntent().getStringExtra("asset_tobe_confirmed");
        records = GsonUtil.fromJson(recordsJson, TradeRecord[].class);

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CustomAdapter());
    }

    private class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return records == null ? 0 : records.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This cast holds because onCreateViewHolder only ever creates CustomViewHolder.
            bindViewHolder((CustomViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCustomViewHolder(parent, viewType);
        }

        public CustomViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
            return new CustomViewHolder(LayoutInflater.from(AssetToBeConfirmedActivity.this).inflate(R.layout.item_asset_tobe_confirm, parent, false));
        }

        public void bindViewHolder(CustomViewHolder holder, final int position) {
            holder.keyView.setText(records[position].product_name);
            holder.valueView.setText(records[position].create_at);
            holder.extraView.setText(StringFormatUtil.colorize(AssetToBeConfirmedActivity.this, records[position].description));

            // Rows are recycled, so this branch clears the extra view's compound drawables and any
            // listener left from an earlier record.
            if (TextUtils.isEmpty(records[position].detail_url)) {
                holder.extraView.setCompoundDrawables(null, null, null, null);
                holder.contentFrame.setOnClickListener(null);
            } else {
                // The position is captured at bind time and looked up again when the row is
                // tapped.
                holder.contentFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingUtil.trackClick(AssetToBeConfirmedActivity.this, records[position].product_name);
                        UrlUtil.handleUrlOrOpenExternal(AssetToBeConfirmedActivity.this, records[position].detail_url, true);
                    }
                });
            }
        }

        /**
         * Caches the four views once per inflated row, so binding does no view lookups.
         */
        public class CustomViewHolder extends RecyclerView.ViewHolder {
            FrameLayout contentFrame;
            TextView keyView;
            TextView valueView;
            TextView extraView;

            public CustomViewHolder(View itemView) {
                super(itemView);

                contentFrame = (FrameLayout) itemView.findViewById(R.id.fl_content);
                keyView = (TextView) itemView.findViewById(R.id.key);
                valueView = (TextView) itemView.findViewById(R.id.value);
                extraView = (TextView) itemView.findViewById(R.id.extra);
            }
        }
    }
}
