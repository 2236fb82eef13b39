/*
 * Stacks one SubProductInflater view per sub product into a new vertical LinearLayout and returns
 * it, or returns null when the intro or its sub_products is missing or empty.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.bean.HousePlanIntro;
import com.dranevex.zhiwang.bean.SubProductInfo;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.ui.inflater.SubProductInflater;

public class HousePortfolioProductsInflater implements DataViewInflater<HousePlanIntro> {
    @Override
    public View inflateView(Context context, ViewGroup parent, HousePlanIntro mainData) {
        if (mainData == null || mainData.sub_products == null || mainData.sub_products.length == 0) {
            return null;
        }

        LinearLayout headContainer = new LinearLayout(context);
        headContainer.setOrientation(LinearLayout.VERTICAL);
        headContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // One inflater is reused for every item; each child is created with the caller's parent
        // but added to headContainer.
        SubProductInflater inflater = new SubProductInflater();
        for (SubProductInfo item : mainData.sub_products) {
            View iterateView = inflater.inflateView(context, parent, item);
            // Items for which the inflater returns null are skipped, so the container can come
            // back with no children instead of null.
            if (iterateView != null) {
                headContainer.addView(iterateView);
            }
        }
        return headContainer;
    }
}
