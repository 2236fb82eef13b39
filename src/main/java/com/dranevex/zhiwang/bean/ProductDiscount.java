/*
 * Serializable name and URL pair, both empty strings by default.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ProductDiscount implements Serializable{
    public String name="";
    public String url="";

    /**
     * Builds a debug string; for name "a" and url "b" it gives ProductDiscount{name='a', url='b'}.
     */
    @Override public String toString() {
        return "ProductDiscount{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
