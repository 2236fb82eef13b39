/*
 * A ScrollView that, when dragged down while already at the top, stretches a target image
 * vertically instead of scrolling and springs it back on release. onTouchEvent records where the
 * pull starts, stretchImage turns the pull distance into scale and padding, and startRebound steps
 * the padding back to zero with a count-down timer, recomputing the scale from the padding on each
 * tick. A touch during the rebound cancels the timer and resumes stretching from the current
 * padding. Without Honeycomb or later, or without a target image, touches go straight to the
 * ScrollView.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.dranevex.zhiwang.util.QxhCountDownTimer;
import com.dranevex.zhiwang.util.QxhCountDownTimer.TimerListener;

public class StretchImageScrollView extends ScrollView {
	private float downX;
	private float downY;
	boolean stretching;
    private long timerDuration = 200;//ms, the rebound runs in 20 ticks of 10 ms
    ImageView targetImageView;
    QxhCountDownTimer resetTimer;
    private int imageWidth;
    int imageHeight;
    private void startRebound() {
        if (targetImageView != null) {
            // Rounds paddingTop/20 up so that 20 ticks always clear the padding: padding 45 gives
            // step 3, which reaches 0 after 15 ticks, and Math.max holds it at 0 after that.
            final int step = targetImageView.getPaddingTop() % 20 > 0 ? targetImageView.getPaddingTop() / 20 + 1
                    : targetImageView.getPaddingTop() / 20;
            resetTimer = new QxhCountDownTimer(timerDuration, timerDuration / 20,
                    new TimerListener() {

                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onTick(long millisUntilFinished) {
                            targetImageView.setPadding(0,
                                    Math.max(0, targetImageView.getPaddingTop() - step), 0,
                                    Math.max(0, targetImageView.getPaddingBottom() - step));
                            // Padding is offset/16 and scale is 1 + offset/(8 × height), so scale
                            // = 1 + 2 × padding/height, which keeps the rebound consistent with
                            // stretchImage.
                            float targetScale = 1 + (2f * targetImageView.getPaddingTop() / imageHeight);
                            targetImageView.setScaleY(targetScale);
                        }

                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onFinish() {
                            // The final values are set outright, so rounding in the ticks cannot
                            // leave a residue.
                            targetImageView.setPadding(0, 0, 0, 0);
                            targetImageView.setScaleY(1.0f);
                            stretching = false;
                            resetTimer = null;
                        }
                    });
            resetTimer.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stretchImage(float offsetY) {
        if (targetImageView != null) {
            // Example: image height 400 and a pull of 160 px give scale (400 + 20)/400 = 1.05 and
            // 10 px of padding top and bottom.
            float targetScale = (imageHeight + offsetY / 8) / imageHeight;
            targetImageView.setScaleY(targetScale);
            targetImageView.setPadding(0, (int) offsetY / 8 / 2, 0,
                    (int) offsetY / 8 / 2);
        }
    }

	protected StretchImageScrollView() {
		super(null);
	}
	public StretchImageScrollView(Context context) {
		super(context);
	}
	public StretchImageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || targetImageView == null) {
	        return super.onTouchEvent(ev);
	    }
		switch(ev.getAction()){
		case MotionEvent.ACTION_MOVE:
			// A stretch starts only when the content is scrolled to the top; the first such move
			// records the origin and the image size that later moves use.
			if(getScrollY() == 0 && !stretching){
				stretching = true;
				downX = ev.getX();
				downY = ev.getY();
				imageWidth = targetImageView.getWidth();
				imageHeight = targetImageView.getHeight();
			}
			if(stretching){
				// Moving back above the start point ends the stretch and hands the gesture back to
				// the ScrollView.
				if(ev.getY() - downY < 0){
					stretching = false;
				}else{
					stretchImage(ev.getY() - downY);
					// Consuming the move keeps the ScrollView from scrolling while the image
					// stretches.
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
            if (stretching) {
                startRebound();
            }
			break;
        case MotionEvent.ACTION_DOWN:
            // Cancelling skips onFinish, so stretching stays true and the next move continues the
            // stretch directly. Multiplying padding by 16 inverts padding = offset/16: padding 10
            // places downY 160 px above the touch.
            if (resetTimer != null) {
                resetTimer.cancel();
                resetTimer = null;
                // The stretch continues from the current padding, measured from this touch.
                downY = ev.getY() - targetImageView.getPaddingTop() * 16f;
            }
			break;
		}
		
		return super.onTouchEvent(ev);
	}
	public void setTargetImageView(ImageView imageView){
	    this.targetImageView = imageView;
	}
}
