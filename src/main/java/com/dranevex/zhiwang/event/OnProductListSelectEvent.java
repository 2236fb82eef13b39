/*
 * Carries one selected product string in a public field, with no logic.
 */
package com.dranevex.zhiwang.event;

public class OnProductListSelectEvent {
    public String selectedProduct;
}
