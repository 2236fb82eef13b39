/*
 * Event object that carries one Product, given at construction.
 */
package com.dranevex.zhiwang.event;

import com.dranevex.zhiwang.bean.Product;

public class RefreshProductItemEvent {
    public Product product;

    public RefreshProductItemEvent(Product product) {
        this.product = product;
    }
}
