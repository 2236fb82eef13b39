/*
 * Serializable coupon set: one default coupon plus arrays of suitable and unsuitable coupons.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Coupons  implements Serializable
{
    public Coupon default_coupon;

    public Coupon[] suitable_coupons;

    public Coupon[] unsuitable_coupons;
}
