/*
 * Holds a line chart's data points together with everything LineChartView reads to draw them. That
 * covers line width, color and dash, straight or curved shape, area fill or gradient, the mark box
 * style, and the range of entries to draw. Points go in through addPoint, which hands them to the
 * inherited entry list. Style setters return this so calls can be chained, and the bulk point
 * setters change only points already added.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.graphics.Color;
import android.util.Log;

/**
 * 定义了在折线图中用以填充数据集的对象
 */
public class LineSet extends ChartSet {
    /**
     * Nothing in this class changes startIndex from 0; an endIndex of 0 means "up to size()", as
     * resolved by getEndIndex.
     */
    private int startIndex, endIndex;
    /**
     * 线宽
     */
    private float lineThickness;
    /**
     * 线条颜色与填充颜色
     */
    private int lineColor, fillColor;
    /**
     * 是否是虚线
     */
    private boolean dashed;
    /**
     * 虚线的相位偏移
     */
    private int dashPhase;
    /**
     * 虚线的间隔
     */
    private float[] dashIntervals;
    /**
     * 是否是曲线图，是否填充折线下的区域
     */
    private boolean curved, hasFill;
    /**
     * 是否要用渐变色填充
     */
    private boolean hasGradient;
    private int[] gradientColors;
    /**
     * Passed straight to LinearGradient; null positions spread the colors evenly, while non-null
     * positions must match the colors array in length.
     */
    private float[] gradientPositions;
    /**
     * Mark距点的Y方向偏移及Mark的内边距
     */
    private int markOffsetY = 8;
    /**
     * markOffsetY is the pixel gap between the point and the mark box's bottom edge, and
     * markPadding is added on each side of the text, so it counts twice in both the box's width
     * and height.
     */
    private int markPadding = 8;
    /**
     * 是否对Mark中的矩形框四角进行圆角处理
     */
    private boolean smooth;
    /**
     * Stays 0 until setTextSize is called, and drawMark applies it to the text paint unchanged.
     */
    private int textSize;
    /**
     * 是否使用带箭头的Mark标签
     */
    private boolean hasArrow;
    /**
     * arrowHeight is measured upward from the point to the arrow tip, and arrowWidth is the
     * arrow's base along the box edge; both start at 0.
     */
    private int arrowHeight, arrowWidth;
    /**
     * Also sets how far the arrow's edge is raised when smooth is on.
     */
    private int cornerRadius = 4;

    public LineSet() {
        initDefaults();
    }

    /**
     * 初始化属性默认值
     */
    private void initDefaults() {
        lineThickness = Tools.dp(4.0F);
        lineColor = Color.BLACK;

        dashed = false;
        curved = false;

        hasFill = false;
        fillColor = Color.BLACK;

        hasGradient = false;
        gradientColors = null;
        gradientPositions = null;

        startIndex = 0;
        endIndex = 0;
    }


    /**
     * 将一些注解的点添加到图表中
     *
     * @param labels 注释内容
     * @param values 注释值
     * @param marks  注释框文字标注以及框的背景颜色
     */
    public LineSet(String[] labels, float[] values, Mark[] marks) {
        initDefaults();

        // A length mismatch is only logged; the loop below still walks labels.length entries.
        if ((labels.length != values.length) || (values.length != marks.length)) {
            Log.e("chart.model.LineSet", "Arrays size doesn't match.", new IllegalArgumentException());
        }

        for (int i = 0, size = labels.length; i < size; i++) {
            addPoint(labels[i], values[i], marks[i]);
        }
    }

    /**
     * 添加一个带标注的点到图表中去
     *
     * @param label 显示文本
     * @param value 显示坐标
     */
    public void addPoint(String label, float value, Mark mark) {
        addPoint(new Point(label, value, mark));
    }

    /**
     * 添加一个点到图表中去，如果需要显示标注说明，该标注是point对象属性的一部分
     *
     * @param point 后面跟随着 {@link Mark}属性
     */
    public void addPoint(Point point) {
        addEntry(point);
    }

    /**
     * 判断线条是否要设置成虚线
     */
    public boolean isDashed() {
        return dashed;
    }

    /**
     * 判断线段是曲线还是直线
     */
    public boolean isCurved() {
        return curved;
    }

    /**
     * 判断线段是否要填充其下构成区域
     */
    public boolean hasFill() {
        return hasFill;
    }

    /**
     * 判断线段下方区域是否要填充渐变色
     */
    public boolean hasGradient() {
        return hasGradient;
    }

    /**
     * 线宽
     */
    public float getLineThickness() {
        return lineThickness;
    }

    /**
     * 线条颜色
     */
    public int getLineColor() {
        return lineColor;
    }

    /**
     * 填充颜色
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * 渐变色填充要用到的颜色
     */
    public int[] getGradientColors() {
        return gradientColors;
    }

    /**
     * 颜色的分布位置
     */
    public float[] getGradientPositions() {
        return gradientPositions;
    }

    /**
     * 绘制的起始下标
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * 绘制的结束下标，未设置时为数据集大小
     */
    public int getEndIndex() {
        // With 5 points, endIndex 0 gives 5 and setEndIndex(3) gives 3, so drawing covers indexes
        // 0 to 2; setEndIndex(0) returns to the whole set.
        if (endIndex == 0) {
            return size();
        } else {
            return endIndex;
        }
    }

    /**
     * 点与点之间的间隙
     */
    public float[] getDashIntervals() {
        return dashIntervals;
    }

    /**
     * 点与点之间的间隙偏移
     */
    public int getDashPhase() {
        return dashPhase;
    }

    /**
     * 设置线宽
     */
    public LineSet setLineThickness(float thickness) {
        // A non-positive thickness is logged but is stored anyway.
        if (thickness <= 0) {
            Log.e("chart.model.LineSet", "Line thickness <= 0.", new IllegalArgumentException());
        }
        lineThickness = thickness;
        return this;
    }

    /**
     * 设置线段颜色，如果线段颜色和点颜色不同，需要分别设置
     *
     * @param color 线段颜色
     */
    public LineSet setLineColor(int color) {
        lineColor = color;
        return this;
    }

    /**
     * 点之间连线上的标注文字大小
     */
    public LineSet setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /**
     * 点之间连线上的标注框Y方向边距
     */
    public LineSet setMarkOffsetY(int markOffsetY) {
        this.markOffsetY = markOffsetY;
        return this;
    }

    /**
     * 点之间连线上的标注框内边距
     */
    public LineSet setMarkPadding(int markPadding) {
        this.markPadding = markPadding;
        return this;
    }

    /**
     * 标注框是否圆角显示
     */
    public LineSet setSmooth(boolean smooth) {
        this.smooth = smooth;
        return this;
    }

    /**
     * 是否使用带箭头的样式
     */
    public LineSet setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
        return this;
    }

    /**
     * Mark箭头高度
     */
    public LineSet setArrowHeight(int arrowHeight) {
        this.arrowHeight = arrowHeight;
        return this;
    }

    /**
     * Mark箭头宽度
     */
    public LineSet setArrowWidth(int arrowWidth) {
        this.arrowWidth = arrowWidth;
        return this;
    }

    /**
     * 是否使用带箭头的Mark
     */
    public boolean hasArrow() {
        return hasArrow;
    }

    /**
     * 箭头高度
     */
    public int getArrowHeight() {
        return arrowHeight;
    }

    /**
     * 箭头宽度
     */
    public int getArrowWidth() {
        return arrowWidth;
    }

    /**
     * Mark圆角半径
     */
    public LineSet setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    /**
     * 一个表示点之间连线上的标注文字大小的值
     */
    public int getTextSize() {
        return textSize;
    }

    /**
     * 点之间连线上的标注框Y方向边距
     */
    public int getMarkOffsetY() {
        return markOffsetY;
    }

    /**
     * 点之间连线上的标注框内边距
     */
    public int getMarkPadding() {
        return markPadding;
    }

    /**
     * 标注框是否使用圆角
     */
    public boolean isSmooth() {
        return smooth;
    }

    /**
     * 标注框四角圆角的半径
     */
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * 设置填充颜色
     */
    public LineSet setFillColor(int fillColor) {
        hasFill = true;
        this.fillColor = fillColor;
        // The line takes on the fill color only while it still holds the default black, so calling
        // setLineColor afterwards keeps a distinct line color. A line explicitly set to black is
        // replaced as well.
        if (this.lineColor == Color.BLACK) {
            this.lineColor = fillColor;
        }
        return this;
    }

    /**
     * 设置渐变色填充
     *
     * @param gradientColors    渐变色颜色集合
     * @param gradientPositions 颜色的分布位置
     */
    public LineSet setGradient(int[] gradientColors, float[] gradientPositions) {
        // Fill and gradient can both be on; fillArea then uses the gradient shader to paint the
        // area.
        hasGradient = true;
        this.gradientColors = gradientColors;
        this.gradientPositions = gradientPositions;
        return this;
    }

    /**
     * 设置绘制的结束下标
     */
    public LineSet setEndIndex(int endIndex) {
        // The check uses the current size, so set the end index after adding points; an oversized
        // value is logged and stored anyway.
        if (endIndex > size()) {
            Log.e("chart.model.LineSet", "Index cannot be greater than the set's size.", new IllegalArgumentException());
        }
        this.endIndex = endIndex;
        return this;
    }

    /**
     * 设置所有点的透明度
     *
     * @param alpha 透明度
     */
    public LineSet setAlpha(int alpha) {
        // Applies only to points present now; points added later keep their own alpha.
        for (ChartEntry entry : getEntries()) {
            entry.setAlpha(alpha);
        }
        return this;
    }

    /**
     * 点边框宽度
     */
    public LineSet setPointStrokeWidth(float strokeWidth) {
        // Every entry must be a Point or the cast throws; as with setAlpha, only current points
        // are changed.
        for (ChartEntry entry : getEntries()) {
            ((Point) entry).setOutlineStrokeWidth(strokeWidth);
        }
        return this;
    }

    /**
     * 点半径
     *
     * @param radius 半径大小
     */
    public LineSet setPointRadius(float radius) {
        for (ChartEntry entry : getEntries()) {
            ((Point) entry).setRadius(radius);
        }
        return this;
    }

    /**
     * 点颜色
     *
     * @param color 颜色
     */
    public LineSet setPointColor(int color) {
        for (ChartEntry entry : getEntries()) {
            ((Point) entry).setColor(color);
        }
        return this;
    }

}
