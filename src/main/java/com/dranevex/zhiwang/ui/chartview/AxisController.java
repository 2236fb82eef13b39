/*
 * Holds one axis's labels, their values and screen positions, which ChartView and the drawing
 * subclasses read. ChartView sets handleValues, the value range and the step before layout.
 * defineLabels then builds the labels, and defineBounds or reverseLabels spreads their positions
 * evenly.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.dranevex.zhiwang.R;

import java.util.ArrayList;

/**
 * 一条坐标轴：轴线、标签及其在屏幕上的位置
 */
public abstract class AxisController {

    public enum LabelPosition {
        NONE, INSIDE, OUTSIDE
    }

    final ChartView chartView;
    boolean hasAxis = true;
    float axisPosition;
    LabelPosition labelsPositioning = LabelPosition.OUTSIDE;
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Float> labelsPos = new ArrayList<>();
    ArrayList<Integer> labelsValues = new ArrayList<>();
    float distLabelToAxis = Tools.dpToPx(5);
    /**
     * 为 true 时此轴按数值比例布局（数值轴），否则按标签下标布局
     */
    boolean handleValues;
    int minLabelValue;
    int maxLabelValue;
    int step = 1;
    float screenStep;
    int labelCount;

    public AxisController(ChartView chartView, TypedArray styles) {
        this(chartView);
        hasAxis = styles.getBoolean(R.styleable.ChartAttrs_chart_axis, hasAxis);
        distLabelToAxis = styles.getDimension(R.styleable.ChartAttrs_chart_axisLabelsSpacing, distLabelToAxis);
        int position = styles.getInt(R.styleable.ChartAttrs_chart_labels, -1);
        // The attribute is an index into NONE, INSIDE and OUTSIDE; a missing or out-of-range value
        // keeps OUTSIDE.
        if (position >= 0 && position < LabelPosition.values().length) {
            labelsPositioning = LabelPosition.values()[position];
        }
    }

    public AxisController(ChartView chartView) {
        this.chartView = chartView;
    }

    /**
     * 数值轴：从 minLabelValue 到 maxLabelValue 每 step 一个标签，文字可由自定义标签替换；
     * 标签轴：取第一组数据各条目的标签
     */
    void defineLabels() {
        labelsValues.clear();
        labels.clear();
        if (handleValues) {
            // min 0, max 90 and step 25 give 0, 25, 50 and 75: no value ever passes max.
            for (int v = minLabelValue; v <= maxLabelValue; v += step) {
                labelsValues.add(v);
            }
            ArrayList<String> custom = chartView.yLabels;
            for (int i = 0; i < labelsValues.size(); i++) {
                // Custom labels replace the texts by index; extra custom labels are ignored, and
                // missing ones fall back to the number.
                if (custom != null && i < custom.size()) {
                    labels.add(custom.get(i));
                } else {
                    labels.add(String.valueOf(labelsValues.get(i)));
                }
            }
        } else if (!chartView.data.isEmpty()) {
            for (ChartEntry entry : chartView.data.get(0).getEntries()) {
                // A null label becomes an empty string, so label indexes stay aligned with entry
                // indexes.
                labels.add(entry.label == null ? "" : entry.label);
            }
        }
        labelCount = labels.size();
    }

    /**
     * 在 start 到 end 之间均匀排布标签位置，下标 0 在 start
     */
    void defineBounds(float start, float end) {
        layoutPositions(start, end);
    }

    /**
     * 按实际的上下界重新排布标签位置（轴线位置确定后调用）
     */
    void reverseLabels(float top, float bottom) {
        layoutPositions(top, bottom);
    }

    private void layoutPositions(float start, float end) {
        labelsPos.clear();
        // Five labels from 0 to 400 give a step of 100 and positions 0, 100, 200, 300 and 400; a
        // single label sits at the midpoint, and with no labels the list stays empty.
        screenStep = labelCount > 1 ? (end - start) / (labelCount - 1) : 0;
        for (int i = 0; i < labelCount; i++) {
            labelsPos.add(labelCount > 1 ? start + i * screenStep : (start + end) / 2);
        }
    }

    float getLabelHeight() {
        Rect bounds = new Rect();
        // The height of the glyph 0 stands in for every label's height.
        chartView.style.labelsPaint.getTextBounds("0", 0, 1, bounds);
        return bounds.height();
    }

    protected abstract void drawAxis(Canvas canvas);
}
