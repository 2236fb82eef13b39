/*
 * Shows the time left until an end timestamp as a day count plus two-digit hour, minute and second
 * boxes, styled from XML attributes or from two preset styles. startCountdown stores the end time
 * and starts a background thread that posts an update message about once a second to a handler,
 * which redraws the text on the handler's thread. When the end time passes, the thread posts a
 * finish message, and the handler either restarts the thread if the end time was moved later or
 * notifies the listener. Detaching from the window interrupts the thread and marks the countdown
 * paused, and reattaching restarts it with the same end time. running, paused and timerThread are
 * changed only by the lifecycle callbacks, startCountdown and the handler, while the timer thread
 * also reads endTime.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.Util;

import java.lang.ref.WeakReference;

public class CountdownView extends FrameLayout {

    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;

    private TextView hourMinuteDivider;
    private TextView minuteSecondDivider;

    private CountdownListener listener;
    /**
     * End time in the same milliseconds as System.currentTimeMillis(); volatile because the timer
     * thread reads it in its loop condition while startCountdown may rewrite it from another
     * thread.
     */
    private volatile long endTime;
    /**
     * Built with the no-argument Handler constructor in initViews, so it delivers messages on the
     * looper of the thread that constructs the view.
     */
    private Handler handler;

    /**
     * Set by createThread and cleared by the finish message or a detach; running records whether
     * this Thread was started, so the same Thread is never started twice.
     */
    private Thread timerThread;
    private boolean running = false;
    /**
     * Set only by onDetachedFromWindow, and only when a thread existed; onAttachedToWindow reads
     * it to resume.
     */
    private boolean paused = false;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Inflates the layout as children of this FrameLayout; the ids looked up below must exist
        // in that layout.
        inflate(context, R.layout.layout_countdown_view, this);

        dayText = (TextView) findViewById(R.id.tv_day);

        hourText = (TextView) findViewById(R.id.tv_hour);
        minuteText = (TextView) findViewById(R.id.tv_minute);
        secondText = (TextView) findViewById(R.id.tv_second);

        hourMinuteDivider = (TextView) findViewById(R.id.tv_divider_hour_minute);
        minuteSecondDivider = (TextView) findViewById(R.id.tv_divider_minute_second);

        // With a null attrs set, as from the one-argument constructor, each getter below falls
        // back to its default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CountdownView);

        int dayTextColor = typedArray.getColor(R.styleable.CountdownView_cd_dayTextColor, Color.WHITE);
        // Defaults are dp values turned into pixels by dpToPx, and COMPLEX_UNIT_PX below keeps
        // setTextSize from scaling them again; 12 dp at density 2.0 becomes 24 px.
        float dayTextSize = typedArray.getDimension(R.styleable.CountdownView_cd_dayTextSize, dpToPx(context, 12));

        int timeTextColor = typedArray.getColor(R.styleable.CountdownView_cd_timeTextColor, Color.RED);
        float timeTextSize = typedArray.getDimension(R.styleable.CountdownView_cd_timeTextSize, dpToPx(context, 10));

        int padding = (int) typedArray.getDimension(R.styleable.CountdownView_cd_padding, dpToPx(context, 2));

        Drawable drawable = typedArray.getDrawable(R.styleable.CountdownView_cd_drawable);
        int dividerTextColor = typedArray.getColor(R.styleable.CountdownView_cd_dividerTextColor, Color.WHITE);

        typedArray.recycle();

        // Without a cd_drawable attribute, the boxes get the white background.
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, R.drawable.white_countdown_view_bg);
        }

        dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayTextSize);
        dayText.setTextColor(dayTextColor);

        hourText.setPadding(padding, padding, padding, padding);
        minuteText.setPadding(padding, padding, padding, padding);
        secondText.setPadding(padding, padding, padding, padding);

        hourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        minuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        secondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);

        hourText.setTextColor(timeTextColor);
        minuteText.setTextColor(timeTextColor);
        secondText.setTextColor(timeTextColor);

        // The same Drawable instance is set as the background of all three boxes.
        ViewCompat.setBackground(hourText, drawable);
        ViewCompat.setBackground(minuteText, drawable);
        ViewCompat.setBackground(secondText, drawable);

        hourMinuteDivider.setTextColor(dividerTextColor);
        minuteSecondDivider.setTextColor(dividerTextColor);

        handler = new CountdownHandler(this);
    }

    public void setCountdownListener(CountdownListener listener) {
        this.listener = listener;
    }

    /**
     * 开始倒计时
     *
     * @param endTime 结束时间的当时系统时间
     */
    public void startCountdown(long endTime) {
        // Storing endTime first lets a thread that is already running pick up the new end on its
        // next loop check; in that case createThread makes nothing and the running guard skips
        // start().
        this.endTime = endTime;
        createThread();
        if (!running) {
            timerThread.start();
            running = true;
        }
    }

    /**
     * 普通样式下倒计时控件的颜色
     */
    public void setNormalCardCountdownViewColor() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        setDetailBackgroundColor(ContextCompat.getDrawable(context, R.drawable.white_countdown_view_bg),
                Util.getColorSafe(context, R.color.g_red),
                Util.getColorSafe(context, R.color.white),
                Util.getColorSafe(context, R.color.white));
    }

    /**
     * VIP样式下倒计时控件的颜色
     */
    public void setVipCardCountdownViewColor() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        setDetailBackgroundColor(ContextCompat.getDrawable(context, R.drawable.black_countdown_view_bg),
                Util.getColorSafe(context, R.color.white),
                Util.getColorSafe(context, R.color.color_363636),
                Util.getColorSafe(context, R.color.color_363636));
    }

    /**
     * 设置倒计时控件样式
     *
     * @param drawable       时、分、秒数字View的背景
     * @param numberTxtColor 数字的文字颜色
     * @param dividerColor   冒号的文字颜色
     * @param dayTxtColor    天的文字颜色
     */
    public void setDetailBackgroundColor(Drawable drawable, int numberTxtColor, int dividerColor, int dayTxtColor) {
        // Only colors and box backgrounds change; text sizes and paddings from initViews stay as
        // they were.
        this.dayText.setTextColor(dayTxtColor);
        this.hourText.setTextColor(numberTxtColor);
        this.minuteText.setTextColor(numberTxtColor);
        this.secondText.setTextColor(numberTxtColor);
        ViewCompat.setBackground(hourText, drawable);
        ViewCompat.setBackground(minuteText, drawable);
        ViewCompat.setBackground(secondText, drawable);
        this.hourMinuteDivider.setTextColor(dividerColor);
        this.minuteSecondDivider.setTextColor(dividerColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a countdown stopped by detach; one that ended meanwhile reports its finish now.
        if (paused) {
            paused = false;
            startCountdown(endTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A countdown that already finished or never started has no thread, so it is not marked
        // paused and stays idle after reattaching.
        if (timerThread != null) {
            // The interrupt wakes the thread from its sleep so that it returns without posting a
            // finish message; clearing the field lets createThread make a fresh Thread later.
            timerThread.interrupt();
            timerThread = null;
            running = false;
            paused = true;
        }
        super.onDetachedFromWindow();
    }

    private void createThread() {
        if (timerThread == null) {
            timerThread = new Thread(countdownTask);
        }
    }

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The first tick is sent at once, then about every second. The loop ends when endTime
            // has passed, or returns without a finish message when the thread is interrupted.
            while (System.currentTimeMillis() < endTime) {
                // Each tick is only a signal; the handler computes the remaining time itself when
                // it processes the message.
                handler.sendEmptyMessage(MESSAGE_UPDATE_TIME);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }

            // The handler checks the time again, because endTime may have moved after this
            // thread's last loop check.
            handler.sendEmptyMessage(MESSAGE_FINISH);
        }
    };

    private void updateTime() {
        long now = System.currentTimeMillis();//get current timestamp

        long absHour = 60 * 60 * 1000;
        long absDay = 24 * absHour;

        // Worked example: 90,061,000 ms left gives 1 day, then 3,661,000 ms gives 1 hour, then
        // 61,000 ms gives 1 minute, and 90,061 s % 60 gives 1 second, so the view shows "1天"
        // 01:01:01.
        long millSecond = endTime - now;

        int day = (int) (millSecond / absDay);
        long rest = millSecond - day * absDay;

        int hour = (int) (rest / absHour);
        rest -= hour * absHour;

        int minute = (int) (rest / (60 * 1000));
        // Seconds come straight from the total; each larger unit is a whole number of minutes, so
        // this matches the seconds left in rest.
        int second = (int) (millSecond / 1000 % 60);

        // The day count is neither padded nor capped; 12 days shows "12天".
        String dayText = String.valueOf(day) + "天";
        this.dayText.setText(dayText);

        hourText.setText(formatTime(hour));
        minuteText.setText(formatTime(minute));
        secondText.setText(formatTime(second));
    }

    /**
     * 格式化时间.
     *
     * @param number 时间
     * @return 格式化时间
     */
    private String formatTime(int number) {
        // Single digits are zero-padded and two digits pass through: 5 gives "05" and 42 gives
        // "42", while 123 gives "12".
        return number > 99 ? String.valueOf(number / 10) : (number > 9 ? String.valueOf(number) : "0" + number);
    }


    private int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 12 dp at density 3.0 is 36.0 + 0.5, which truncates to 36.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Tell a tick apart from the finish signal in handleMessage.
     */
    private static final int MESSAGE_UPDATE_TIME = 0x101;
    private static final int MESSAGE_FINISH = 0x102;

    private static class CountdownHandler extends Handler {
        /**
         * The handler holds the view only weakly, so queued messages do not keep a detached view
         * reachable.
         */
        private WeakReference<CountdownView> viewRef;

        private CountdownHandler(CountdownView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            CountdownView view = viewRef.get();

            // If the view has already been collected, the message is dropped.
            if (view == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_UPDATE_TIME:
                    view.updateTime();
                    break;

                case MESSAGE_FINISH:
                    // Clearing both fields first lets the startCountdown call below build and
                    // start a new Thread.
                    view.timerThread = null;
                    view.running = false;

                    // This is true only when endTime was set later after the thread's final loop
                    // check; a fresh thread then runs toward the new end.
                    if (System.currentTimeMillis() < view.endTime) {
                        view.startCountdown(view.endTime);
                    } else if (view.listener != null) {
                        view.listener.onCountdownFinished();
                    }

                    break;
            }
        }
    }

    /**
     * Called on the handler's thread once the end time has passed; a countdown stopped by
     * detaching does not call it until it is reattached and reaches its end.
     */
    public interface CountdownListener {
        void onCountdownFinished();
    }

}
