/*
 * Shows a short message either through the platform Toast or by adding its own inflated view to
 * the WindowManager. makeText decides on each call: when useSystemToast is true it also builds a
 * platform toast in a shared static field, which show then displays. Otherwise show posts
 * showRunnable, which attaches the view at the bottom, offset by the margin_60 dimension, and
 * schedules hideRunnable to remove it. The static systemToast is replaced by every makeText call,
 * so show on an older instance displays the most recently made platform toast.
 */
package com.dranevex.zhiwang.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.util.MIUIUtil;
import com.dranevex.zhiwang.util.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Toast {

    private static android.widget.Toast systemToast;
    /**
     * Computed once when the class loads, from the SDK level check and the MIUI check.
     */
    private static boolean useSystemToast = Util.isSdkAtLeast(Build.VERSION_CODES.N_MR1) || MIUIUtil.isMiui() || MIUIUtil.isMiui();

    final Context context;
    /**
     * Filled with fixed values in the constructor; gravity, offsets, margins and package are set
     * again on every showView.
     */
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    int duration;
    private int gravity;
    private int xOffset;
    private int yOffset;
    private float horizontalMargin;
    private float verticalMargin;
    private View currentView;
    private View nextView;
    private WindowManager windowManager;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper, and that
     * thread must have one.
     */
    private final Handler handler = new Handler();

    @SuppressLint("InflateParams")
    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (useSystemToast) {
            systemToast = android.widget.Toast.makeText(context, text, duration);
        } else {
            systemToast = null;
        }
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is added to the window manager directly, not to a
        // view hierarchy.
        View v = inflate.inflate(R.layout.local_toast, null);
        TextView tv = v.findViewById(R.id.message);
        tv.setText(text);
        result.nextView = v;
        result.duration = duration;

        return result;
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public Toast(Context context) {
        this.context = context;
        gravity = Gravity.BOTTOM;
        yOffset = context.getResources().getDimensionPixelSize(R.dimen.margin_60);

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    public void show() {
        if (useSystemToast && systemToast != null) {
            systemToast.show();
        } else {
            // Does nothing while this view is already showing; once hideView clears currentView,
            // show works again.
            if (currentView == nextView) return;
            handler.post(showRunnable);
        }
    }

    final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showView();
            // LENGTH_SHORT shows for 2 s; any other value shows for 3.5 s.
            long delay = duration == android.widget.Toast.LENGTH_SHORT ? 2000L : 3500L;
            // Hiding is scheduled only here, so a show ignored by the check above does not extend
            // the display time.
            handler.postDelayed(hideRunnable, delay);
        }
    };

    public void showView() {
        // Removes any view still attached before attaching nextView.
        hideView();
        currentView = nextView;
        // The application context is used for the WindowManager when available, falling back to
        // the view's own context.
        Context context = currentView.getContext().getApplicationContext();
        String packageName = currentView.getContext().getPackageName();
        if (context == null) {
            context = currentView.getContext();
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = currentView.getContext().getResources().getConfiguration();
        int finalGravity;
        if (Util.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            // Resolves relative START/END gravity to LEFT/RIGHT for the current layout direction;
            // older SDKs use the raw gravity.
            finalGravity = Gravity.getAbsoluteGravity(gravity, configuration.getLayoutDirection());
        } else {
            finalGravity = gravity;
        }
        params.gravity = finalGravity;
        // FILL gravity along an axis sets weight 1 there so the window can stretch along that
        // axis.
        if ((finalGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            params.horizontalWeight = 1.0f;
        }
        if ((finalGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            params.verticalWeight = 1.0f;
        }
        params.x = xOffset;
        params.y = yOffset;
        params.verticalMargin = verticalMargin;
        params.horizontalMargin = horizontalMargin;
        params.packageName = packageName;
        // Failures from removeView or addView are printed and swallowed, leaving currentView set
        // with no window; hideView later still clears it.
        try {
            if (currentView.getParent() != null) {
                windowManager.removeView(currentView);
            }
            windowManager.addView(currentView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final Runnable hideRunnable = this::hideView;

    /**
     * Clears currentView even when removal throws, so the next show is not blocked.
     */
    public void hideView() {
        if (currentView != null) {
            try {
                if (currentView.getParent() != null) {
                    windowManager.removeView(currentView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentView = null;
        }
    }

    public void setView(View view) {
        nextView = view;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Replaces the BOTTOM gravity and margin_60 offset that the constructor sets.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
    }
}
