/*
 * Shows a full-width, non-cancelable dialog with a logo chosen by trigger type and a two-second
 * countdown, then closes itself and runs the caller's runnable. The constructor inflates the
 * layout, sizes the window and registers a listener on the CircleProgress. When progress starts,
 * the listener posts the first tick to countdownHandler, which lowers secondsLeft once a second on
 * the main looper. When progress ends, the listener clears the handler, dismisses and runs
 * triggerRunnable. secondsLeft and countdownHandler are the state shared by the constructor, the
 * listener and the handler.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.CircleProgress;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

public class CreditDialog extends Dialog {

    private TextView timeLeftText;
    /**
     * The countdown text starts at "2", and each tick lowers it by one, so the label reads 2, 1,
     * 0.
     */
    private int secondsLeft = 2;

    public CreditDialog(Context context, int triggerType, Runnable triggerRunnable) {
        super(context, R.style.creditDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_credit, null);
        CircleProgress circleProgress = (CircleProgress) contentView.findViewById(R.id.circle_progress);
        timeLeftText = (TextView) contentView.findViewById(R.id.tv_time_left);
        ImageView creditLogo = (ImageView) contentView.findViewById(R.id.img_benefit_credit);
        TextView timeUnitText = (TextView) contentView.findViewById(R.id.tv_time_unit);
        final View diverView = contentView.findViewById(R.id.view_divider);

        // Type 1 picks one logo; every other value, including 0 and negatives, gets the other.
        if (triggerType == 1) {
           creditLogo.setImageResource(R.drawable.icon_yirendai_credit);
        } else {
            creditLogo.setImageResource(R.drawable.icon_benefit_credit);
        }

        Window dialogWindow = getWindow();
        if (null != dialogWindow) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            Rect frame = new Rect();
            dialogWindow.getDecorView().getWindowVisibleDisplayFrame(frame);
            // Height is the screen height minus the top of the visible frame, so on a 1920-pixel
            // screen with the frame starting at 60 the window asks for 1860.
            lp.height = DisplayMetricsUtil.getScreenHeight() - frame.top;
            lp.width = DisplayMetricsUtil.getScreenWidth();
        }

        setContentView(contentView);

        circleProgress.setOnProgressListener(new CircleProgress.OnProgressListener() {
            @Override
            public void onProgressStart() {
                // The first tick comes one second after progress starts; the handler schedules
                // every later tick itself.
                countdownHandler.sendEmptyMessageDelayed(MESSAGE_TIME_LEFT, 1000);
            }

            @Override
            public void onProgressEnd() {

                diverView.setBackgroundColor(Util.getColorSafe(context, R.color.color_98f0f2));
                // Clearing pending messages before dismiss keeps a queued tick from changing the
                // text after the dialog closes; the null check and reset make a second end
                // callback skip this block.
                if (countdownHandler != null){
                    countdownHandler.removeCallbacksAndMessages(null);
                    countdownHandler = null;
                }

                dismiss();

                // The runnable runs only after dismiss, and may be null.
                if (null != triggerRunnable) {
                    triggerRunnable.run();
                }
            }
        });

        timeLeftText.setText(StringUtil.intToString(secondsLeft));
        timeUnitText.setText("sec");
        // The listener is registered before this call, so it is already in place when the progress
        // is set.
        circleProgress.setProgress(100);
    }

    private static final int MESSAGE_TIME_LEFT = 1024;

    /**
     * Field initializers run before the constructor body, so this handler exists when the listener
     * above uses it; the main looper keeps the text updates on the UI thread.
     */
    private Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_TIME_LEFT:
                    secondsLeft --;
                    timeLeftText.setText(StringUtil.intToString(secondsLeft));
                    // Rescheduling stops once the count reaches 0; from 2, tick one shows 1 and
                    // reschedules, and tick two shows 0 and stops.
                    if (secondsLeft > 0) {
                        countdownHandler.sendEmptyMessageDelayed(MESSAGE_TIME_LEFT, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
