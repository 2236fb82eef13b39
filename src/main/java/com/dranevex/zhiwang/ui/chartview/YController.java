/*
 * Lays out and draws the vertical axis of a ChartView, turning data values into y pixel positions
 * and placing the axis line and its text labels. layoutAxis builds labels, then bounds, then
 * reverses positions; drawAxis and valueToPixel read those results. getLeftEdge caches its x
 * position in axisPosition, and the horizontal controller's axis y marks the bottom.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Collections;

/**
 * Draws the axis line and labels for a {@link ChartView} on y-axis.
 */
public class YController extends AxisController {
    public YController(ChartView parent, TypedArray styles) {
        super(parent, styles);
    }

    public YController(ChartView parent) {
        super(parent);
    }

    /**
     * Labels are defined first because bounds and the reversed positions are computed from them.
     */
    void layoutAxis() {
        defineLabels();
        defineBounds(chartView.getInnerChartTop(), chartView.getChartBottom());
        reverseLabels(chartView.getInnerChartTop(), getBottom());
    }

    /**
     * With handleValues, maps linearly from the horizontal axis upward: one label step in value
     * units spans screenStep pixels; e.g. axisY 500, min 0, second label 10, screenStep 50, value
     * 25 gives 375. Otherwise returns the stored position of label index axis.
     */
    float valueToPixel(int axis, double value) {
        float px;
        if (handleValues) {
            double bottom = chartView.horizontalController.getAxisY();
            px = (float) (bottom - (value - minLabelValue) * screenStep / (labelsValues.get(1) - minLabelValue));
        } else {
            px= labelsPos.get(axis);
        }
        return px;
    }

    public float getAxisX() {
        return hasAxis ? getLeftEdge() + chartView.style.axisThickness / 2f : getLeftEdge();
    }

    public float getBottom() {
        return chartView.horizontalController.getAxisY();
    }

    /**
     * A zero axisPosition means not yet computed; when labels sit outside, it adds the widest
     * measured label plus the gap.
     */
    float getLeftEdge() {
        if (axisPosition == 0) {
            axisPosition = chartView.getChartLeft();

            if (hasAxis) {
                axisPosition += chartView.style.axisThickness / 2f;
            }

            if (labelsPositioning == LabelPosition.OUTSIDE) {
                float max = 0;
                for (String text : labels) {
                    float len = chartView.style.labelsPaint.measureText(text);
                    if (len > max) {
                        max = len;
                    }
                }
                axisPosition +=  max + distLabelToAxis;
            }
        }
        return axisPosition;
    }

    float getLabelX() {
        float x = getLeftEdge();

        if (labelsPositioning == LabelPosition.INSIDE) {
            x += distLabelToAxis;

            if (hasAxis) {
                x += chartView.style.axisThickness / 2f;
            }
        } else if (labelsPositioning == LabelPosition.OUTSIDE) {
            x -= distLabelToAxis;

            if (hasAxis) {
                x -= chartView.style.axisThickness / 2f;
            }
        }
        return x;
    }

    /**
     * Canvas y grows downward, so the positions filled by the base class are flipped.
     */
    @Override
    void reverseLabels(float top, float bottom) {
        super.reverseLabels(top,bottom);
        Collections.reverse(labelsPos);  // 逆转顺序
    }

    /**
     * Using the given canvas, draws a line on the axes position and
     * text labels if given.
     *
     * @param canvas A {@link Canvas} object whereon labels are drawn.
     */
    @Override
    protected void drawAxis(Canvas canvas) {
        // Draw "y-axis" line
        if (hasAxis) {
            float bottom = chartView.horizontalController.getAxisY();

            if (chartView.horizontalController.hasAxis) {
                // Extending by half the horizontal axis thickness makes the two lines meet at the
                // corner.
                bottom += chartView.style.axisThickness / 2f;
            }
            canvas.drawLine(getLeftEdge(), chartView.getChartTop(),  // leftEdge y topEdge
                    getLeftEdge(), bottom, chartView.style.axisPaint);
        }

        if (labelsPositioning != LabelPosition.NONE) {
            // Right-aligned outside labels end at getLabelX; adding half the label height to the
            // baseline centres each label on its tick.
            chartView.style.labelsPaint.setTextAlign(labelsPositioning == LabelPosition.OUTSIDE ? Paint.Align.RIGHT : Paint.Align.LEFT);

            for (int i = 0; i < labelCount; ++i) {
                canvas.drawText(labels.get(i), getLabelX(), labelsPos.get(i) + getLabelHeight() / 2, chartView.style.labelsPaint);
            }
        }
    }
}
