/*
 * Caches the four text views of one InputNewCardAdapter row.
 */
package com.dranevex.paysdk.adapter;

import android.widget.TextView;

final class CardViewHolder {
	TextView typeText;
	TextView nameText;
	TextView numberText;
	TextView hintText;
}
