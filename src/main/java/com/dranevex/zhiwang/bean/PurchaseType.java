/*
 * Holds only two string constants naming purchase kinds, with no fields or methods.
 */
package com.dranevex.zhiwang.bean;

public class PurchaseType {
    /**
     * fund - 基金
     * p2p - 标的
     */
    public static final String TYPE_FUND = "purchase_type_fund";
    public static final String TYPE_P2P = "purchase_type_p2p";
}
