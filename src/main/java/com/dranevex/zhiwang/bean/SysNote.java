/*
 * Holds a server message with an icon and an optional navigation target, and reports which target
 * it names.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 操作提示
 */
public class SysNote implements Serializable{

    public String message;

    public String icon; // 提示图标

    public String target;

    public String context;

    /**
     * Matches target in any letter case, so H5 passes, and also requires context to be set, which
     * isGotoOrderHistory does not.
     */
    public boolean isH5() {
        return target != null && target.toLowerCase().equals("h5") && context != null;
    }

    public boolean isGotoOrderHistory() {
        return target != null && target.toLowerCase().equals("order_history");
    }

}
