package com.dranevex.zhiwang.ui.inflater.impl;

import android.view.View;

final class ProductAndGuaranteeInflater$$Lambda$0 implements View.OnClickListener {
              private View itemView;
              private String url;
              private String clickTrackKey;

              private ProductAndGuaranteeInflater$$Lambda$0(View view, String url, String clickTrackKey) {
                            this.itemView = view;
                            this.url = url;
                            this.clickTrackKey = clickTrackKey;
              }

              @Override
              public void onClick(View view) {
                            ProductAndGuaranteeInflater.bindClickTracking(this.itemView, this.url, this.clickTrackKey, view);
              }
}
