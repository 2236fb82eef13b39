/*
 * Lists an array of products in the shared item_asset_basic_info layout, each row showing the name
 * and three columns for annual_rate, duration and amount. For each column getView looks up
 * product_list_items through KeyValueUtil and shows the KEY part as the label. It builds the value
 * from the VALUE part in square brackets followed by the EXTRA part. That string goes to
 * StringFormatUtil.applyColorAndScaleTags with scale 1.5 and an accent colour (red for the rate,
 * grey for the others), then scale 1.0 in light grey. The three colours are resolved once, in the
 * constructor.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 定期预约的产品选择列表adapter
 */
public class AppointmentProductListAdapter extends BaseAdapter {

    /**
     * May be null; getCount then reports 0 and getProduct returns null.
     */
    private Product[] products;
    private LayoutInflater inflater;

    private int colorRed;
    private int colorGrey;
    private int colorLightGrey;

    public AppointmentProductListAdapter(Context context, Product[] products) {
        this.products = products;
        inflater = LayoutInflater.from(context);

        // Resolved once here so that getView does no resource lookups per row.
        colorRed = Util.getColorSafe(context, R.color.g_red);
        colorGrey = Util.getColorSafe(context, R.color.b_grey);
        colorLightGrey = Util.getColorSafe(context, R.color.c_light_grey);
    }

    @Override
    public int getCount() {
        return products == null? 0 : products.length;
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    public Product getProduct(int position) {
        // Only null is guarded; positions come from the list, so they stay below getCount.
        return products == null ? null : products[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not product ids, so they change if the array order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_asset_basic_info, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.keyLeft = (TextView) convertView.findViewById(R.id.tv_key_left);
            viewHolder.keyMedium = (TextView) convertView.findViewById(R.id.tv_key_medium);
            viewHolder.keyRight = (TextView) convertView.findViewById(R.id.tv_key_right);
            viewHolder.valueLeft = (TextView) convertView.findViewById(R.id.tv_value_left);
            viewHolder.valueMedium = (TextView) convertView.findViewById(R.id.tv_value_medium);
            viewHolder.valueRight = (TextView) convertView.findViewById(R.id.tv_value_right);
            viewHolder.forwardIcon = (ImageView) convertView.findViewById(R.id.iv_forward);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Product product = getProduct(position);
        // The forward arrow in the shared layout is always hidden in this list.
        viewHolder.forwardIcon.setVisibility(View.GONE);
        if (product != null) {
            viewHolder.title.setText(StringUtil.objectToString(product.name));
            viewHolder.keyLeft.setText(KeyValueUtil.getValueByType(product.product_list_items, "annual_rate", KeyValueUtil.TypeEnum.KEY));
            viewHolder.keyMedium.setText(KeyValueUtil.getValueByType(product.product_list_items, "duration", KeyValueUtil.TypeEnum.KEY));
            viewHolder.keyRight.setText(KeyValueUtil.getValueByType(product.product_list_items, "amount", KeyValueUtil.TypeEnum.KEY));
            // Sets the base text colour for each value; the styled text set below adds the accent
            // for the bracketed part.
            viewHolder.valueLeft.setTextColor(colorLightGrey);
            viewHolder.valueMedium.setTextColor(colorLightGrey);
            viewHolder.valueRight.setTextColor(colorLightGrey);

            // For example, VALUE 8.5 and EXTRA % give "[8.5]%". The same key is looked up three
            // times, once each for KEY, VALUE and EXTRA.
            final String leftValue = "[" + KeyValueUtil.getValueByType(product.product_list_items, "annual_rate", KeyValueUtil.TypeEnum.VALUE) + "]"
                    + KeyValueUtil.getValueByType(product.product_list_items, "annual_rate", KeyValueUtil.TypeEnum.EXTRA);
            final String mediumValue = "[" + KeyValueUtil.getValueByType(product.product_list_items, "duration", KeyValueUtil.TypeEnum.VALUE) + "]"
                    + KeyValueUtil.getValueByType(product.product_list_items, "duration", KeyValueUtil.TypeEnum.EXTRA);
            final String rightValue = "[" + KeyValueUtil.getValueByType(product.product_list_items, "amount", KeyValueUtil.TypeEnum.VALUE) + "]"
                    + KeyValueUtil.getValueByType(product.product_list_items, "amount", KeyValueUtil.TypeEnum.EXTRA);
            // Only the rate column gets the red accent; duration and amount use grey. All three
            // use light grey at scale 1.0 as the second pair.
            viewHolder.valueLeft.setText(StringFormatUtil.applyColorAndScaleTags(leftValue, 1.5f, colorRed, 1.0f, colorLightGrey));
            viewHolder.valueMedium.setText(StringFormatUtil.applyColorAndScaleTags(mediumValue, 1.5f, colorGrey, 1.0f, colorLightGrey));
            viewHolder.valueRight.setText(StringFormatUtil.applyColorAndScaleTags(rightValue, 1.5f, colorGrey, 1.0f, colorLightGrey));

        }
        return convertView;
    }

    private class ViewHolder {
        public TextView title;
        public TextView keyLeft;
        public TextView keyMedium;
        public TextView keyRight;
        public TextView valueLeft;
        public TextView valueMedium;
        public TextView valueRight;

        public ImageView forwardIcon;
    }
}
