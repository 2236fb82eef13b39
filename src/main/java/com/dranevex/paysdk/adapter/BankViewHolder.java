/*
 * Caches a BankListAdapter bank row's views; all fields stay null for the add row.
 */
package com.dranevex.paysdk.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class BankViewHolder {
	TextView nameText;
	TextView tailText;
	ImageView iconImage;
	ImageView checkImage;
}
