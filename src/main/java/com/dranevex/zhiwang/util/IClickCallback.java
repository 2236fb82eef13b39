package com.dranevex.zhiwang.util;

/**
 * click callback
 */
public interface IClickCallback {
    /**
     * do something when user clicks the view
     */
    void onClick(String actionContext);

}
