/*
 * Shows the featured products of a `Recommend` either as a vertical recycler list or as a cycling
 * pager, picked by `isVerticalCard()`. The inflater keeps the card view and the active container
 * across calls. It rebuilds them only when the card type changes, and refills the product list
 * each time.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.CycleViewPager;
import com.dranevex.zhiwang.ui.RecommendRecycleView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecommendFeaturedFirstCardInflater implements DataViewInflater<Recommend> {
    /**
     * One list instance is reused: it is cleared and refilled on each call and then handed to the
     * active container.
     */
    private List<Product> products = new ArrayList<>();
    private View cardView;
    private CycleViewPager cycleViewPager;
    private RecommendRecycleView recycleView;

    @Override
    public View inflateView(Context context, ViewGroup parent, Recommend recommend) {
        if (recommend == null || recommend.products == null || recommend.products.length == 0) {
            return null;
        }
        // Clearing first keeps products from a previous call out of the new card.
        products.clear();
        Collections.addAll(products, recommend.products);

        // The card view is reused unless the layout type changed since the last call.
        if (recommend.isVerticalCard()) {
            // Dropping the pager reference makes the next horizontal call inflate a fresh pager
            // layout. For example, the sequence vertical, horizontal, vertical inflates three
            // times, while vertical, vertical inflates only once.
            cycleViewPager = null;
            if (cardView == null || recycleView == null) {
                cardView = LayoutInflater.from(context).inflate(
                        R.layout.layout_recommend_featured_first_recycle_view, parent, false);
            }
            if (recycleView == null) {
                recycleView = cardView.findViewById(R.id.recommend_recycle_view);
            }
            recycleView.setProducts(products);
        } else {
            // Dropping the recycler reference makes the next vertical call inflate a fresh
            // recycler layout.
            recycleView = null;
            if (cardView == null || cycleViewPager == null) {
                cardView = LayoutInflater.from(context).inflate(
                        R.layout.layout_recommend_featured_first_cycle_viewpager, parent, false);
            }
            if (cycleViewPager == null) {
                cycleViewPager = cardView.findViewById(R.id.recommend_cycle_view_pager);
            }
            cycleViewPager.setProducts(products);
        }

        // May return the same view instance as the previous call when the card type is unchanged.
        return cardView;
    }
}
