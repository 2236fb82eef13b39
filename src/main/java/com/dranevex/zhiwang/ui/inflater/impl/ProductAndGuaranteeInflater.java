/*
 * Holds a helper that opens a URL and then records a click under a tracking key. It also holds a
 * click listener that stores the view, URL and key and calls that helper on each tap.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.view.View;

import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class ProductAndGuaranteeInflater {

    static final void openUrlAndTrackClick(View itemView,String url, String clickTrackKey, View v) {
        ContextUtil.openUrl(itemView.getContext(), url);
        TrackingUtil.trackClick(itemView.getContext(), clickTrackKey);
    }

    static final class OpenUrlClickListener implements View.OnClickListener {
        private View itemView;
        private String url;
        private String clickTrackKey;

        /**
         * Private, so only code inside ProductAndGuaranteeInflater can create the listener.
         */
        private OpenUrlClickListener(View view, String url, String clickTrackKey) {
            this.itemView = view;
            this.url = url;
            this.clickTrackKey = clickTrackKey;
        }

        @Override
        public void onClick(View view) {
            ProductAndGuaranteeInflater.openUrlAndTrackClick(this.itemView, this.url, this.clickTrackKey, view);
        }
    }
}
