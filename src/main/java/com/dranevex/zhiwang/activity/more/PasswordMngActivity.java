/*
 * Shows the password management menu. On each resume it closes itself if no one is logged in,
 * otherwise it re-reads the current user and shows or hides the trade password rows from two user
 * flags. Each row click is recorded with TrackingUtil first and then opens the matching screen.
 */
package com.dranevex.zhiwang.activity.more;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.tradepwd.TradePwdMngActivity;
import com.dranevex.zhiwang.activity.tradepwd.TrusteeshipPwdMngActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(value = R.layout.activity_password_management)
public class PasswordMngActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(value = R.id.rl_forget_login_password)
    RelativeLayout forgetLoginPwdLayout;
    @InjectView(value = R.id.rl_open_account_protect)
    RelativeLayout accountProtectLayout;
    @InjectView(value = R.id.rl_modify_login_password)
    RelativeLayout modifyLoginPwdLayout;
    @InjectView(value = R.id.rl_zw_trade_pwd_mng)
    RelativeLayout zwTradePwdLayout;
    @InjectView(value = R.id.ll_trade_pwd_mng)
    LinearLayout tradePwdMngLayout;
    @InjectView(value = R.id.rl_trusteeship_trade_pwd_mng)
    RelativeLayout trusteeshipPwdLayout;

    /**
     * Set only in onResume after the login check, so click handlers can use it without a null
     * check.
     */
    private User currentUser;

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after finish keeps setupViews from reading a missing user.
        if (!QxfApplication.isLogin()) {
            finish();
            return;
        }
        currentUser = QxfApplication.getCurrentUser();
        setupViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_forget_login_password:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.forget_login_password), getTitle().toString(), null);
                // Passes the user's phone number and the user to requestAndOpenActivity for the
                // reset screen.
                requestAndOpenActivity(currentUser.mobile_phone, 2, ResetLoginPasswordActivity.class, currentUser);
                break;

            case R.id.rl_modify_login_password:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.modify_login_password), getTitle().toString(), null);
                startActivityWithExtras(ModifyLoginPasswordActivity.class);
                break;

            case R.id.rl_open_account_protect:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.account_protect), getTitle().toString(), null);
                startActivityWithExtras(AccountProtectionActivity.class);
                break;
            case R.id.rl_zw_trade_pwd_mng:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.zw_trade_pwd_mng), getTitle().toString(), null);
                // The login state is checked again at click time before this screen opens.
                if (QxfApplication.isLogin()) {
                    startActivityWithExtras(TradePwdMngActivity.class);
                }
                break;
            case R.id.rl_trusteeship_trade_pwd_mng:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.trusteeship_trade_pwd_mng), getTitle().toString(), null);
                // Started with a plain Intent, unlike the other rows, which go through
                // startActivityWithExtras.
                startActivity(new Intent(this, TrusteeshipPwdMngActivity.class));
                break;
        }
    }

    /**
     * Listeners are set again on each resume; setting the same listener again replaces the old
     * one.
     */
    private void setupViews() {
        updateTradePwdEntries();
        zwTradePwdLayout.setOnClickListener(this);
        modifyLoginPwdLayout.setOnClickListener(this);
        accountProtectLayout.setOnClickListener(this);
        forgetLoginPwdLayout.setOnClickListener(this);
        trusteeshipPwdLayout.setOnClickListener(this);
    }

    /**
     * Each row follows its own flag, and the group container is hidden only when both flags are
     * false. For example, has_trade_password true and has_open_trusteeship false shows the group
     * with only the first row inside.
     */
    private void updateTradePwdEntries() {
        if (currentUser.has_trade_password) {
            zwTradePwdLayout.setVisibility(View.VISIBLE);
        } else {
            zwTradePwdLayout.setVisibility(View.GONE);
        }
        if (currentUser.has_open_trusteeship) {
            trusteeshipPwdLayout.setVisibility(View.VISIBLE);
        } else {
            trusteeshipPwdLayout.setVisibility(View.GONE);
        }

        if (!currentUser.has_trade_password && !currentUser.has_open_trusteeship) {
            tradePwdMngLayout.setVisibility(View.GONE);
        } else {
            tradePwdMngLayout.setVisibility(View.VISIBLE);
        }
    }
}
