package com.dranevex.zhiwang.ui.chartview;

import android.graphics.Canvas;

/**
 * 绘制触摸位置的高亮（如竖线与高亮点）
 */
public interface TouchHighlightRender {

    /**
     * @param touchIndex 触摸到的数据下标
     */
    void draw(Canvas canvas, ChartView chartView, int touchIndex);
}
