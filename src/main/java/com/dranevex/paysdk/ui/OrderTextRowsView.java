/*
 * Vertical stack of four empty TextViews on the background color with 20px raw padding. Callers
 * fill the rows through getTextAt.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.paysdk.res.ColorRes;

public final class OrderTextRowsView extends LinearLayout {
	
	private TextView firstLine;
	private TextView secondLine;
	private TextView thirdLine;
	private TextView fourthLine;
	
	public OrderTextRowsView(Context context) {
		super(context, null);
		this.setBackgroundColor(ColorRes.colorBackground);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(20, 20, 20, 20);
		
		fourthLine = new TextView(context);
		secondLine = new TextView(context);
		thirdLine = new TextView(context);
		firstLine = new TextView(context);
		
		
		// The addView order fixes the screen order: fourthLine on top, then secondLine, thirdLine
		// and firstLine at the bottom. So getTextAt(4) returns the top row.
		this.addView(fourthLine);
		this.addView(secondLine);
		this.addView(thirdLine);
		this.addView(firstLine);
	}
	
	
	/**
	 * Indices 1 to 4 map to the four fields; any other index returns firstLine.
	 */
	public TextView getTextAt(int index) {
		TextView textView;
		switch (index) {
		case 1:
			textView = firstLine;
			break;
		case 2:
			textView = secondLine;
			break;
		case 3:
			textView = thirdLine;
			break;
		case 4:
			textView = fourthLine;
			break;
		default:
			textView = firstLine;
			break;
		}
		
		return textView;
	}
}
