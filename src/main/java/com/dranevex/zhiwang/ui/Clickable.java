/*
 * Declares a one-method contract for turning an implementing object's clickability on or off.
 */
package com.dranevex.zhiwang.ui;

public interface Clickable {
    public void setClickable(boolean clickable);
}
