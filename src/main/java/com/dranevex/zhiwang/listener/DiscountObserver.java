/*
 * Callbacks that receive an updated bonus or an updated coupon.
 */
package com.dranevex.zhiwang.listener;

import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.Coupon;

public interface DiscountObserver {
    void onBonusUpdated(Bonus bonus);
    void onCouponUpdated(Coupon coupon);
}
