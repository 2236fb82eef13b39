/*
 * Click handler for the fragment's system notice bar: an H5 notice opens the note's context
 * through openUrl, and an order-history notice starts TradeRecordActivity.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.view.View;

import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;

class AssetsFragment$2 implements View.OnClickListener {
    final AssetsFragment fragment;

    AssetsFragment$2(AssetsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // With no notice, or a notice of neither kind, the click does nothing; showNotice hides
        // the arrow in that case.
        if (null !=this.fragment.sysNote){
            if (this.fragment.sysNote.isH5()) {
                fragment.openUrl(this.fragment.sysNote.context);
            } else if (this.fragment.sysNote.isGotoOrderHistory()) {
                Intent intent = new Intent(fragment.c(), TradeRecordActivity.class);
                fragment.a(intent);
            }
        }

    }
}
