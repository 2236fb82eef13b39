/*
 * Ordered entries of one series, with its alpha and visibility. getEntries returns the live list,
 * so changes made through it show up in ChartView's next layout and drawing.
 */
package com.dranevex.zhiwang.ui.chartview;

import java.util.ArrayList;

/**
 * 一组图表数据条目
 */
public abstract class ChartSet {
    private final ArrayList<ChartEntry> entries = new ArrayList<>();
    /**
     * 透明度（0~1）
     */
    private float alpha = 1f;
    private boolean visible = true;

    void addEntry(ChartEntry entry) {
        entries.add(entry);
    }

    public int size() {
        return entries.size();
    }

    public ChartEntry getEntry(int index) {
        return entries.get(index);
    }

    public ArrayList<ChartEntry> getEntries() {
        return entries;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isVisible() {
        return visible;
    }
}
