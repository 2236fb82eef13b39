/*
 * Callback for a counting animation: gets each new value, then the end.
 */
package com.dranevex.zhiwang.animation;

public interface NumberIncreaseAnimationListener {
    /**
     * 数字值改变
     *
     * @param numberValue 当前数值
     */
    void onNumberChanged(long numberValue);

    void onEnd();
}
