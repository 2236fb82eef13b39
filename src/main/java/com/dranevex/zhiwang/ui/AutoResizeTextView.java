package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Text view that shrinks its text size so that the text fits
 * within the width of the view on a single line.
 */
public class AutoResizeTextView extends AppCompatTextView {

    // Text size before any resizing
    private float originalTextSize;

    // Cached values of the last call to onTextChanged
    private CharSequence lastText;

    // Default constructor
    public AutoResizeTextView(Context context) {
        super(context);
        initialize();
    }


    // Constructor
    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }


    // Constructor
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }


    /**
     * Initialize this text view for auto resizing.
     */
    private void initialize() {
        // The base size. Every resize searches down from it, never from an already shrunk size.
        originalTextSize = getPaint().getTextSize();

        lastText = getText();

        // Update the text size so we fit within our parent
        resizeText();
    }


    // Reduce the font size down until it fits within the text view
    private void resizeText() {
        // Compound padding covers padding plus drawables. Before layout getWidth() is 0, so
        // nothing changes until the view has a size.
        applyTextSizeForWidth(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }


    /**
     * Resizes the text whenever the contents of the view change.
     */
    @Override
    protected void onTextChanged(final CharSequence text,
                                 final int start,
                                 final int lengthBefore,
                                 final int lengthAfter) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // if we're seeing text callback again, we want to start over in case we got smaller
        if(lastText != null && !lastText.equals(text)) {
            lastText = text;
            resizeText();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // If the size has changed resize the text
        if (oldw != w || oldh != h) {
            resizeText();
        }
    }


    // Override the set text size to update our internal reference values
    @Override
    public void setTextSize(float size) {
        // setTextSize(float) takes sp. The pixel size read back becomes the new base for resizing.
        super.setTextSize(size);

        // read back the resulting text size in pixels
        originalTextSize=getPaint().getTextSize();
        resizeText();
    }


    /**
     * Sets the largest text size, in pixels: the size the text starts from before it shrinks to
     * fit.
     */
    public void setMaxSize(int maxSizePx) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSizePx);
        originalTextSize = maxSizePx;
        resizeText();
    }


    // Override the layout so we can get notified if the view dimensions change
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // If the layout params changed, update the text size
        if(changed)
            resizeText();
    }



    // Re-size the font so the specified text fits in the text box
    // assuming the text box is the specified width.
    private void applyTextSizeForWidth(int textWidth) {
        CharSequence text = getText();

        // Empty text or a non-positive width leaves the size unchanged.
        if(text==null||text.length()==0 || textWidth<=0)
            return;

        float trySize = findFittingTextSize(textWidth);
        // Calling super with a pixel unit skips this class's override, which would otherwise make
        // the shrunk size the new base.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
    }

    // Width of the text at the size last measured
    private int measuredTextWidth;

    // try sizes until we find one that fits,
    // return the largest fitting one
    private float findFittingTextSize(int textWidth) {
        float targetTextSize = originalTextSize;
        CharSequence text = getText();
        TextPaint paint = getPaint();

        // Measuring sets the paint's size directly. The later super.setTextSize call replaces it.
        measureTextWidth(text,paint,targetTextSize);


        if(measuredTextWidth<=textWidth){
            return targetTextSize;
        }

        // binary search to find fitting size
        int highEnd = (int) Math.ceil(targetTextSize);
        int lowEnd = 1;
        while (lowEnd <= highEnd) {
            int testSize=(lowEnd+highEnd)/2;
            measureTextWidth(text,paint,testSize);
            if(measuredTextWidth<textWidth){
                lowEnd=testSize+1;
                targetTextSize=testSize;
            }else {
                highEnd=testSize-1;
            }
        }

        // For example, a best fit of 15 returns 14.5.
        float warnSize=targetTextSize-0.5f;	// subtract a tiny bit to be sure it fits.

        return warnSize;
    }


    private void measureTextWidth(CharSequence text, TextPaint paint,float textSize)  {
        float dty =textSize;
        paint.setTextSize(dty);
        measuredTextWidth=(int) paint.measureText(text,0,text.length());
    }

    /**
     * getLineSpacingMultiplier and getLineSpacingExtra exist only from JELLY_BEAN on. Earlier
     * versions get TextView's defaults of 1.0 and 0.
     */
    public float getSpacingMulti(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            return super.getLineSpacingMultiplier();
        return 1.0f;
    }
    public float getSpacingAdd(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            return super.getLineSpacingExtra();
        return 0.0f;
    }
}
