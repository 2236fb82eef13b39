/*
 * Inflates the fund performance section and fills its history table from a TrendNetValue.
 * createView only inflates the layout and bindView does nothing, so the data goes in through
 * bindHistory. bindHistory sets the tip hint and a "see more" link, then adds one three-column row
 * per history entry. Each row splits a comma-separated value across its left, middle and right
 * cells and colors each part by trend.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.TrendNetValue;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class FundAchievementInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        // Returns the layout even for a null product, unlike the other inflaters here.
        return LayoutInflater.from(context).inflate(R.layout.layout_fund_achievement, null);
    }

    @Override
    void bindView(View rootView, Product product, Context context) {

    }

    void bindHistory(View rootView, TrendNetValue value, Context context) {
        // Returns early on any missing input and leaves the views as they are.
        if (rootView == null || value == null || value.history == null) return;

        TextView tvHistoryHint = (TextView) rootView.findViewById(R.id.tv_history_hint);
        LinearLayout linearHistoryContent = (LinearLayout) rootView.findViewById(R.id.linear_history_content);
        TextView tvHistoryMore = (TextView) rootView.findViewById(R.id.tv_history_more);

        // Without a tip, the hint and "more" texts keep their earlier values and no click handler
        // is set.
        if (value.history.tip != null) {
            tvHistoryHint.setText(value.history.tip.key);

            tvHistoryMore.setText(value.history.tip.extra);
            tvHistoryMore.setOnClickListener(v -> {
                ContextUtil.openUrl(context, value.history.tip.value);
                // The tracked label joins a fixed "view more" prefix, the tip key and the chart
                // name in parentheses.
                TrackingUtil.trackClick(context, "查看更多-" + value.history.tip.key + "(" + value.pic_name + ")");
            });
        }

        // Rows are rebuilt only when data exists; with null data the old rows stay.
        if (value.history.data == null) return;

        linearHistoryContent.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        for (int i = 0; i < value.history.data.length; i++) {
            KeyValue keyValue = value.history.data[i];
            View itemView = layoutInflater.inflate(R.layout.item_fund_history_achievement, null);

            // Only the first row gets the tinted background; every later row is transparent.
            if (i == 0) {
                itemView.setBackgroundResource(R.color.color_fbfbfc);
            } else {
                itemView.setBackgroundResource(android.R.color.transparent);
            }

            TextView tv1 = (TextView) itemView.findViewById(R.id.tv_left);
            TextView tv2 = (TextView) itemView.findViewById(R.id.tv_mid);
            TextView tv3 = (TextView) itemView.findViewById(R.id.tv_right);

            // For example "a,+1.2,-0.5" fills all three cells, while "a,+1.2" leaves the right
            // cell as inflated. split also drops trailing empty parts, so "a,b," gives only two
            // parts.
            String[] split = keyValue.value.split(",");

            if (split.length > 0) {
                tv1.setText(split[0]);
                // Each cell's color comes from getTrendColorOrDefault on that cell's text, falling
                // back to color_363636.
                tv1.setTextColor(Util.getTrendColorOrDefault(context, split[0], R.color.color_363636));
            }
            if (split.length > 1) {
                tv2.setText(split[1]);
                tv2.setTextColor(Util.getTrendColorOrDefault(context, split[1], R.color.color_363636));
            }
            if (split.length > 2) {
                tv3.setText(split[2]);
                tv3.setTextColor(Util.getTrendColorOrDefault(context, split[2], R.color.color_363636));
            }

            linearHistoryContent.addView(itemView);
        }
    }
}
