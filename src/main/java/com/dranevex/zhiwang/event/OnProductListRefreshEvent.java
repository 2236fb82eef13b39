/*
 * Carries a bonus record and a list of product categories as public fields, with no logic.
 */
package com.dranevex.zhiwang.event;

import com.dranevex.zhiwang.bean.BonusInfo;
import com.dranevex.zhiwang.bean.ProductCategory;

import java.util.List;

public class OnProductListRefreshEvent {
    public BonusInfo bonusInfo;

    public List<ProductCategory> productCategories;
}
