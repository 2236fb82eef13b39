/*
 * Lays out a vertical screen with a title bar 48 dp high on top and a WebView below it that fills
 * the remaining space.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;

public final class AgreementWebView extends LinearLayout {

	public AgreementWebView(Context context) {
		super(context, null);
		setBackgroundColor(ColorRes.accent);
		setOrientation(LinearLayout.VERTICAL);
		TitleBarView titleBar = new TitleBarView(context, true);
		titleBar
				.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 48F)));
		addView(titleBar);
		WebView webView = new WebView(context);
		// No field keeps the WebView, so other code can reach it only through this fixed id.
		webView.setId(538251350);
		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params1);
		addView(webView);
	}
}
