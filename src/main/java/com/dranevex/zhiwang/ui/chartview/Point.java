/*
 * A point on a line chart: a ChartEntry label and value plus how the point is drawn (visibility,
 * fill color, radius, an optional outline and an icon) and the Mark attached to it.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * 折线上的点：颜色、半径、边框、图标与 {@link Mark} 标注
 */
public class Point extends ChartEntry {
    boolean visible = true;
    private int color = Color.BLACK;
    /**
     * The default radius is 3 dp converted with the system display density, so on a screen of
     * density 2 it is 6 px.
     */
    private float radius = Tools.dpToPx(3);
    private boolean hasOutline;
    private float outlineStrokeWidth;
    private int outlineColor = Color.WHITE;
    private Drawable icon;
    Mark mark;

    public Point(String label, float value, Mark mark) {
        super(label, value);
        this.mark = mark;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * 设置了边框宽度的点才带边框
     */
    public boolean hasOutline() {
        return hasOutline;
    }

    public float getOutlineStrokeWidth() {
        return outlineStrokeWidth;
    }

    public void setOutlineStrokeWidth(float outlineStrokeWidth) {
        this.outlineStrokeWidth = outlineStrokeWidth;
        // The outline flag follows the width. A width of 2 turns it on, and 0 or a negative width
        // turns it off, so hasOutline matches the last width set.
        this.hasOutline = outlineStrokeWidth > 0;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Mark getMark() {
        return mark;
    }
}
