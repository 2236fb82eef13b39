/*
 * Builds a fixed three-row info card plus an optional link line from the `home_items` key-value
 * pairs of a `Recommend`. Three ids fill the rows in a fixed order: "safe" goes to row 1,
 * "interest" to row 2 and "convenience" to row 3. A row whose id is not found is hidden. The
 * "link" item, when present, sets the footer text and makes the whole card open its URL on click.
 * The view is inflated fresh on every call and holds no state between calls.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class RecommendCreditAdditionInflater implements DataViewInflater<Recommend> {

    @Override
    public View inflateView(final Context context, ViewGroup parent, Recommend recommend) {
        // Returns no view when there is nothing to show, including an empty `home_items` array, so
        // callers must handle null.
        if (context == null || recommend == null || recommend.home_items == null || recommend.home_items.length == 0) {
            return null;
        }

        // Inflating with a null parent means the root's layout_* attributes from XML are not
        // applied; the caller's container decides the size.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_recommend_credit_addition, null);

        LinearLayout mLinearInfo1 = (LinearLayout) root.findViewById(R.id.linear_home_info_1);
        LinearLayout mLinearInfo2 = (LinearLayout) root.findViewById(R.id.linear_home_info_2);
        LinearLayout mLinearInfo3 = (LinearLayout) root.findViewById(R.id.linear_home_info_3);

        TextView mTvInfoTitle1 = (TextView) root.findViewById(R.id.tv_info_content_1);
        TextView mTvInfoDesc1 = (TextView) root.findViewById(R.id.tv_info_desc_1);

        TextView mTvInfoTitle2 = (TextView) root.findViewById(R.id.tv_info_content_2);
        TextView mTvInfoDesc2 = (TextView) root.findViewById(R.id.tv_info_desc_2);

        TextView mTvInfoTitle3 = (TextView) root.findViewById(R.id.tv_info_content_3);
        TextView mTvInfoDesc3 = (TextView) root.findViewById(R.id.tv_info_desc_3);
        TextView tvKnown = (TextView) root.findViewById(R.id.tv_known_zhiwang);

        KeyValue item;

        // Each lookup is independent, so a missing id hides only its own row; for example, with
        // only "safe" and "link" present, rows 2 and 3 are GONE.
        item = KeyValueUtil.findById(recommend.home_items, "safe");
        bindItem(mLinearInfo1, mTvInfoTitle1, mTvInfoDesc1, item);

        item = KeyValueUtil.findById(recommend.home_items, "interest");
        bindItem(mLinearInfo2, mTvInfoTitle2, mTvInfoDesc2, item);

        item = KeyValueUtil.findById(recommend.home_items, "convenience");
        bindItem(mLinearInfo3, mTvInfoTitle3, mTvInfoDesc3, item);

        // The link item's key is the footer label and its value is the URL that a card click
        // opens.
        final KeyValue linkValue = KeyValueUtil.findById(recommend.home_items, "link");
        if (linkValue != null) {
            // An empty label hides the footer and clears its arrow drawable, but the card click
            // below is still installed.
            if (TextUtils.isEmpty(linkValue.key)) {
                tvKnown.setVisibility(View.GONE);
                tvKnown.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                tvKnown.setVisibility(View.VISIBLE);
                tvKnown.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.detail_arrow_gray, 0);
                tvKnown.setText(linkValue.key);
            }

            // The listener goes on the root, not the footer, so a tap anywhere on the card logs
            // the event and opens the link.
            root.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.onEvent(context, "Click", context.getString(R.string.string_known_zhiwang));
                    ContextUtil.openUrl(context, StringUtil.objectToString(linkValue.value));
                }
            });
        } else {
            // Without a "link" item the footer is hidden and the card gets no click listener.
            tvKnown.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Shows the row and writes the item's key as its title and its value as its description, both
     * converted with `objectToString`; a null item hides the row.
     */
    private void bindItem(LinearLayout parent, TextView title, TextView desc, KeyValue data) {
        if (data == null) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            title.setText(StringUtil.objectToString(data.key));
            desc.setText(StringUtil.objectToString(data.value));
        }
    }
}
