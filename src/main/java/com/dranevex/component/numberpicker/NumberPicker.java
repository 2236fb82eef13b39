/*
 * Shows a value between minValue and maxValue in the middle text view, with its neighbouring
 * values above and below, and moves it by taps, drags and flings. Every change goes through
 * setValueInternal, which wraps or clamps the value, refreshes the three rows and notifies the
 * listener only for changes made by touch. Drags and flings both feed pixel distances into
 * scrollByRows, which turns each row height into one step and keeps the leftover pixels in
 * scrollRemainder. A fling starts on touch up and advances frame by frame in computeScroll until
 * the scroller finishes or a new touch down stops it.
 */
package com.dranevex.component.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.component.ResourceIds;

/**
 * A picker of one value out of a range, with the platform NumberPicker's members: the value in the
 * middle, its neighbours above and below. Tapping a neighbour or dragging/flinging the column moves
 * the value by one step per row; past either end it wraps when the range is longer than the three
 * rows shown.
 */
public class NumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    /**
     * The number of rows on screen; wraps() compares the range length with it, so 0..2 clamps at
     * its ends while 0..3 wraps.
     */
    private static final int SELECTOR_WHEEL_ITEM_COUNT = 3;

    private final TextView decrementView;
    /**
     * The middle row; its height is the row height that scrollByRows divides by.
     */
    private final TextView inputText;
    private final TextView incrementView;
    private final FlingScroller flingScroller;
    private final int touchSlop;
    private final int minimumFlingVelocity;
    /**
     * Capped in the constructor at an eighth of the platform maximum, which limits how far a fling
     * can travel.
     */
    private final int maximumFlingVelocity;

    private int minValue = 0;
    private int maxValue = 0;
    private int value = 0;
    private String[] displayedValues;
    private OnValueChangeListener onValueChangeListener;

    private VelocityTracker velocityTracker;
    private float lastDownY;
    private float lastMoveY;
    /**
     * Pixels scrolled but not yet a full row; carried between move events and fling frames, and
     * reset on each touch down.
     */
    private int scrollRemainder;
    private int lastFlingY;
    /**
     * Set once a move passes touchSlop, either here or in onInterceptTouchEvent; only a dragging
     * gesture can start a fling.
     */
    private boolean dragging;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        // Attaching the inflated rows to this layout makes them children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(ResourceIds.OtherIds.number_picker_with_selector_wheel, this, true);
        decrementView = (TextView) findViewById(ResourceIds.ViewIds.np__decrement);
        inputText = (TextView) findViewById(ResourceIds.ViewIds.np__numberpicker_input);
        incrementView = (TextView) findViewById(ResourceIds.ViewIds.np__increment);
        inputText.setBackgroundResource(ResourceIds.Drawables.np_numberpicker_selection_divider);
        // mutate() stops the alpha of 40 out of 255 from changing other views that share the same
        // drawable resource.
        inputText.getBackground().mutate().setAlpha(40);
        decrementView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValueByOne(false);
            }
        });
        incrementView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValueByOne(true);
            }
        });
        flingScroller = new FlingScroller(context, new DecelerateInterpolator(2.5f), true);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // Example: a platform maximum of 8000 px/s gives a cap of 1000 px/s here.
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 8;
        // At this point min, max and value are all 0, so the middle shows "0" and both neighbours
        // show an empty string.
        updateViews();
    }

    public void setOnValueChangedListener(OnValueChangeListener onValueChangedListener) {
        onValueChangeListener = onValueChangedListener;
    }

    public int getValue() {
        return value;
    }

    /**
     * Wraps or clamps into the current range and does not notify the listener.
     */
    public void setValue(int value) {
        setValueInternal(value, false);
    }

    /**
     * Keeps max >= min, then re-applies the current value to the new range. Example: value 10 and
     * then min 0 with max 5 gives a 6-long range that wraps, so the value becomes 4 rather than 5.
     * Set the range before the value.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        setValueInternal(value, false);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        setValueInternal(value, false);
    }

    public String[] getDisplayedValues() {
        return displayedValues;
    }

    /**
     * Entry i is shown for the value minValue + i; the array is kept as given, not copied.
     */
    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;
        updateViews();
    }

    private boolean wraps() {
        return maxValue - minValue + 1 > SELECTOR_WHEEL_ITEM_COUNT;
    }

    /**
     * The double modulo keeps negative offsets in range: for 0..9, -1 gives ((-1 % 10) + 10) % 10
     * = 9 and 10 gives 0. Without wrapping, 0..2 turns 5 into 2 and -1 into 0.
     */
    private int wrapOrClamp(int v) {
        if (wraps()) {
            int range = maxValue - minValue + 1;
            return minValue + ((v - minValue) % range + range) % range;
        }
        return Math.max(minValue, Math.min(maxValue, v));
    }

    /**
     * The listener runs only when notify is set and the stored value really changed, so a drag
     * that is clamped at an end reports nothing.
     */
    private void setValueInternal(int newValue, boolean notify) {
        int oldValue = value;
        value = wrapOrClamp(newValue);
        updateViews();
        if (notify && oldValue != value && onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, oldValue, value);
        }
    }

    private void changeValueByOne(boolean increment) {
        setValueInternal(value + (increment ? 1 : -1), true);
    }

    /**
     * Falls back to the plain number when there is no array or the value's offset lies outside it.
     */
    private String formatValue(int v) {
        if (displayedValues != null && v - minValue >= 0 && v - minValue < displayedValues.length) {
            return displayedValues[v - minValue];
        }
        return String.valueOf(v);
    }

    /**
     * Without wrapping, a neighbour past an end is blank; with wrapping, the value 9 in 0..9 shows
     * 0 below it.
     */
    private String neighbour(int v) {
        if (!wraps() && (v < minValue || v > maxValue)) {
            return "";
        }
        return formatValue(wrapOrClamp(v));
    }

    private void updateViews() {
        if (inputText == null) {
            return;
        }
        decrementView.setText(neighbour(value - 1));
        inputText.setText(formatValue(value));
        incrementView.setText(neighbour(value + 1));
    }

    /**
     * Before layout the height is 0; 1 is used so the division in scrollByRows cannot fail, and
     * every pixel then counts as a row.
     */
    private int rowHeight() {
        int h = inputText.getHeight();
        return h > 0 ? h : 1;
    }

    /**
     * Moves the value by one row for each row height scrolled: a finger moving up brings the
     * values below into the middle.
     */
    private void scrollByRows(int dy) {
        // Example with a row height of 50: 120 accumulated pixels give 2 rows and a remainder of
        // 20. Integer division truncates toward zero, so the remainder keeps the sign of the
        // motion.
        scrollRemainder += dy;
        int rows = scrollRemainder / rowHeight();
        scrollRemainder -= rows * rowHeight();
        if (rows != 0) {
            // A downward finger (positive dy) lowers the value, bringing the values above into the
            // middle.
            setValueInternal(value - rows, true);
        }
    }

    /**
     * Lets a tap reach the neighbour views' click listeners, and takes over the gesture only once
     * vertical movement exceeds touchSlop. A touch down also stops a running fling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = lastMoveY = event.getY();
                dragging = false;
                if (!flingScroller.isFinished()) {
                    flingScroller.setFinished(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - lastDownY) > touchSlop) {
                    dragging = true;
                    lastMoveY = event.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Created lazily on the first event and recycled on up or cancel, so each gesture gets a
        // fresh tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = lastMoveY = event.getY();
                scrollRemainder = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.abs(event.getY() - lastDownY) > touchSlop) {
                    dragging = true;
                    scrollByRows((int) (event.getY() - lastMoveY));
                    lastMoveY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is measured in pixels per second and capped at maximumFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                if (dragging && Math.abs(velocity) > minimumFlingVelocity) {
                    // The fling starts at Y 0, so resetting lastFlingY makes the first frame's
                    // delta the distance from the start.
                    lastFlingY = 0;
                    flingScroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    // Invalidating triggers a redraw, and drawing calls computeScroll, which runs
                    // the fling.
                    invalidate();
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each frame passes the fling's movement since the previous frame to scrollByRows, then
     * invalidates again, until the scroller reports it has finished.
     */
    @Override
    public void computeScroll() {
        if (flingScroller.isFinished()) {
            return;
        }
        flingScroller.computeScrollOffset();
        int currentY = flingScroller.getCurrY();
        scrollByRows(currentY - lastFlingY);
        lastFlingY = currentY;
        invalidate();
    }
}
