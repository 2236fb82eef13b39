/*
 * Lists products and marks the one whose product_id equals the id given at construction. Rows are
 * recycled through a ViewHolder kept in the view tag. Each bind fills four labelled texts, sets
 * all of them to one colour, and picks a checked or unchecked icon.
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

import java.util.List;

/**
 * Adapter for a product list with one selected product.
 */
public class ReinvestAltAdapter extends BaseAdapter {
	private Context context;
	private List<Product> products;
	/**
	 * Fixed at construction. If no product matches it, every row shows unchecked; if several
	 * products share it, each of them shows checked.
	 */
	private long selectedProductId;

	public ReinvestAltAdapter(Context context, List<Product> products, long
			selectedProductId) {
		this.context = context;
		this.products = products;
		this.selectedProductId = selectedProductId;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return products.get(position).product_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate
					(R.layout
					.fragment_reinvest_product_item, null);

			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
			holder.dueDateText = (TextView) convertView.findViewById(R.id.due_date_text);
			holder.durationText = (TextView) convertView.findViewById(R.id.duration_text);
			holder.rateText = (TextView) convertView.findViewById(R.id.expect_rate_text);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
			// The divider is hidden once at inflation, and nothing shows it again on reuse, so
			// recycled rows keep it hidden.
			convertView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Product product = products.get(position);
		holder.nameText.setText(product.name);
		// String concatenation turns a null field into "null", for example "到期日:null".
		holder.dueDateText.setText("到期日:" + product.due_date_str);
		holder.durationText.setText("期限:" + product.duration_str);
		holder.rateText.setText("预期年化:" + product.annual_rate_str);

		int textColor;
		// Both branches set the colour and icon, so a recycled row never keeps the selection state
		// of the product it showed before.
		if (product.product_id == selectedProductId) {
			textColor = context.getResources().getColor(R.color.product_name_color);
			holder.statusIcon.setImageResource(R.drawable.icon_checked);
		} else {
			textColor = context.getResources().getColor(R.color
					.product_name_text_history_color);
			holder.statusIcon.setImageResource(R.drawable.ic_select_unchecked);
		}
		holder.nameText.setTextColor(textColor);
		holder.dueDateText.setTextColor(textColor);
		holder.durationText.setTextColor(textColor);
		holder.rateText.setTextColor(textColor);

		return convertView;
	}

	class ViewHolder {
		TextView nameText;
		TextView dueDateText;
		TextView durationText;
		TextView rateText;
		ImageView statusIcon;
	}
}
