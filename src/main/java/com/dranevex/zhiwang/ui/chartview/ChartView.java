/*
 * Lays out and draws a chart from a list of ChartSets on every onDraw. layoutChart fixes the
 * bounds, the value range, the axis labels and each entry's screen coordinates, then asks the
 * subclass for touch regions. onDraw then paints the grid, axes, the subclass's data and any touch
 * highlight. Touches map a finger position to an entry index through those regions, falling back
 * to the nearest x, and changes are reported to a listener. The fluent setters only store
 * settings; apply or refresh starts the redraw that uses them.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranevex.zhiwang.R;

import java.util.ArrayList;

/**
 * 图表视图的基类：布局坐标轴与数据条目的屏幕坐标，绘制网格、轴线与标签，处理触摸高亮；
 * 数据本身由子类在 {@link #draw(Canvas, ArrayList)} 中绘制
 */
public abstract class ChartView extends View {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public enum GridType {
        FULL, VERTICAL, HORIZONTAL, NONE
    }

    /**
     * An empty list means onDraw draws nothing and touches go to View's default handling.
     */
    protected ArrayList<ChartSet> data = new ArrayList<>();
    final Style style;
    final XController horizontalController;
    final YController verticalController;
    /**
     * Custom texts for the value-axis labels, used by index in place of the numbers.
     */
    ArrayList<String> yLabels;
    boolean clipLabels;

    private Orientation orientation = Orientation.VERTICAL;
    private GridType gridType = GridType.NONE;
    private int chartPaddingLeft, chartPaddingTop;
    private boolean fixedRange, overlay, clipped;
    private float chartTop, chartBottom, chartLeft, chartRight;
    private float innerChartTop, innerChartBottom, innerChartLeft, innerChartRight;
    /**
     * One list of regions per set, rebuilt by buildRegions on each layout and used to hit-test
     * touches.
     */
    private ArrayList<ArrayList<Region>> regions = new ArrayList<>();
    /**
     * Index of the highlighted entry, or -1 when no finger is down.
     */
    private int touchIndex = -1;
    private TouchHighlightRender touchHighlightRender;
    private OnTouchIndexChangedListener onTouchIndexChangedListener;

    public ChartView(Context context) {
        super(context);
        style = new Style();
        horizontalController = new XController(this);
        verticalController = new YController(this);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute array is shared by the style and both controllers, and is recycled only
        // after all three are built.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChartAttrs, 0, 0);
        style = new Style(typedArray);
        horizontalController = new XController(this, typedArray);
        verticalController = new YController(this, typedArray);
        typedArray.recycle();
    }

    public abstract void draw(Canvas canvas, ArrayList<ChartSet> data);

    public abstract ArrayList<ArrayList<Region>> buildRegions(ArrayList<ChartSet> data);

    protected boolean isTouchIndexValid(int touchIndex) {
        // An index is checked only against the first set's size.
        return touchIndex >= 0 && !data.isEmpty() && touchIndex < data.get(0).size();
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public ArrayList<ChartSet> getData() {
        return data;
    }

    public void addSet(ChartSet set) {
        data.add(set);
    }

    public void setChartSets(ArrayList<ChartSet> sets) {
        // The caller's list is kept as it is, not copied, so clearData later empties it as well.
        data = sets;
    }

    public void setYLabels(ArrayList<String> labels) {
        yLabels = labels;
    }

    public void clearData() {
        data.clear();
        yLabels = null;
        // Unlike clearLines, this also drops the custom labels and the touch highlight.
        touchIndex = -1;
        invalidate();
    }

    public void clearLines() {
        data.clear();
        invalidate();
    }

    public void clearMarks() {
        for (ChartSet set : data) {
            for (ChartEntry entry : set.getEntries()) {
                if (entry instanceof Point) {
                    ((Point) entry).mark = null;
                }
            }
        }
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void refresh() {
        // requestLayout covers size changes; the chart itself is laid out again in onDraw.
        requestLayout();
        invalidate();
    }

    /**
     * 清除数据；带动画时先淡出再清除
     */
    public void dismiss(Animation animation) {
        if (animation == null) {
            clearData();
            return;
        }
        // Alpha is restored after clearing, so data set later is visible again.
        animate().alpha(0f).setDuration(animation.duration).withEndAction(() -> {
            clearData();
            setAlpha(1f);
        });
    }

    public void setOnTouchIndexChangedListener(OnTouchIndexChangedListener listener) {
        onTouchIndexChangedListener = listener;
    }

    public ChartView setGrid(GridType gridType, Paint paint) {
        this.gridType = gridType;
        style.gridPaint = paint;
        return this;
    }

    public ChartView setAxisRange(int min, int max, int step) {
        // These values are only a starting range: unless setFixedRange(true) is set, layout widens
        // them to fit the data, and the widened values stay for later draws.
        verticalController.minLabelValue = min;
        verticalController.maxLabelValue = max;
        verticalController.step = step;
        return this;
    }

    public ChartView setLabelPosition(AxisController.LabelPosition position) {
        verticalController.labelsPositioning = position;
        return this;
    }

    public ChartView setShowLabels(boolean show) {
        if (!show) {
            verticalController.labelsPositioning = AxisController.LabelPosition.NONE;
            horizontalController.labelsPositioning = AxisController.LabelPosition.NONE;
        } else {
            horizontalController.labelsPositioning = AxisController.LabelPosition.OUTSIDE;
            // Showing labels forces the horizontal axis labels outside, but keeps an inside
            // position on the vertical axis.
            if (verticalController.labelsPositioning == AxisController.LabelPosition.NONE) {
                verticalController.labelsPositioning = AxisController.LabelPosition.OUTSIDE;
            }
        }
        return this;
    }

    public ChartView setLabelColor(int color) {
        style.labelsPaint.setColor(color);
        return this;
    }

    public ChartView setShowBorder(boolean show) {
        horizontalController.hasAxis = show;
        verticalController.hasAxis = show;
        return this;
    }

    public ChartView setBorderWidth(float width) {
        style.axisThickness = width;
        style.axisPaint.setStrokeWidth(width);
        return this;
    }

    public ChartView setBorderColor(int color) {
        style.axisPaint.setColor(color);
        return this;
    }

    public ChartView setPaddingLeft(int padding) {
        chartPaddingLeft = padding;
        return this;
    }

    public ChartView setPaddingTop(int padding) {
        chartPaddingTop = padding;
        return this;
    }

    public ChartView setClipLabels(boolean clipLabels) {
        this.clipLabels = clipLabels;
        return this;
    }

    /**
     * 为 false 时，坐标范围向外扩展到能容纳全部数据
     */
    public ChartView setFixedRange(boolean fixedRange) {
        this.fixedRange = fixedRange;
        return this;
    }

    /**
     * 为 true 时网格画在数据之上
     */
    public ChartView setOverlay(boolean overlay) {
        this.overlay = overlay;
        return this;
    }

    /**
     * 在有标签的横坐标处画竖向分隔线
     */
    public ChartView setSeparatorPaint(Paint paint) {
        style.separatorPaint = paint;
        return this;
    }

    /**
     * 为 true 时数据不画到横轴之下
     */
    public ChartView setClipped(boolean clipped) {
        this.clipped = clipped;
        return this;
    }

    public ChartView setTouchHighlightRender(TouchHighlightRender render) {
        touchHighlightRender = render;
        return this;
    }

    public void apply() {
        // The fluent setters do not redraw on their own; call this after them.
        invalidate();
    }

    public float getChartTop() {
        return chartTop;
    }

    public float getChartBottom() {
        return chartBottom;
    }

    public float getChartLeft() {
        return chartLeft;
    }

    float getChartRight() {
        return chartRight;
    }

    public float getInnerChartTop() {
        return innerChartTop;
    }

    public float getInnerChartBottom() {
        return innerChartBottom;
    }

    public float getInnerChartLeft() {
        return innerChartLeft;
    }

    public float getInnerChartRight() {
        return innerChartRight;
    }

    /**
     * 计算图表边界、坐标轴与每个条目的屏幕坐标
     */
    private void layoutChart() {
        chartTop = getPaddingTop() + chartPaddingTop;
        // Outer bounds are the view's padding plus the chart's own left and top padding.
        chartBottom = getHeight() - getPaddingBottom();
        chartLeft = getPaddingLeft() + chartPaddingLeft;
        chartRight = getWidth() - getPaddingRight();

        // In VERTICAL orientation the vertical axis carries values and the horizontal axis carries
        // labels; HORIZONTAL swaps the two.
        verticalController.handleValues = orientation == Orientation.VERTICAL;
        horizontalController.handleValues = orientation == Orientation.HORIZONTAL;
        if (!fixedRange) {
            extendRangeToData();
        }
        // Guarantees at least two value labels: min 0, max 0 and step 10 raise max to 10.
        if (verticalController.maxLabelValue < verticalController.minLabelValue + verticalController.step) {
            verticalController.maxLabelValue = verticalController.minLabelValue + verticalController.step;
        }

        horizontalController.defineLabels();
        innerChartTop = chartTop;
        // The vertical axis is laid out before the inner left edge is read from it.
        verticalController.axisPosition = 0;
        verticalController.layoutAxis();
        innerChartLeft = verticalController.getAxisX();
        innerChartRight = chartRight;
        // innerChartBottom is where clipping, vertical grid lines and separators end.
        innerChartBottom = horizontalController.getAxisY();

        for (ChartSet set : data) {
            int size = set.size();
            for (int i = 0; i < size; i++) {
                // Each set spreads its own entries evenly across the inner width: five entries
                // between 40 and 440 land at 40, 140, 240, 340 and 440, and a single entry sits at
                // the centre.
                float x = size > 1
                        ? innerChartLeft + i * (innerChartRight - innerChartLeft) / (size - 1)
                        : (innerChartLeft + innerChartRight) / 2;
                ChartEntry entry = set.getEntry(i);
                entry.setCoordinates(x, verticalController.valueToPixel(i, entry.value));
            }
        }
        // Regions are rebuilt from the freshly laid-out entries on each layout.
        regions = buildRegions(data);
    }

    private void extendRangeToData() {
        int step = verticalController.step;
        for (ChartSet set : data) {
            for (ChartEntry entry : set.getEntries()) {
                // Moves the bounds outward by whole steps until each value fits: with min 0, max
                // 100 and step 20, a value of -15 moves min to -20 and a value of 130 moves max to
                // 140.
                while (entry.value < verticalController.minLabelValue) {
                    verticalController.minLabelValue -= step;
                }
                while (entry.value > verticalController.maxLabelValue) {
                    verticalController.maxLabelValue += step;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        // Layout runs on every draw, so changes to size, data and settings apply without a
        // separate layout pass.
        layoutChart();
        if (!overlay) {
            drawGrid(canvas);
        }
        verticalController.drawAxis(canvas);
        horizontalController.drawAxis(canvas);
        if (clipped) {
            canvas.save();
            // Clips away everything below the horizontal axis line while the subclass draws its
            // data.
            canvas.clipRect(0, 0, getWidth(), innerChartBottom);
        }
        draw(canvas, data);
        if (clipped) {
            canvas.restore();
        }
        if (overlay) {
            drawGrid(canvas);
        }
        // The highlight is drawn last, so it sits above the data and the grid.
        if (touchHighlightRender != null && touchIndex >= 0 && isTouchIndexValid(touchIndex)) {
            touchHighlightRender.draw(canvas, this, touchIndex);
        }
    }

    private void drawGrid(Canvas canvas) {
        // Horizontal grid lines follow the vertical axis's label positions.
        if ((gridType == GridType.HORIZONTAL || gridType == GridType.FULL) && style.gridPaint != null) {
            for (float y : verticalController.labelsPos) {
                canvas.drawLine(innerChartLeft, y, innerChartRight, y, style.gridPaint);
            }
        }
        // Vertical lines use the grid paint for VERTICAL or FULL grids and the separator paint
        // otherwise; in both cases they are drawn only at first-set entries that have a label.
        Paint verticalPaint = style.separatorPaint;
        if (gridType == GridType.VERTICAL || gridType == GridType.FULL) {
            verticalPaint = style.gridPaint;
        }
        if (verticalPaint != null) {
            for (ChartEntry entry : data.get(0).getEntries()) {
                if (!TextUtils.isEmpty(entry.label)) {
                    canvas.drawLine(entry.getX(), innerChartTop, entry.getX(), innerChartBottom, verticalPaint);
                }
            }
        }
    }

    /**
     * 触摸点所在条目的下标：先找包含触摸点的区域，否则取横坐标最近的条目
     */
    private int findTouchIndex(float x, float y) {
        // This relies on the last layout; before the first draw the regions are empty and every x
        // is 0, so the fallback picks index 0.
        for (ArrayList<Region> setRegions : regions) {
            for (int i = 0; i < setRegions.size(); i++) {
                if (setRegions.get(i).contains((int) x, (int) y)) {
                    // The index returned is within the set whose region matched; sets are checked
                    // in order.
                    return i;
                }
            }
        }
        ChartSet set = data.get(0);
        int nearest = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < set.size(); i++) {
            // The fallback is the first set's nearest entry by x; ties keep the lower index,
            // because the comparison is strict.
            float d = Math.abs(set.getEntry(i).getX() - x);
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = findTouchIndex(event.getX(), event.getY());
                // The listener hears only about a change to a valid new index, not about every
                // move event.
                if (index != touchIndex && isTouchIndexValid(index)) {
                    touchIndex = index;
                    if (onTouchIndexChangedListener != null) {
                        onTouchIndexChangedListener.onTouchIndexChanged(index);
                    }
                    invalidate();
                }
                if (getParent() != null) {
                    // Stops parent views, such as scroll containers, from taking the gesture while
                    // the finger moves over the chart.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the highlight and reports the end once, and only if
                // something was highlighted.
                if (touchIndex >= 0) {
                    touchIndex = -1;
                    if (onTouchIndexChangedListener != null) {
                        onTouchIndexChangedListener.onTouchEnded();
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }
        super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view whenever data exists.
        return true;
    }

    /**
     * 坐标轴、标签与网格的画笔
     */
    class Style {
        float axisThickness = Tools.dpToPx(1);
        final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint labelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint gridPaint;
        Paint separatorPaint;

        Style() {
            init(Color.BLACK, Color.BLACK, Tools.dpToPx(12));
        }

        Style(TypedArray typedArray) {
            // The thickness is read before init, so the axis stroke width uses the attribute's
            // value.
            axisThickness = typedArray.getDimension(R.styleable.ChartAttrs_chart_axisThickness, axisThickness);
            init(typedArray.getColor(R.styleable.ChartAttrs_chart_axisColor, Color.BLACK),
                    typedArray.getColor(R.styleable.ChartAttrs_chart_labelColor, Color.BLACK),
                    typedArray.getDimension(R.styleable.ChartAttrs_chart_fontSize, Tools.dpToPx(12)));
        }

        private void init(int axisColor, int labelColor, float fontSize) {
            axisPaint.setStyle(Paint.Style.STROKE);
            axisPaint.setColor(axisColor);
            axisPaint.setStrokeWidth(axisThickness);
            labelsPaint.setStyle(Paint.Style.FILL);
            labelsPaint.setColor(labelColor);
            labelsPaint.setTextSize(fontSize);
        }
    }
}
