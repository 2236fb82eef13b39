/*
 * Keeps its own copy of the product list and switches a product to sellable once its
 * start_sell_date has passed. scheduleSellUpdate scans the list and marks any product whose time
 * has already come. It then posts one delayed main-thread message, timed for the earliest upcoming
 * start. When that message arrives, markSellableProducts marks the pending product and any others
 * now due, and scheduleSellUpdate runs again to set the next timer. Both paths set can_sell, copy
 * sell_tag_after into sell_tag, and call notifyDataSetChanged only when something changed;
 * subclasses supply the row views.
 */
package com.dranevex.zhiwang.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Product;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 产品列表adapter的基类
 */
public abstract class AbsProductListAdapter extends BaseAdapter {
    protected BaseActivity activity;
    protected List<Product> products;
    public ProductInfoManager productInfoManager;

    /**
     * Start dates are parsed with this minute-precision pattern; a string it cannot parse throws
     * ParseException, so that product is never marked and never scheduled.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Handler handler;
    /**
     * Id of the product the next timer message is aimed at, or -1 when none is pending;
     * scheduleSellUpdate sets it and markSellableProducts clears it.
     */
    private long pendingProductId = -1;

    public AbsProductListAdapter(BaseActivity activity, List<Product> products) {
        this.activity = activity;
        // Copied into a new list so later changes to the caller's list do not alter what is shown;
        // a null argument gives an empty list.
        this.products = new ArrayList<>();
        if (products != null)
            this.products.addAll(products);
        productInfoManager = new ProductInfoManager(activity, this);

        // Bound to the main looper so that, when the delayed message fires, the marking and
        // notifyDataSetChanged run on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 1024 is the only what value that scheduleSellUpdate posts.
                if (msg.what == 1024) {
                    markSellableProducts();
                    scheduleSellUpdate();
                }
            }
        };
        // Runs once at construction, so products that are already due are marked and the first
        // timer is set.
        scheduleSellUpdate();
    }

    public void updateProducts(List<Product> products) {
        this.products.clear();
        if (products != null)
            this.products.addAll(products);
        notifyDataSetChanged();
        scheduleSellUpdate();
    }

    private void scheduleSellUpdate() {
        boolean changed = false;
        long currTime = System.currentTimeMillis();
        if (products == null || products.size() <= 0)
            return;

        pendingProductId = -1;
        long minStartTime = Long.MAX_VALUE;
        long thisTime;
        for (Product product : products) {
            // Only products not yet sellable that have both an after-tag and a start date take
            // part.
            if (!product.can_sell && !TextUtils.isEmpty(product.sell_tag_after) && !TextUtils.isEmpty(product.start_sell_date)) {
                try {
                    thisTime = dateFormat.parse(product.start_sell_date).getTime();
                    // The one-second margin leaves a start in the last second unmarked: with a
                    // start at T and now at T+500 ms, T is not at or before T-500. That product
                    // becomes pending instead, and its negative delay fires the message at once.
                    if (thisTime <= currTime - 1000) {//已经开始发售
                        product.can_sell = true;
                        product.sell_tag = product.sell_tag_after;
                        changed = true;
                        continue;
                    } else if (thisTime >= minStartTime) {//还没到发售时间，比最快发售的那个晚
                        continue;
                    }
                    // Keeps the earliest future start; on a tie the first product found wins,
                    // because of the >= test above.
                    minStartTime = thisTime;
                    pendingProductId = product.product_id;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (changed)
            notifyDataSetChanged();

        if (pendingProductId < 0)//没有即将发售的产品
            return;

        Message msg = handler.obtainMessage(1024);
        // The delay is the gap from now to the earliest start, so a start 90 s ahead gives 90000
        // ms. Handler treats a negative delay as zero.
        handler.sendMessageDelayed(msg, minStartTime - currTime);
    }

    /**
     * Unlike the scan, the pending product is marked without rereading its date. Other products
     * are marked when their start is not after now, with no one-second margin.
     */
    private void markSellableProducts() {
        long currTime = System.currentTimeMillis();
        boolean changed = false;
        for (Product product : products) {
            if (product.can_sell) {
                continue;
            } else if (product.product_id == pendingProductId) {
                product.can_sell = true;
                product.sell_tag = product.sell_tag_after;
                pendingProductId = -1;
                changed = true;
                continue;
            } else if (!TextUtils.isEmpty(product.sell_tag_after) && !TextUtils.isEmpty(product.start_sell_date)) {
                try {
                    long thisTime = dateFormat.parse(product.start_sell_date).getTime();
                    if (thisTime > currTime)//还没到发售时间
                        continue;
                    product.can_sell = true;
                    product.sell_tag = product.sell_tag_after;
                    changed = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (changed)
            notifyDataSetChanged();
    }

    protected String getPageName() {
        return "productlist";
    }
}
