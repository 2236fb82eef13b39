/*
 * Shows the user's appointment screen. On create, on each new intent and on the reload button, it
 * requests the valid-appointment endpoint, and a successful reply picks one of two fragments from
 * whichever JSON section is non-empty. After a fragment is placed, a first-time cover with an
 * explain tip is shown. While the cover shows, coverShowing makes dispatchTouchEvent drop touches
 * outside the tip and makes onKeyDown turn any key into dismissal. Dismissal clears the flag and
 * stores a preference only when the close animation ends, so the cover keeps reappearing on later
 * loads until one close animation completes.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AppointmentInfo;
import com.dranevex.zhiwang.bean.CurrentAppointment;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.fragment.asset.CurrentAppointmentFragment;
import com.dranevex.zhiwang.fragment.asset.MakeAppointmentFragment;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_appointment)
public class AppointmentActivity extends BaseActivity {

    @InjectView(R.id.view_cover)
    private View coverView;

    @InjectView(R.id.view_explain_tip)
    private View explainTipView;

    @InjectView(R.id.reload_data_view_group)
    private View reloadDataViewGroup;

    @InjectView(R.id.tv_explain)
    private TextView explainText;

    @InjectView(R.id.reload_data_btn)
    private Button reloadDataBtn;

    /**
     * Fragment last placed in the container; assigned only in showAppointmentFragment.
     */
    private Fragment currentFragment;
    /**
     * True from showCover until the close animation finishes in hideCover; it gates both touches
     * and key presses.
     */
    private boolean coverShowing;

    // 预约的类型, 1: appointment_info, 2: current_appointment
    private int appointmentType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retries the same request; the group holding this button is made visible only by the
        // failure paths in loadAppointmentInfo.
        reloadDataBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadAppointmentInfo();
            }
        });

        loadAppointmentInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads so an activity reused through a new intent replaces its fragment with fresh
        // data.
        loadAppointmentInfo();
    }

    private void showFirstTimeCover() {
        // Defaults to true, so the cover appears on every load until hideCover's close animation
        // has stored false.
        boolean firstTimeShow = SharedPrefsUtil.getBooleanOrDefault("is_first_come_in_appointment", true);

        if (!firstTimeShow) {// 非第一次显示则不再显示
            return;
        }

        TextView contentText = (TextView) explainTipView.findViewById(R.id.notification_pop_content);
        TextView btnText = (TextView) explainTipView.findViewById(R.id.notification_pop_btn);


        View divider = explainTipView.findViewById(R.id.v_divider);
        divider.setBackgroundColor(Util.getColorSafe(this, R.color.c_light_grey));

        contentText.setText(R.string.appointment_cover_content_text);
        contentText.setTextColor(Util.getColorSafe(this, R.color.white));

        btnText.setText(R.string.appointment_cover_btn_text);
        btnText.setTextColor(Util.getColorSafe(this, R.color.white));

        // Tapping the tip's button is the on-screen way to dismiss; any key press also dismisses
        // through onKeyDown.
        btnText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideCover();
            }
        });

        showCover();
    }

    /**
     * 如果Cover在显示, 除了点击Explain Tip区域外不准操作其他区域
     */
    @Override
    public boolean dispatchTouchEvent(@SuppressWarnings("NullableProblems") MotionEvent ev) {
        // Touches outside the tip return false without reaching any view, so the page beneath
        // cannot be operated; touches inside are dispatched normally. Because coverShowing stays
        // true during the close animation, the gate holds until that animation ends.
        if (coverShowing) {
            return isInsideExplainTip(ev) && super.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, @SuppressWarnings("NullableProblems") KeyEvent event) {
        // Every key, Back included, is consumed and starts the close animation; repeated presses
        // before it ends start it again.
        if (coverShowing) {
            hideCover();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 点击坐标是否在Explain Tip区域
     */
    private boolean isInsideExplainTip(MotionEvent ev) {
        Rect r = new Rect();
        explainTipView.getGlobalVisibleRect(r);

        boolean inside;

        // Coordinates are truncated to int and compared with inclusive edges: for a rect with left
        // 100 and right 500, x 500.9 becomes 500 and counts as inside.
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        inside = x >= r.left && x <= r.right;
        inside &= y >= r.top && y <= r.bottom;

        return inside;
    }

    private void showCover() {
        explainTipView.setVisibility(View.VISIBLE);
        // Consumes any touch on the tip that no child handles, so it does not fall through to the
        // views behind it.
        explainTipView.setOnTouchListener((v, event) -> true);

        // Set before the open animation starts, so touch gating takes effect at once.
        coverShowing = true;
        Animation coverAnim = AnimationUtils.loadAnimation(this, R.anim.scale_open_anim);

        coverView.setVisibility(View.VISIBLE);
        explainTipView.startAnimation(coverAnim);
    }

    private void hideCover() {
        Animation coverAnim = AnimationUtils.loadAnimation(this, R.anim.scale_close_anim);
        coverAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The views are hidden and the flag cleared only after the close animation, so the
                // tip stays visible and gated while it shrinks.
                coverView.setVisibility(View.GONE);
                explainTipView.setVisibility(View.GONE);

                coverShowing = false;

                // 已经显示过一次了, 下次不再显示
                SharedPrefsUtil.putBoolean("is_first_come_in_appointment", false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        explainTipView.startAnimation(coverAnim);
    }

    private void showExplain(final KeyValue explain) {
        // A null explain leaves explainText unchanged, including any click listener set by an
        // earlier load.
        if (explain == null) {
            return;
        }

        // The pair's key is the label text and its value is the URL opened on tap.
        explainText.setText(StringUtil.objectToString(explain.key));
        explainText.setTextColor(Util.getColorSafe(this, R.color.c_light_grey));

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_explain);
        explainText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        explainText.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.margin_3));
        explainText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ContextUtil.openUrl(AppointmentActivity.this, StringUtil.objectToString(explain.value));
            }
        });
    }

    private void loadAppointmentInfo() {
        // Each call shows its own progress dialog and passes it to ResponseListener.
        ProductHttper.requestWithParams(URLConfig.userValidAppointmentUrl, (Map) null, (QxfResponseListener) new ResponseListener(AppointmentActivity.this, DialogUtil.showProgressDialog(AppointmentActivity.this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                // A missing return_code defaults to -1 and so takes the failure branch.
                if (json.optInt("return_code", -1) == 0) {
                    // 请求成功
                    reloadDataViewGroup.setVisibility(View.GONE);

                    String appointInfoJson = json.optString("appointment_info", "");
                    // appointment_info wins when both sections are present. If both are empty, no
                    // fragment is shown and appointmentType keeps its earlier value.
                    if (!TextUtils.isEmpty(appointInfoJson)) {
                        // 有可预约信息
                        appointmentType = 1;
                        // appointmentType must be set before this call, since
                        // showAppointmentFragment chooses the fragment and bean class from it.
                        showAppointmentFragment(appointInfoJson);
                    } else {
                        // 已有的预约
                        String currentAppointmentJson = json.optString("current_appointment", "");
                        if (!TextUtils.isEmpty(currentAppointmentJson)) {
                            appointmentType = 2;
                            showAppointmentFragment(currentAppointmentJson);
                        }
                    }


                } else {// 加载数据失败

                    // Shows the retry group together with a dialog carrying the server's
                    // return_message.
                    reloadDataViewGroup.setVisibility(View.VISIBLE);

                    final String errorMsg = json.optString("return_message");
                    DialogUtil.buildMessageDialogRes(AppointmentActivity.this, errorMsg, R.string.bt_confirm, null);
                }
            }

            @Override
            protected boolean interceptError(VolleyError volleyError) {
                // Network errors also reveal the retry group.
                reloadDataViewGroup.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }

    private void showAppointmentFragment(String appointmentInfoJson) {
        if (TextUtils.isEmpty(appointmentInfoJson)) {
            return;
        }

        Bundle bundle = new Bundle();
        if (appointmentType == 1) {
            currentFragment = new MakeAppointmentFragment();
            // Both branches parse the JSON into their bean, pass it under the same argument key,
            // and show the tip whose id is "intro".
            AppointmentInfo appointmentInfo = GsonUtil.fromJson(appointmentInfoJson, AppointmentInfo.class);
            bundle.putSerializable("appointment_fragment_info", appointmentInfo);

            showExplain(KeyValueUtil.findById(appointmentInfo.tips, "intro"));

            // The tracked page title matches the fragment type chosen.
            TrackingUtil.trackPageStart(this, getString(R.string.title_appointment));

        } else if (appointmentType == 2) {
            currentFragment = new CurrentAppointmentFragment();
            CurrentAppointment currentAppointment = GsonUtil.fromJson(appointmentInfoJson, CurrentAppointment.class);
            bundle.putSerializable("appointment_fragment_info", currentAppointment);

            showExplain(KeyValueUtil.findById(currentAppointment.tips, "intro"));

            TrackingUtil.trackPageStart(this, getString(R.string.title_my_appointment));
        }

        currentFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // commitAllowingStateLoss lets the replace go through even if the response arrives after
        // the activity saved its state; replace drops the earlier fragment on reloads.
        transaction.replace(R.id.linear_fragment_container, currentFragment).commitAllowingStateLoss();

        // Runs after every successful placement, so the first-time cover can appear on each load
        // until it has been dismissed once.
        showFirstTimeCover();
    }
}
