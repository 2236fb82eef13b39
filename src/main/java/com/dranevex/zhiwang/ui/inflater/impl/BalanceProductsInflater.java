/*
 * Builds the recommended-products section of the balance screen: a header row from the
 * "more_product" entry with an image fetched from its extra URL, a "more" link that goes to the
 * first tab, and a product list. The fields hold the views of the most recently inflated layout so
 * that refresh can rebind the header and the list data without inflating again. productAdapter is
 * created only on the first inflateView call, and refresh needs it to exist.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.ProductListAdapter;
import com.dranevex.zhiwang.bean.BalanceAccount;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.ProductUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Arrays;

/**
 * 账户余额推荐产品列表
 */

public class BalanceProductsInflater implements DataViewInflater<BalanceAccount> {
    /**
     * Overwritten on each inflateView call; bindRecommend and the image callbacks write into
     * whatever these hold at that moment.
     */
    private View recommendView;
    private ImageView recommendImage;
    private TextView recommendHintView;
    private TextView moreView;
    private NonScrollableListView productListView;
    private ProductListAdapter productAdapter;

    @Override
    public View inflateView(final Context context, ViewGroup parent, BalanceAccount item) {
        if (item == null) {
            return null;
        }
        // With no products the section is not built at all, and the caller gets null.
        if (item.products == null || item.products.length == 0) {
            return null;
        }

        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_balance_products, null);

        recommendView = view.findViewById(R.id.rl_recommend_products);
        recommendImage = (ImageView) view.findViewById(R.id.img_products_recommend);
        recommendHintView = (TextView) view.findViewById(R.id.tv_products_recommend_hint);
        moreView = (TextView) view.findViewById(R.id.tv_products_more);
        productListView = (NonScrollableListView) view.findViewById(R.id.listView_products);

        // Runs before the more-link listener is attached; that listener reads the link text that
        // bindRecommend set, at click time, for tracking.
        bindRecommend(item);

        moreView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ContextUtil.goToTabOne(context);
                // 事件跟踪
                TrackingUtil.onEvent(context, "Button", "Click", moreView.getText().toString());
            }
        });

        if (productAdapter == null) {
            // Flags the last product in the caller's array; for example, with three products,
            // products[2].isGroupLast becomes true. refresh does the same for new data.
            item.products[item.products.length - 1].isGroupLast = true;
            // The context is cast to BaseActivity, so this inflater requires an activity of that
            // type as its context.
            productAdapter = new ProductListAdapter((BaseActivity) context, null);
            productListView.setAdapter(productAdapter);
            productAdapter.updateProducts(Arrays.asList(item.products));
            productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Product product = productAdapter.getProduct(position);
                    if (product != null) {
                        // The click is logged only when onProductClicked returns true, with the
                        // product name plus "-产品介绍" as the label.
                        if (ProductUtil.onProductClicked(context, product)) {
                            TrackingUtil.onEvent(context, "Click",
                                    StringUtil.concatNonEmpty(product.name, "-产品介绍"),
                                    TrackingUtil.productParams(product));
                        }
                    }
                }
            });
        }

        return view;
    }

    private void bindRecommend(BalanceAccount item) {
        KeyValue keyValue = KeyValueUtil.findById(item.account_items, "more_product");

        if (keyValue != null) {
            recommendView.setVisibility(View.VISIBLE);
            recommendHintView.setText(StringUtil.objectToString(keyValue.key));
            moreView.setText(StringUtil.objectToString(keyValue.value));

            String url = keyValue.extra;
            // The image loads asynchronously, and the callbacks read the recommendImage field when
            // they run, so the image goes into the most recently inflated header.
            Util.fetchImage(url, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    recommendImage.setImageBitmap(BitmapResizeUtil.resizeToFullHd(recommendImage.getContext(), bitmap));
                }

                @Override
                protected void onImageFailed() {
                    // Falls back to the bundled coin icon when the fetch fails.
                    recommendImage.setImageResource(R.drawable.icon_coin);
                }
            });
        } else {
            recommendView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until inflateView has created the adapter, or when the item or its products are
     * null or empty. Otherwise it rebinds the header row and swaps the adapter's product list for
     * the new array.
     */
    public void refresh(BalanceAccount item) {
        if (item == null) {
            return;
        }
        if (productAdapter == null) {
            return;
        }
        if (item.products == null || item.products.length == 0) {
            return;
        }

        bindRecommend(item);
        item.products[item.products.length - 1].isGroupLast = true;
        productAdapter.updateProducts(Arrays.asList(item.products));
    }
}
