/*
 * Contract for building one product-page section view from a Product and a Context.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.View;

import com.dranevex.zhiwang.bean.Product;

public interface Inflatable {
    View createView(Product data, Context context);
}
