/*
 * Header for a pull-to-refresh list that moves through three states: pulling, ready to release and
 * refreshing. The constructor inflates the layout, builds two 150 ms arrow rotations and stores
 * the three labels. showPullLabel, showReleaseLabel, flipArrowBack and showRefreshingState then
 * switch the title text, the arrow and the progress bar. The label setters only store text, which
 * appears at the next state call that uses it.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

public class LoadingLayout extends FrameLayout {

    private final Animation flipToDown;
    private final Animation flipToUp;
    private final ImageView arrowImage;
    private final TextView titleText;
    private final ProgressBar progressBar;
    private String pullLabel;
    private String refreshingLabel;
    private String releaseLabel;

    public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel,
                         String refreshingLabel) {
        super(context);
        ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.pull_header, this);
        this.titleText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        this.arrowImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        this.progressBar = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        LinearInterpolator interpolator = new LinearInterpolator();
        // Rotates about the arrow's centre from 0 to -180 degrees. Fill-after keeps the arrow
        // turned when the 150 ms end, and flipToDown reverses it from -180 back to 0.
        this.flipToUp = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        this.flipToUp.setInterpolator(interpolator);
        this.flipToUp.setDuration(150L);
        this.flipToUp.setFillAfter(true);
        this.flipToDown = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        this.flipToDown.setInterpolator(interpolator);
        this.flipToDown.setDuration(150L);
        this.flipToDown.setFillAfter(true);
        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;
        // Mode 2 picks the up arrow and returns early; any other mode falls through to the down
        // arrow.
        if (mode == 2) {
            this.arrowImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
            return;
        }
        this.arrowImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
    }

    public void flipArrowBack() {
        this.titleText.setText(this.pullLabel);
        // The kept upward rotation is cleared before the reverse one starts, so the arrow swings
        // from -180 back to 0.
        this.arrowImage.clearAnimation();
        this.arrowImage.startAnimation(this.flipToDown);
    }

    public void setPullLabel(String pullLabel) {
        this.pullLabel = pullLabel;
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    public void setRefreshingLabel(String refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    public void setTextColor(int color) {
        this.titleText.setTextColor(color);
    }

    /**
     * Restores the arrow and hides the spinner, undoing showRefreshingState. It does not rotate
     * the arrow, so after showReleaseLabel use flipArrowBack to turn it down.
     */
    public void showPullLabel() {
        this.titleText.setText(this.pullLabel);
        this.arrowImage.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
    }

    public void showReleaseLabel() {
        this.titleText.setText(this.releaseLabel);
        this.arrowImage.clearAnimation();
        this.arrowImage.startAnimation(this.flipToUp);
    }

    public void showRefreshingState() {
        this.titleText.setText(this.refreshingLabel);
        // Clearing the animation drops the rotation that fill-after kept, so the arrow is upright
        // when showPullLabel makes it visible again.
        this.arrowImage.clearAnimation();
        this.arrowImage.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
    }
}
