/*
 * Looks up a portion by id in an array with a linear scan.
 */
package com.dranevex.zhiwang.util;

import com.dranevex.zhiwang.bean.PortionBean;

public class PortionUtil {

    /**
     * 根据Id在PortionBean数组中查找
     */
    public static PortionBean findPortionById(PortionBean[] PortionInfo, long id) {
        // A null array gives null, as does no match. The first element with the id wins, and
        // elements are dereferenced without a null check.
        if (PortionInfo == null) {
            return null;
        }
        for (PortionBean portion : PortionInfo) {
            if (id == portion.portion_id) {
                return portion;
            }
        }
        return null;
    }

}
