/*
 * Caches the title, logo and arrow views of one BankSimpleAdapter row.
 */
package com.dranevex.paysdk.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class BankSimpleViewHolder {
	TextView nameText;
	ImageView iconImage;
	ImageView checkImage;
}
