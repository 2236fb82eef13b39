package com.dranevex.zhiwang.ui.inflater.impl;

import android.view.View;

import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class ProductAndGuaranteeInflater {

    static final void bindClickTracking(View itemView,String url, String clickTrackKey, View v) {
        ContextUtil.openUrl(itemView.getContext(), url);
        TrackingUtil.trackClick(itemView.getContext(), clickTrackKey);
    }
}
