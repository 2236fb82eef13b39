/*
 * Pairs a label and value with the screen x and y that ChartView writes through setCoordinates on
 * each layout; until the first layout both coordinates are 0.
 */
package com.dranevex.zhiwang.ui.chartview;

/**
 * 图表中的一个数据条目：标签、数值，以及由 {@link ChartView} 布局后得到的屏幕坐标
 */
public class ChartEntry {
    final String label;
    final float value;
    private float x, y;
    private int alpha = -1;

    public ChartEntry(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    void setCoordinates(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
