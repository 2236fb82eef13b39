/*
 * Turns a NetValueTag into line sets for the chart view. Each value is mapped onto a 0..steps
 * scale as (value - lowest) / ((highest - lowest) / steps), matching the axis range set on the
 * view. For example, lowest 1.0, highest 1.2 and steps 4 give a step of 0.05, so 1.1 plots at 2.0.
 * renderChart draws one line per category, with marks taken from a point-by-category matrix, then
 * styles the grid and calls show(). renderBaseLine draws one line from each point's first value,
 * marks only its last drawn point, and styles and applies its own grid. Both call dismiss(null)
 * first when the view already holds data.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Category;
import com.dranevex.zhiwang.bean.DateValuePair;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.NetValueTag;
import com.dranevex.zhiwang.ui.chartview.AxisController;
import com.dranevex.zhiwang.ui.chartview.ChartSet;
import com.dranevex.zhiwang.ui.chartview.ChartView;
import com.dranevex.zhiwang.ui.chartview.LineChartTouchHighlightRender;
import com.dranevex.zhiwang.ui.chartview.LineChartView;
import com.dranevex.zhiwang.ui.chartview.LineSet;
import com.dranevex.zhiwang.ui.chartview.Mark;
import com.dranevex.zhiwang.ui.chartview.Point;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ChartViewUtil {
    /**
     * Returns without drawing when the context, view, data or categories are missing, or when the
     * data is empty. The order matters: old data is dismissed, the sets and Y labels are
     * installed, the grid is styled, and only then does show() draw.
     */
    public static void renderChart(Context context, LineChartView chartView, NetValueTag netValueTag) {
        if (context == null || chartView == null || netValueTag == null || netValueTag.data == null || netValueTag.data.isEmpty() || netValueTag.categories == null) {
            return;
        }
        if (chartView.getData() != null && !chartView.getData().isEmpty()) {
            chartView.dismiss(null);
        }
        renderCategoryLines(context, chartView, netValueTag);
        applyGridStyle(context, chartView, netValueTag);
        chartView.show();
    }

    /**
     * Draws one line from the first value of each data point and stops at the first point with no
     * values. Unlike renderChart, it ends with apply() rather than show().
     */
    public static void renderBaseLine(Context context, LineChartView chartView, NetValueTag netValueTag) {
        if (context == null || chartView == null || netValueTag == null || netValueTag.data == null || netValueTag.data.isEmpty() || netValueTag.categories == null) {
            return;
        }

        double step = (netValueTag.highest - netValueTag.lowest) / netValueTag.steps;

        if (chartView.getData() != null && !chartView.getData().isEmpty()) {
            chartView.dismiss(null);
        }

        chartView.clearData();

        List<DateValuePair> pairs = netValueTag.data;

        String[] labels = buildSparseDateLabels(netValueTag);
        float[] values = new float[pairs.size()];

        // index of the first point without a value, or -1 when every point has one
        int endIndex = -1;
        for (int i = 0; i < pairs.size(); i++) {
            if (pairs.get(i).values == null || pairs.get(i).values.isEmpty()) {
                endIndex = i;
                break;
            }
            double d = StringUtil.parseDoubleOrZero(pairs.get(i).values.get(0));
            values[i] = (float) ((d - netValueTag.lowest) / step);
        }

        Mark[] marks = new Mark[pairs.size()];


        // Only the last drawn point gets a mark, and it shows that point's raw value text.
        int lastIndex = endIndex >= 0 ? endIndex - 1 : marks.length - 1;
        // When the very first point lacks a value, lastIndex is -1 and no mark is placed.
        for (int i = 0; i < marks.length; i++) {
            if (i == lastIndex) {
                Mark mark = new Mark();
                mark.text = pairs.get(i).values.get(0);
                mark.backgroundColor = Util.getColorSafe(context, R.color.brown_deep);
                mark.textColor = Util.getColorSafe(context, R.color.white);


                marks[i] = mark;
            } else {
                marks[i] = null;
            }
        }

        LineSet dataSet = new LineSet(labels, values, marks);
        dataSet.setLineColor(Util.getColorSafe(context, R.color.brown_deep))
                .setLineThickness(2)
                .setAlpha(Util.getColorSafe(context, R.color.white))
                .setPointStrokeWidth(6)
                .setFillColor(Util.getColorSafe(context, R.color.brown_shallow))
                .setPointColor(Util.getColorSafe(context, R.color.brown_deep))
                .setPointRadius(3)
                .setMarkOffsetY(context.getResources().getDimensionPixelOffset(R.dimen.dp_8))
                .setMarkPadding(context.getResources().getDimensionPixelOffset(R.dimen.dp_4))
                .setSmooth(true)
                .setCornerRadius(context.getResources().getDimensionPixelOffset(R.dimen.dp_2))
                .setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_11));

        // Set only when a gap was found; otherwise the set keeps its full length.
        if (endIndex >= 0) {
            dataSet.setEndIndex(endIndex);
        }

        chartView.addSet(dataSet);

        Paint gridPaint = new Paint();
        gridPaint.setColor(Util.getColorSafe(context, R.color.chart_view_grid_color));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);

        // Uses a vertical grid with labels and border hidden, and an axis over the same 0..steps
        // scale the values were mapped onto.
        chartView.setGrid(ChartView.GridType.VERTICAL, gridPaint).setAxisRange(0, netValueTag.steps, 1).setLabelPosition(AxisController.LabelPosition.NONE).setShowBorder(false).setShowLabels(false).setLabelColor(Util.getColorSafe(context, R.color.bt_disable)).setBorderWidth(2).setPaddingLeft(20).setPaddingTop(12).setBorderColor(Util.getColorSafe(context, R.color.c_light_grey)).apply();
    }

    /**
     * Builds one LineSet per category. Value i of each data point feeds category i, and a
     * category's line stops at the first point whose values list is missing or too short.
     */
    private static void renderCategoryLines(Context context, ChartView chartView, NetValueTag netValueTag) {
        List<DateValuePair> pairs = netValueTag.data;
        double step = (netValueTag.highest - netValueTag.lowest) / netValueTag.steps;

        int valuesLength = pairs.size();

        String[] labels = buildDateLabels(netValueTag);
        float[] values;

        KeyValue[][] keyValueTable = buildMarkMatrix(netValueTag);

        ArrayList<ChartSet> chartSets = new ArrayList<>();
        for (int i = 0; i < netValueTag.categories.size(); i++) {
            values = new float[valuesLength];
            // index of the first point without a value, or -1 when every point has one
            int endIndex = -1;

            for (int j = 0; j < valuesLength; j++) {
                if (pairs.get(j).values != null && i < pairs.get(j).values.size()) {
                    double d = StringUtil.parseDoubleOrZero(pairs.get(j).values.get(i));
                    values[j] = (float) ((d - netValueTag.lowest) / step);
                } else {
                    endIndex = j;
                    break;
                }
            }

            Category category = netValueTag.categories.get(i);

            // A null category falls back to the b_grey colour; otherwise line_color is parsed by
            // Util.parseHexColor.
            int lineColor = Util.getColorSafe(context, R.color.b_grey);
            if (category != null) {
                lineColor = Util.parseHexColor(category.line_color);
            }
            int pointColor = Util.getColorSafe(context, R.color.white);

            Mark[] marks = buildMarks(keyValueTable, i);

            Mark mark = findFirstMark(marks);
            // The set's alpha colour is the first mark's background when it has one, else the line
            // colour.
            int alpha = lineColor;
            if (mark != null && mark.backgroundColor != 0) {
                alpha = mark.backgroundColor;
            }

            LineSet dataSet = new LineSet(labels, values, marks);
            dataSet.setLineColor(lineColor)
                    .setLineThickness(2)
                    .setAlpha(alpha)
                    .setPointStrokeWidth(6)
                    .setPointColor(pointColor)
                    .setPointRadius(2)
                    .setMarkOffsetY(context.getResources().getDimensionPixelOffset(R.dimen.margin_8))
                    .setMarkPadding(context.getResources().getDimensionPixelOffset(R.dimen.dp_4))
                    .setSmooth(true)
                    .setCornerRadius(context.getResources().getDimensionPixelOffset(R.dimen.dp_2))
                    .setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_11))
                    .setHasArrow(true)
                    .setArrowHeight(context.getResources().getDimensionPixelOffset(R.dimen.margin_5))
                    .setArrowWidth(context.getResources().getDimensionPixelOffset(R.dimen.margin_5));

            if (endIndex >= 0) {
                dataSet.setEndIndex(endIndex);
            }

            // A point is visible only where the mark matrix has an entry for this category. It
            // takes that mark's background colour when one was parsed.
            for (int k = 0; k < dataSet.size(); k++) {
                if (keyValueTable[k][i] != null) {
                    ((Point) dataSet.getEntry(k)).setVisible(true);
                    if (marks[k] != null && marks[k].backgroundColor != 0) {
                        ((Point) dataSet.getEntry(k)).setColor(marks[k].backgroundColor);
                    }
                } else {
                    ((Point) dataSet.getEntry(k)).setVisible(false);
                }
            }

            // Emphasized categories ("1") get a thicker line and a gradient and are appended. All
            // others are inserted at the front, which reverses their order, so emphasized sets
            // come after every other set.
            if (category != null && TextUtils.equals(category.emphasize, "1")) {
                dataSet.setLineThickness(4);
                dataSet.setGradient(new int[]{
                        Util.getColorSafe(context, R.color.chart_shadow_start_color),
                        Util.getColorSafe(context, R.color.chart_shadow_end_color)
                }, null);
                chartSets.add(dataSet);
            } else {
                chartSets.add(0, dataSet);
            }
        }

        chartView.setChartSets(chartSets);
        chartView.setYLabels(buildYLabels(netValueTag, true));
    }

    /**
     * Returns the line's first non-null mark, or null when the line has none.
     */
    private static Mark findFirstMark(Mark[] marks) {
        for (Mark mark : marks) {
            if (mark != null) {
                return mark;
            }
        }
        return null;
    }

    /**
     * Produces steps + 1 labels, each lowest + i * step formatted to two decimals with the tag's
     * unit appended. When isShowItem0 is false, the bottom label is empty. Example: lowest 1.0,
     * step 0.05, steps 4 and unit "%" give "1.00%" through "1.20%".
     */
    private static ArrayList<String> buildYLabels(NetValueTag netValueTag, boolean isShowItem0) {
        double step = (netValueTag.highest - netValueTag.lowest) / netValueTag.steps;
        DecimalFormat df = new DecimalFormat("0.00");
        ArrayList<String> labels = new ArrayList<>();
        String unit = StringUtil.objectToString(netValueTag.unit);
        for (int i = 0; i <= netValueTag.steps; i++) {
            if (i != 0 || isShowItem0) {
                labels.add(df.format(netValueTag.lowest + i * step) + unit);
            } else {
                labels.add("");
            }
        }
        return labels;

    }

    /**
     * Example: with 5 points, indices 0, 2 and 4 get dates; with 4 points, indices 0, 2 and 3 do.
     * Every other index gets an empty string.
     */
    private static String[] buildDateLabels(NetValueTag netValueTag) {
        int dataNum = netValueTag.data.size();
        String[] labels = new String[dataNum];

        for (int i = 0; i < dataNum; i++) {
            if (i == 0 || i == dataNum - 1 || i == dataNum/2) { // 第一个、最后一个、中间一个日期显示
                labels[i] = StringFormatUtil.formatDate(netValueTag.data.get(i).date);
            } else {
                labels[i] = "";
            }
        }
        return labels;
    }

    /**
     * Places month-day dates at the indices from sampleIndices: every index for up to 7 points,
     * and seven spread-out indices beyond that.
     */
    private static String[] buildSparseDateLabels(NetValueTag netValueTag) {
        int dataNum = netValueTag.data.size();
        int[] sampleIndices = sampleIndices(0, dataNum - 1);
        String[] labels = new String[dataNum];

        for (int i = 0; i < dataNum; i++) {
            if (containsIndex(i, sampleIndices)) {
                labels[i] = StringFormatUtil.formatDateMonthDay(netValueTag.data.get(i).date);
            } else {
                labels[i] = "";
            }
        }
        return labels;
    }

    /**
     * Builds a points-by-categories table. Each KeyValue mark on a point goes into the column
     * given by its id parsed as an int, and a later mark with the same id replaces an earlier one.
     * Points without marks leave their row empty, and an empty cell means no mark.
     */
    private static KeyValue[][] buildMarkMatrix(NetValueTag netValueTag) {
        int valuesLength = netValueTag.data.size();
        KeyValue[][] keyValueTable = new KeyValue[valuesLength][netValueTag.categories.size()];

        for (int i = 0; i < valuesLength; i++) {
            KeyValue[] marks = netValueTag.data.get(i).marks;
            if (marks == null) {
                continue;
            }
            for (KeyValue kv : marks) {
                int index = StringUtil.parseIntOrZero(kv.id);
                keyValueTable[i][index] = kv;
            }
        }
        return keyValueTable;

    }

    /**
     * Turns one column of the matrix into one Mark per point, with the entry's key as text in
     * white. The extra field is read as a colour with or without a leading '#'; an empty extra
     * leaves backgroundColor at 0, which callers treat as no colour.
     */
    private static Mark[] buildMarks(KeyValue[][] keyValueTable, int index) {

        Mark[] marks = new Mark[keyValueTable.length];
        for (int j = 0; j < marks.length; j++) {
            if (keyValueTable[j][index] != null) {
                Mark mark = new Mark();
                mark.text = keyValueTable[j][index].key;
                String extra = keyValueTable[j][index].extra;
                if (!TextUtils.isEmpty(extra) && !extra.startsWith("#")) {
                    mark.backgroundColor = Color.parseColor("#" + extra);
                }

                if (!TextUtils.isEmpty(extra) && extra.startsWith("#")) {
                    mark.backgroundColor = Color.parseColor("" + extra);
                }

                mark.textColor = 0xFFFFFFFF;

                marks[j] = mark;
            } else {
                marks[j] = null;
            }
        }
        return marks;
    }

    /**
     * Sets a dashed horizontal grid, a dashed separator, a fixed clipped 0..steps range and a
     * touch highlight with a dark line and a white-outlined dot. It neither applies nor shows;
     * renderChart calls show() afterwards.
     */
    private static void applyGridStyle(Context context, ChartView chartView, NetValueTag netValueTag) {
        Paint gridPaint = new Paint();
        gridPaint.setColor(Util.getColorSafe(context, R.color.color_d9dbdb));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 2, 4, 2}, 0));

        Paint keyEdgePaint = new Paint();
        keyEdgePaint.setColor(Util.getColorSafe(context, R.color.v_divider));
        keyEdgePaint.setStyle(Paint.Style.STROKE);
        keyEdgePaint.setAntiAlias(true);
        keyEdgePaint.setStrokeWidth(1);
        keyEdgePaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));

        LineChartTouchHighlightRender touchHighlightRender = new LineChartTouchHighlightRender.Builder()
                .setStrokeWidth(1)
                .setLineColor(Util.getColorSafe(context, R.color.color_363636))
                .setRadius(6)
                .setDotColor(Util.getColorSafe(context, R.color.color_363636))
                .setOutlineStrokeWidth(2)
                .setOutlineColor(Util.getColorSafe(context, R.color.white))
                .build();

        chartView.setGrid(ChartView.GridType.HORIZONTAL, gridPaint).
                setAxisRange(0, netValueTag.steps, 1)
                .setShowLabels(false)
                .setShowBorder(false)
                .setPaddingLeft(context.getResources().getDimensionPixelOffset(R.dimen.margin_15))
                .setPaddingTop(context.getResources().getDimensionPixelOffset(R.dimen.margin_20))
                .setClipLabels(true)
                .setFixedRange(true)
                .setBorderColor(Util.getColorSafe(context, R.color.color_666666))
                .setOverlay(false).setSeparatorPaint(keyEdgePaint)
                .setClipped(true).setTouchHighlightRender(touchHighlightRender);
    }

    /**
     * Returns the evenly spaced indices, or every index from low to high when the range is too
     * short to sample. When high is below low, the result is empty.
     */
    private static int[] sampleIndices(int low, int high) {
        int[] ret = evenlySpacedIndices(low, high);
        if (ret == null) {
            ret = new int[high - low + 1];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = low + i;
            }
        }
        return ret;
    }

    /**
     * Returns null when the range is invalid or holds fewer than 8 indices. Example: 0..9 has n =
     * 10 and a spacing of 10/6 ≈ 1.667, giving 0, 1, 3, 5, 6, 8 and then 9.
     */
    private static int[] evenlySpacedIndices(int start, int end) {
        if (start < 0 || start > end || end - start < 7) {
            return null;
        }

        int size = 6; // 选取 7 个均匀分布的下标，最后一个固定为 end
        int n = end - start + 1;
        double space = n / (double) size;

        int[] ret = new int[size + 1];
        for (int i = 0; i < size; i++) {
            ret[i] = (int) (start + i * space);
        }
        ret[size] = end;

        return ret;
    }

    /**
     * Searches linearly; a null array contains nothing.
     */
    private static boolean containsIndex(int index, int[] indices) {
        if (indices != null) {
            for (int i : indices) {
                if (index == i) {
                    return true;
                }
            }
        }

        return false;
    }
}
