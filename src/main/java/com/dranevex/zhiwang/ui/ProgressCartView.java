/*
 * Draws a shopping-cart bitmap centred in the view, with a circular progress ring over the icon's
 * square area. init reads the progress and stroke width from XML attributes and builds the paints.
 * onMeasure records the view size that onDraw uses to centre the bitmap. setProgress and
 * setProgressPercent keep progress (0–100 scale), progressPercent (0–1 scale) and sweepAngle in
 * step, then invalidate to redraw. The ring gets visible colours only when progressPercent exceeds
 * 0.5.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

public class ProgressCartView extends View {

    private Bitmap iconBitmap;  //购物车图标

    private int viewWidth;   //view宽度
    private int viewHeight;  //view高度

    private int arcColor = 0;      //进度条颜色
    private float progressPercent = 0.0f;   //进度条进度
    private int progress = (int)(progressPercent * 100);   //进度条进度
    /**
     * Degrees of the foreground arc, equal to 360 times progressPercent; 0.25 gives 90.
     */
    private float sweepAngle = 0.0f;       //绘制角度

    private Paint arcPaint;  //画笔
    private Paint arcBgPaint;  //画笔
    private Paint iconPaint;     //画笔
    public float strokeWidth;   //线条宽度

    private float arcLeft;    //圆边距
    private float arcTop;
    private float arcBottom;
    private float arcRight;

    public ProgressCartView(Context context) {
        this(context, null);
    }

    public ProgressCartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressCartView(Context context, AttributeSet attrs, int defStyle, int defStyleRes){

        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){

        // Recycle runs in finally, so the TypedArray is released even if reading fails; on
        // failure, fields keep their earlier values, and strokeWidth stays 0 if the failure comes
        // before it is read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressCartView);

        try{

            progressPercent = typedArray.getFloat(R.styleable.ProgressCartView_pcv_progressPercent,0);
            // Falls back to 2.0 pixels when the attribute is absent.
            strokeWidth = typedArray.getDimension(R.styleable.ProgressCartView_pcv_strokeWidth, 2.0f);

            sweepAngle = 360 * progressPercent;
            progress = (int)( 100 * progressPercent );

        }
        catch (Exception e){
        }
        finally {
            typedArray.recycle();
        }

        arcColor = Util.getColorSafe(context,R.color.prog_cart_arc_color);

        //购物车图标
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_buy);
        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);//抗锯齿
        iconPaint.setStyle(Paint.Style.FILL);//设置画笔为填充

        //进度条
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);//设置画笔为空心
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(arcColor);

        arcBgPaint = new Paint();
        arcBgPaint.setAntiAlias(true);
        arcBgPaint.setStyle(Paint.Style.STROKE);//设置画笔为空心
        arcBgPaint.setStrokeWidth(strokeWidth);
        arcBgPaint.setColor(Util.getColorSafe(context,R.color.prog_cart_arc_bg_color));

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int iconWidhth = iconBitmap.getWidth();
        int iconHeight = iconBitmap.getHeight();

        // Integer division centres the bitmap and drops the half pixel on odd gaps: a view 101
        // wide and an icon 40 wide give x = 30.
        float x = (viewWidth - iconWidhth) / 2;
        float y = (viewHeight - iconHeight) / 2;

        // The ring fits the smaller side of the icon, anchored at its top-left corner.
        float len;
        if(iconWidhth > iconHeight)
            len = iconHeight;
        else
            len = iconWidhth;

        // Insetting by half the stroke keeps the stroke inside the square: a 48x40 icon with
        // stroke 4 gives len 40, left x+2 and right x+38.
        arcLeft = x + strokeWidth/2;
        arcTop = y + strokeWidth/2;
        arcBottom = y + len - strokeWidth/2;
        arcRight = x + len - strokeWidth/2;

        //绘制购物车图标
        canvas.drawBitmap(iconBitmap, x, y, iconPaint);

        // Above half, the real colours are set again on each draw because the other branch
        // overwrites them. At or below half, both paints get colour 0, which is fully transparent
        // in ARGB, so the ring does not show.
        if(progressPercent > 0.5f ){
            arcPaint.setColor(arcColor);
            arcBgPaint.setColor(Util.getColorSafe(getContext(),R.color.prog_cart_arc_bg_color));
        }
        else{
            arcPaint.setColor(0);
            arcBgPaint.setColor(0);
        }

        //绘制外圈
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            canvas.drawArc(arcLeft ,arcTop ,arcRight ,arcBottom , 0, 360, false, arcBgPaint);  //负责绘制圆弧背景
            // Starts at 270 degrees, the top of the circle, and sweeps clockwise by sweepAngle
            // over the full background ring.
            canvas.drawArc(arcLeft ,arcTop ,arcRight ,arcBottom , 270, sweepAngle, false, arcPaint);  //负责绘制圆弧
        }
        else{
            // Before Lollipop only the RectF overload of drawArc exists, so a rectangle is
            // allocated for each arc on every draw.
            canvas.drawArc(new RectF(arcLeft ,arcTop ,arcRight ,arcBottom), 0 , 360, false, arcBgPaint);
            canvas.drawArc(new RectF(arcLeft ,arcTop ,arcRight ,arcBottom), 270 , sweepAngle, false, arcPaint);
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec sizes whatever the mode, so wrap_content receives the full size the
        // parent offers.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(viewWidth ,viewHeight);

    }

    /**
     * 根据进度值来计算绘制的角度
     * @param progress
     */
    private void updateSweepAngle(int progress){
        // Integer arithmetic truncates before the float conversion: 33 gives 11880 / 100 = 118
        // degrees rather than 118.8.
        sweepAngle = progress * 360 / 100;
    }

    /**
     * 根据进度值来计算绘制的角度
     * @param progress
     */
    private void updateSweepAngle(float progress){
        sweepAngle = 360 * progress;
    }


    /**
     * 设置进度
     * @param progress
     */
    public void setProgress(int progress) {

        this.progress = progress;
        // Resolves to the int overload because this.progress is an int.
        updateSweepAngle(this.progress);

        // Keeps the 0–1 value in step: 75 becomes 0.75, which onDraw also uses to decide whether
        // the ring is visible.
        this.progressPercent = this.progress / 100f;

        invalidate();

    }


    public void setProgressPercent(float percent){

        this.progressPercent = percent;
        updateSweepAngle(this.progressPercent);

        // The cast truncates toward zero: 0.756 gives 75.
        this.progress = (int) (percent * 100);

        invalidate();

    }

    public float getProgressPercent(){
        return this.progressPercent;
    }

    public int getProgress() {
        return progress;
    }





}
