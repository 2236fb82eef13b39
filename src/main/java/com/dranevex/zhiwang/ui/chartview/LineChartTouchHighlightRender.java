/*
 * Draws the touch highlight for a line chart: a vertical line at the touched entry's X, spanning
 * the inner chart area, then a filled dot ringed by an outline at that entry in every data set.
 * The vertical line's X always comes from the first data set. Instances can only be made through
 * the nested Builder, which writes the fields directly. On each draw call, initDefaults fills any
 * field still unset, and one shared Paint is reconfigured before each shape.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * {@link TouchHighlightRender}的模范实现
 */
public class LineChartTouchHighlightRender implements TouchHighlightRender {
    private Paint paint;
    /**
     * 线宽
     */
    private float strokeWidth;
    /**
     * 垂线颜色
     */
    private int lineColor;
    /**
     * 曲线点半径
     */
    private float radius;
    /**
     * 曲线点颜色
     */
    private int dotColor;
    /**
     * 曲线点外框线宽
     */
    private float outlineStrokeWidth;
    /**
     * 曲线点外框颜色
     */
    private int outlineColor;

    /**
     * Private, so instances can only come from Builder.
     */
    private LineChartTouchHighlightRender() {
    }

    /**
     * Zero or negative values count as unset, so a color of 0 (fully transparent) is always
     * replaced. outlineStrokeWidth is derived after radius is settled, so the default radius 6
     * gives a ring width of 3. Running this on every draw repeats nothing harmful, because values
     * already set are left alone.
     */
    private void initDefaults() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if (strokeWidth <= 0) {
            strokeWidth = 2;
        }
        if (lineColor == 0) {
            lineColor = 0xff000000;
        }
        if (radius <= 0) {
            radius = 6;
        }
        if (dotColor == 0) {
            dotColor = 0xffff0000;
        }
        if (outlineStrokeWidth <= 0) {
            outlineStrokeWidth = radius / 2;
        }
        if (outlineColor == 0) {
            outlineColor = 0xffffffff;
        }
    }

    @Override
    public void draw(Canvas canvas, ChartView chartView, int touchIndex) {
        if (chartView.getData() == null || chartView.getData().isEmpty() ||
                touchIndex < 0) {
            // 如果数据不可用或触发位置尚未确定，则跳过绘制
            return;
        }
        initDefaults();
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(lineColor);
        // touchIndex must be a valid entry index in every set, but the line's position is read
        // from set 0 only.
        float X = chartView.getData().get(0).getEntry(touchIndex).getX();
        canvas.drawLine(X, chartView.getInnerChartBottom(), X, chartView.getInnerChartTop(), paint);

        for (ChartSet chartSet : chartView.getData()) {
            X = chartSet.getEntry(touchIndex).getX();
            float Y = chartSet.getEntry(touchIndex).getY();
            drawDot(canvas, X, Y);
            // The outline is drawn after the dot so the ring sits over the fill's edge.
            drawOutline(canvas, X, Y);
        }
    }

    private void drawDot(Canvas canvas, float x, float y) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(dotColor);
        canvas.drawCircle(x, y, radius, paint);
    }

    private void drawOutline(Canvas canvas, float x, float y) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineStrokeWidth);
        paint.setColor(outlineColor);
        canvas.drawCircle(x, y, radius, paint);
    }

    /**
     * {@link LineChartTouchHighlightRender}的建造者
     */
    public static class Builder {
        /**
         * build returns this same object, so setter calls made after build still change the
         * renderer already handed out.
         */
        private LineChartTouchHighlightRender target;

        public Builder() {
            target = new LineChartTouchHighlightRender();
            // Builder-made instances already have a Paint, so the null check in initDefaults never
            // creates one for them.
            target.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public Builder setStrokeWidth(float strokeWidth) {
            target.strokeWidth = strokeWidth;
            return this;
        }

        public Builder setLineColor(int lineColor) {
            target.lineColor = lineColor;
            return this;
        }

        public Builder setRadius(float radius) {
            target.radius = radius;
            return this;
        }

        public Builder setDotColor(int dotColor) {
            target.dotColor = dotColor;
            return this;
        }

        public Builder setOutlineStrokeWidth(float outlineStrokeWidth) {
            target.outlineStrokeWidth = outlineStrokeWidth;
            return this;
        }

        public Builder setOutlineColor(int outlineColor) {
            target.outlineColor = outlineColor;
            return this;
        }

        public LineChartTouchHighlightRender build() {
            return target;
        }
    }
}
