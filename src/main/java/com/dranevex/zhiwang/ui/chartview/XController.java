/*
 * Draws the horizontal axis line and the x labels of a ChartView. getAxisY places the axis at the
 * chart bottom, raised to leave room for labels drawn outside it. drawAxis then centers one label
 * under or over each entry of the first data set.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the axis line and labels for a {@link ChartView} on x-axis.
 */
public class XController extends AxisController {
    public XController(ChartView parent, TypedArray styles) {
        super(parent, styles);
    }

    public XController(ChartView parent) {
        super(parent);
    }

    /**
     * 横轴所在的 Y 坐标：图表底部，留出轴外标签的高度
     */
    public float getAxisY() {
        // Worked case: bottom 500, OUTSIDE labels 30 high, distLabelToAxis 10 and axis thickness 2
        // give 500 - 40 - 1 = 459.
        float y = chartView.getChartBottom();
        if (labelsPositioning == LabelPosition.OUTSIDE) {
            y -= getLabelHeight() + distLabelToAxis;
        }
        if (hasAxis) {
            // Moving up by half the thickness keeps the whole stroke, which is centered on y,
            // above the chart bottom.
            y -= chartView.style.axisThickness / 2f;
        }
        return y;
    }

    @Override
    protected void drawAxis(Canvas canvas) {
        float axisY = getAxisY();
        if (hasAxis) {
            canvas.drawLine(chartView.getInnerChartLeft(), axisY, chartView.getInnerChartRight(), axisY,
                    chartView.style.axisPaint);
        }
        // With no data there are no entry x positions, so the labels are skipped. The axis line is
        // still drawn.
        if (labelsPositioning == LabelPosition.NONE || chartView.data.isEmpty()) {
            return;
        }
        // Text is drawn from its baseline. OUTSIDE puts the baseline a gap plus one label height
        // below the axis, and INSIDE puts it a gap above the axis.
        float y = labelsPositioning == LabelPosition.OUTSIDE
                ? axisY + distLabelToAxis + getLabelHeight()
                : axisY - distLabelToAxis;
        ChartSet set = chartView.data.get(0);
        // Labels pair with entries of the first set by index. The loop stops at whichever list is
        // shorter.
        for (int i = 0; i < labels.size() && i < set.size(); i++) {
            Paint paint = chartView.style.labelsPaint;
            paint.setTextAlign(Paint.Align.CENTER);
            float x = set.getEntry(i).getX();
            if (chartView.clipLabels) {
                // 首尾标签不超出图表左右边界
                float half = paint.measureText(labels.get(i)) / 2;
                // Worked case: a label 40 px wide at entry x 5 with chart left 0 is moved to x 20,
                // so its left edge sits at 0.
                x = Math.max(chartView.getChartLeft() + half, Math.min(chartView.getChartRight() - half, x));
            }
            canvas.drawText(labels.get(i), x, y, paint);
        }
    }
}
