package com.dranevex.zhiwang.ui.chartview;

/**
 * 触摸索引改变监听器
 */
public interface OnTouchIndexChangedListener {

    /**
     * 触摸索引改变
     *
     * @param newIndex 新索引
     */
    void onTouchIndexChanged(int newIndex);

    /**
     * 触摸结束事件
     */
    void onTouchEnded();
}
