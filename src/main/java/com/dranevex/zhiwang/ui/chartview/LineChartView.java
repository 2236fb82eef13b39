/*
 * Renders line-chart data sets onto a canvas and builds touch regions around their entries. For
 * each visible LineSet, draw sets up the shared line paint and draws a straight or Bezier-smoothed
 * path, filling the area beneath it first when fill or gradient is on. It then draws the points,
 * then each point's mark box, so later layers sit on top. Paints and shadow settings live in one
 * Style instance, built from the ChartAttrs attributes when an AttributeSet is given, and are
 * reconfigured per set and per point, so each step sets every paint property it relies on.
 * buildRegions and isTouchIndexValid tie touch handling to the same entries and drawing ranges.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dranevex.zhiwang.R;

import java.util.ArrayList;

/**
 * 折线图的视图渲染器
 */
public class LineChartView extends ChartView {

    private final Style style;
    /**
     * Half the side of the square hit area that buildRegions places around each entry.
     */
    private float dotRegionRadius;

    public LineChartView(Context context) {
        super(context);
        setOrientation(Orientation.VERTICAL);
        style = new Style();
        dotRegionRadius = getResources().getDimension(R.dimen.dot_region_radius);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(Orientation.VERTICAL);
        // Unlike the one-argument constructor, this one takes its shadow radius, offsets and color
        // from the ChartAttrs styleable.
        style = new Style(context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChartAttrs, 0, 0));
        dotRegionRadius = getResources().getDimension(R.dimen.dot_region_radius);
    }

    /**
     * 绘制方法
     *
     * @param canvas 画布
     * @param data   数据
     */
    @Override
    public void draw(Canvas canvas, ArrayList<ChartSet> data) {

        for (ChartSet set : data) {
            // Every set passed to this view must be a LineSet, or the cast throws.
            LineSet line = (LineSet) set;
            if (!line.isVisible()) {
                continue;
            }

            // 设置折线图的画笔颜色等属性
            style.linePaint.setColor(line.getLineColor());
            style.linePaint.setStrokeWidth(line.getLineThickness());
            // applyShadow must come after setColor, because setColor also replaces the paint's
            // alpha.
            applyShadow(style.linePaint, line.getAlpha());

            if (line.isDashed()) {
                // 设置虚线的字线段间距以及相位偏移
                style.linePaint.setPathEffect(new DashPathEffect(line.getDashIntervals(), line.getDashPhase()));
            } else {
                // The reset is needed because linePaint is shared across sets; without it a dashed
                // set would pass its dash effect on to the next solid one.
                style.linePaint.setPathEffect(null);
            }

            // 添加折线样式，直线或曲线
            if (!line.isCurved())
                drawStraightLine(canvas, line);
            else
                drawCurvedLine(canvas, line);
            // Order matters: points drawn after the line cover it, and marks drawn last cover
            // both.
            drawPoints(canvas, line);   // 绘制折线上的点
            drawMarks(canvas, line);    // 绘制点的Mark
        }
    }

    /**
     * 绘制折线上的点
     *
     * @param canvas 画布
     * @param line   折线
     */
    private void drawPoints(Canvas canvas, LineSet line) {
        // Only entries in the range startIndex up to, but not including, endIndex are drawn, and
        // each must be a Point.
        int length = line.getEndIndex();
        for (int i = line.getStartIndex(); i < length; i++) {
            Point point = (Point) line.getEntry(i);
            if (!point.isVisible()) {
                continue;
            }

            // 设置点的画笔颜色等属性
            style.pointPaint.setColor(point.getColor());
            // Same setColor-then-alpha order as for the line, using the set's alpha rather than
            // anything stored on the point.
            applyShadow(style.pointPaint, line.getAlpha());

            // 绘制点
            canvas.drawCircle(point.getX(), point.getY(), point.getRadius(), style.pointPaint);

            if (point.hasOutline()) {
                // 若点带边框，设置点边框的宽度、颜色及其他属性，绘制边框
                style.pointOutlinePaint.setStrokeWidth(point.getOutlineStrokeWidth());
                style.pointOutlinePaint.setColor(point.getOutlineColor());
                applyShadow(style.pointOutlinePaint, line.getAlpha());
                canvas.drawCircle(point.getX(), point.getY(), point.getRadius(), style.pointOutlinePaint);
            }

            if (point.getIcon() != null) {
                // 若点带Icon
                Bitmap icon = Tools.loadBitmap(point.getIcon());
                // Centers the bitmap on the point; the integer division means an odd width of 15
                // shifts it left by 7.
                canvas.drawBitmap(icon, point.getX() - icon.getWidth() / 2,
                        point.getY() - icon.getHeight() / 2, style.pointPaint);
            }
        }
    }

    /**
     * 绘制Point的Mark
     *
     * @param canvas 画布
     * @param line   当前绘制的点属于哪一条线
     */
    private void drawMarks(Canvas canvas, LineSet line) {
        int length = line.getEndIndex();
        for (int i = line.getStartIndex(); i < length; i++) {
            Point point = (Point) line.getEntry(i);
            // Reads the visible field directly; drawMark returns early for points with no mark or
            // empty text.
            if (point.visible) {
                drawMark(canvas, point.getX(), point.getY(), point.getMark(), line);
            }
        }
    }

    private void drawMark(Canvas canvas, float x, float y, Mark mark, LineSet set) {
        if (canvas == null || mark == null || TextUtils.isEmpty(mark.text) || set == null) {
            return;
        }

        // 计算Mark的大小及其他
        style.textPaint.setTextSize(set.getTextSize());
        Paint.FontMetrics fm = style.textPaint.getFontMetrics();
        float textWidth = style.textPaint.measureText(mark.text);
        Rect rect = new Rect();
        style.textPaint.getTextBounds(mark.text, 0, mark.text.length(), rect);
        // The height comes from the text's tight glyph bounds rather than the font metrics, so the
        // box hugs the actual characters.
        int textHeight = rect.bottom - rect.top;
        int padding = set.getMarkPadding();

        // 计算Mark的左界、右界、上界，下界默认在点的上方
        float top = y - set.getMarkOffsetY() - textHeight - 2 * padding;
        // With y 200, markOffsetY 8, textHeight 12 and padding 8, top = 200 − 8 − 12 − 16 = 164,
        // and the box's bottom edge sits at y − markOffsetY = 192, just above the point.
        // Horizontally, the box starts at x and extends right, so x 100 with textWidth 40 gives
        // right = 156.
        float right = x + textWidth + 2 * padding;
        boolean isRight = true;
        // If the box would pass the inner chart's right edge, right becomes x. In the example that
        // gives left = 100 − 56 = 44, so the box ends at the point instead of starting there.
        if (right > getInnerChartRight()) {
            // 若Mark右边距超出右界，则Mark的位置向左移
            right = x;
            isRight = false;
        }
        float left = right - textWidth - 2 * padding;
        // textPaint is used first for the background fill and is switched to the text color only
        // after the box is drawn.
        style.textPaint.setColor(mark.backgroundColor);
        style.textPaint.setStyle(Paint.Style.FILL);

        if (set.hasArrow()) {
            // 若Mark用带小箭头的样式，则绘制出带小箭头的区域
            float startX, startY, endX, endY;
            if (isRight) {
                // 若Mark向右展示
                startX = x;
                startY = y - set.getMarkOffsetY();
                // Raising this arrow corner by the corner radius lets the triangle cover the
                // rounded corner, so no gap shows between arrow and box.
                if (set.isSmooth()) {
                    startY -= set.getCornerRadius();
                }
                endX = x + set.getArrowWidth();
                endY = y - set.getMarkOffsetY();
            } else {
                // 若Mark向左展示
                startX = x - set.getArrowWidth();
                startY = y - set.getMarkOffsetY();
                endX = x;
                endY = y - set.getMarkOffsetY();
                if (set.isSmooth()) {
                    endY -= set.getCornerRadius();
                }
            }

            // 绘制小箭头
            Path path = new Path();
            // The triangle joins two points on the box's bottom edge, one at x and one arrowWidth
            // away on the side the box extends to. Its tip is at y − arrowHeight, so an
            // arrowHeight below markOffsetY puts the tip between the box and the dot.
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            path.lineTo(x, y - set.getArrowHeight());
            canvas.drawPath(path, style.textPaint);
        }

        // 绘制Mark的背景框
        RectF rectF = new RectF(left, top, right, y - set.getMarkOffsetY());

        if (set.isSmooth()) {
            // 背景框为圆角矩形
            canvas.drawRoundRect(rectF,
                    set.getCornerRadius(), set.getCornerRadius(), style.textPaint);
        } else {
            // 背景框为矩形
            canvas.drawRect(rectF, style.textPaint);
        }

        // 将笔刷调至绘制字体的颜色及属性，及绘制Mark中的文字的起始位置
        style.textPaint.setTextAlign(Paint.Align.CENTER);
        style.textPaint.setColor(mark.textColor);
        // The baseline is the box's vertical middle plus half the font's line height minus
        // fm.bottom, which centers the font's top-to-bottom span on that middle. With fm.top −20
        // and fm.bottom 5, the baseline sits 7.5 below the middle.
        float xPos = (left + right) / 2;
        float yPos = top + (y - set.getMarkOffsetY() - top) / 2 +
                (fm.bottom - fm.top) / 2 - fm.bottom;
        canvas.drawText(mark.text, xPos, yPos, style.textPaint);
    }

    /**
     * 绘制普通样式的折线
     *
     * @param canvas 画布
     * @param line   折线
     */
    private void drawStraightLine(Canvas canvas, LineSet line) {
        // startTile ends as the smallest screen y, which is the visually highest point; fillArea
        // uses it as the top of the gradient.
        float startTile = getInnerChartBottom();
        Path path = new Path();
        // A second path is kept because fillArea appends closing segments to the path it gets,
        // while the stroked path must stay open.
        Path pathBis = new Path();
        int endBis = line.getEndIndex();

        for (int i = line.getStartIndex(); i < endBis; i++) {

            float x = line.getEntry(i).getX();
            float y = line.getEntry(i).getY();

            // 以最大的Y值作为起始高度
            if (y < startTile) startTile = y;

            // 将折线路径标记在起始点
            if (i == line.getStartIndex()) {
                path.moveTo(x, y);          // 折线路径
                pathBis.moveTo(x, y);       // 折线路径备份（以备填高其折线路径下的区域用之）
            } else {
                path.lineTo(x, y);          // 更新当前折线路径
                pathBis.lineTo(x, y);
            }
        }

        // The fill is drawn before the stroke so the line stays visible on top of the area.
        if (line.hasFill() || line.hasGradient()) {
            // 若线段注明了要填充其下方阴影区域，则将路径填高，并且绘制填充
            fillArea(canvas, pathBis, line, startTile);
        }
        canvas.drawPath(path, style.linePaint);
    }

    /**
     * 绘制曲线状的折线
     *
     * @param canvas 画布
     * @param set    折线
     */
    private void drawCurvedLine(Canvas canvas, LineSet set) {
        // Each segment is a cubic Bezier whose control points follow neighbour-based tangents
        // scaled by 0.15: b1 = p(i) + 0.15·(p(i+1) − p(i−1)) and b2 = p(i+1) − 0.15·(p(i+2) −
        // p(i)), with neighbour indexes clamped at the ends. For x values 0, 10, 20 at i = 0,
        // p(i−1) clamps to index 0, so b1x = 0 + 0.15·10 = 1.5.
        float startTile = getInnerChartBottom();  // 取最大Y值作为起始高度
        Path path = new Path();
        path.moveTo(
                // 把起始点移至X轴坐标，Y轴高度
                set.getEntry(set.getStartIndex()).getX(),
                set.getEntry(set.getStartIndex()).getY()
        );
        Path pathBis = new Path();
        pathBis.moveTo(set.getEntry(set.getStartIndex()).getX(), set.getEntry(set.getStartIndex()).getY());
        int startBis = set.getStartIndex();
        int endBis = set.getEndIndex();

        // The loop stops one entry early because each pass draws up to entry i+1; with a single
        // point in range, no segment is added.
        for (int i = startBis; i < endBis - 1; i++) {
            float x = set.getEntry(i).getX();
            float y = set.getEntry(i).getY();

            // 标注最大Y值
            if (y < startTile) startTile = y;

            // 下一个点的X轴坐标，Y轴高度
            float xn = set.getEntry(i + 1).getX();
            float yn = set.getEntry(i + 1).getY();

            // 以前一点到下一点、当前点到下下一点的差作为两端的切线方向
            float firstDiffX = xn - set.getEntry(clampIndex(set.size(), i - 1)).getX();
            float firstDiffY = yn - set.getEntry(clampIndex(set.size(), i - 1)).getY();
            float secondDiffX = set.getEntry(clampIndex(set.size(), i + 2)).getX() - x;
            float secondDiffY = set.getEntry(clampIndex(set.size(), i + 2)).getY() - y;

            float coeff = 0.15f;                                // 控制点系数

            // 获取贝塞尔曲线的控制点
            float b1x = x + firstDiffX * coeff;
            float b1y = y + firstDiffY * coeff;
            float b2x = xn - secondDiffX * coeff;
            float b2y = yn - secondDiffY * coeff;

            path.cubicTo(b1x, b1y, b2x, b2y, xn, yn);
            // 将线段路径备份，以备用于填高其填充区域用之
            pathBis.cubicTo(b1x, b1y, b2x, b2y, xn, yn);
        }
        // The last entry is never the current point inside the loop, so its height is checked here
        // for the fill top.
        float lastY = set.getEntry(endBis - 1).getY();
        if (lastY < startTile) startTile = lastY;

        if (set.hasFill() || set.hasGradient()) {
            // 若线段注明了要填充其下方阴影区域，则将路径填高，并且绘制填充
            fillArea(canvas, pathBis, set, startTile);
        }
        canvas.drawPath(path, style.linePaint);
    }

    /**
     * 填充折线与X轴之间的区域
     *
     * @param canvas 画布
     * @param path   路径
     * @param line   折线
     * @param top    高度（Y轴）
     */
    private void fillArea(Canvas canvas, Path path, LineSet line, float top) {
        // The inner chart's bottom is the baseline the filled area closes onto.
        float startTile = super.getInnerChartBottom(); // 注意这里取的最大Y高度值
        style.areaPaint.setAlpha((int) (line.getAlpha() * 255));

        if (line.hasFill()) {
            // 设置填充颜色
            style.areaPaint.setColor(line.getFillColor());
        }

        // The gradient runs vertically from the highest point (top) down to the chart bottom, at a
        // fixed left X, so its colors spread over the area's own height. While a shader is set it
        // paints the area in place of the fill color.
        if (line.hasGradient()) {
            // 设置渐变色
            style.areaPaint.setShader(new LinearGradient(super.getInnerChartLeft(), top,
                    super.getInnerChartLeft(), startTile,
                    line.getGradientColors(), line.getGradientPositions(), Shader.TileMode.MIRROR));
        } else {
            // The shader is cleared because areaPaint is shared across sets; otherwise one set's
            // gradient would leak into the next.
            style.areaPaint.setShader(null);
        }
        // Closes the shape by dropping from the last drawn entry to the baseline, running back
        // along it to the first entry's X, then closing up to the start.
        path.lineTo(line.getEntry(line.getEndIndex() - 1).getX(), startTile);
        path.lineTo(line.getEntry(line.getStartIndex()).getX(), startTile);
        path.close();

        canvas.drawPath(path, style.areaPaint); // 开始填充
    }

    @Override
    public ArrayList<ArrayList<Region>> buildRegions(ArrayList<ChartSet> data) {
        // The outer list is indexed by set and the inner list by entry, covering all entries
        // regardless of the drawing range. With dotRegionRadius 10 and an entry at (50.7, 80.2),
        // int truncation gives the region (40, 70)–(60, 90).
        ArrayList<ArrayList<Region>> regions = new ArrayList<>(data.size());
        for (ChartSet set : data) {
            ArrayList<Region> setRegion = new ArrayList<>(set.size());
            for (ChartEntry entry : set.getEntries()) {
                float x = entry.getX();
                float y = entry.getY();
                setRegion.add(new Region((int) (x - dotRegionRadius), (int) (y - dotRegionRadius),
                        (int) (x + dotRegionRadius), (int) (y + dotRegionRadius)));
            }
            regions.add(setRegion);
        }
        return regions;
    }

    /**
     * 为Paint添加半透明阴影层
     *
     * @param paint 画笔
     * @param alpha 透明度（0~1）
     */
    private void applyShadow(Paint paint, float alpha) {
        // Maps alpha from 0–1 to 0–255 with truncation, so 0.5 gives 127. The shadow's alpha is
        // the smaller of that value and the configured shadow color's alpha, so a faded line never
        // casts a stronger shadow than itself.
        int a = (int) (alpha * 255);
        paint.setAlpha(a);

        paint.setShadowLayer(style.shadowRadius, style.shadowDx, style.shadowDy,
                Color.argb(a >= style.shadowAlpha ? style.shadowAlpha : a,
                        style.shadowRed, style.shadowGreen, style.shadowBlue));
    }

    @Override
    protected boolean isTouchIndexValid(int touchIndex) {
        for (int i = 0; i < data.size(); i++) {
            LineSet set = (LineSet) data.get(i);
            // The index must fall inside every set's drawing range; a single shorter set rejects
            // it before the parent's check runs.
            if (set.getEndIndex() <= touchIndex) {
                return false;
            }
        }
        return super.isTouchIndexValid(touchIndex);
    }

    /**
     * 获取修正X下标的值
     *
     * @param size  数据条目总数
     * @param index 当前下标
     * @return 修正的下标
     */
    private static int clampIndex(int size, int index) {
        // With size 5, index −1 gives 0 and index 6 gives 4.
        if (index > size - 1) {
            return size - 1;
        }
        if (index < 0) {
            return 0;
        }
        return index;
    }

    /**
     * 折线图的绘制样式
     */
    class Style {
        /**
         * 折线笔刷
         */
        private Paint linePaint;
        private Paint pointPaint;
        private Paint pointOutlinePaint;
        private Paint areaPaint;
        private Paint textPaint;
        /**
         * The channels of shadowColor are split once in initPaints, so applyShadow can rebuild the
         * color with a different alpha.
         */
        private int shadowAlpha, shadowRed, shadowGreen, shadowBlue;
        private float shadowRadius = 0, shadowDx = 0, shadowDy = 0;
        private int shadowColor = 0;

        /**
         * 初始化折线样式
         */
        Style() {
            initPaints();
        }

        /**
         * 初始化折线样式
         *
         * @param typedArray 样式集
         */
        Style(TypedArray typedArray) {
            // Each attribute defaults to 0, so a missing attribute means no shadow radius, offset
            // or color.
            shadowRadius = typedArray.getDimension(R.styleable.ChartAttrs_chart_shadowRadius, 0);
            shadowDx = typedArray.getDimension(R.styleable.ChartAttrs_chart_shadowDx, 0);
            shadowDy = typedArray.getDimension(R.styleable.ChartAttrs_chart_shadowDy, 0);
            shadowColor = typedArray.getColor(R.styleable.ChartAttrs_chart_shadowColor, 0);
            // The array is recycled once all values are copied out; initPaints uses only those
            // copies.
            typedArray.recycle();
            initPaints();
        }

        private void initPaints() {
            // With the no-argument constructor shadowColor stays 0, so all four channels are 0.
            shadowAlpha = Color.alpha(shadowColor);
            shadowRed = Color.red(shadowColor);
            shadowBlue = Color.blue(shadowColor);
            shadowGreen = Color.green(shadowColor);

            pointPaint = new Paint();
            pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            pointPaint.setAntiAlias(true);

            pointOutlinePaint = new Paint();
            pointOutlinePaint.setStyle(Paint.Style.STROKE);
            pointOutlinePaint.setAntiAlias(true);

            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);

            areaPaint = new Paint();
            areaPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
        }
    }
}
