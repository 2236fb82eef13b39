/*
 * Menu screen with two rows. "Modify" logs a tracking event and starts
 * ModifyTradePasswordAuthActivity with this screen's extras. "Forget" logs an event and calls
 * requestAndOpenActivity for ForgetTradePasswordActivity, using the current user's phone and
 * passing the user. The user is read again in onStart, so the forget row uses whoever is current
 * when the screen becomes visible.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.util.TrackingUtil;

public class TradePwdMngActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout modifyPasswordLayout, forgetPasswordLayout;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_pwd_mng);
        modifyPasswordLayout = (RelativeLayout) findViewById(R.id.rl_modify_zw_trade_password);
        forgetPasswordLayout = (RelativeLayout) findViewById(R.id.rl_forget_zw_trade_password);
        modifyPasswordLayout.setOnClickListener(this);
        forgetPasswordLayout.setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start, not just on create, so changes made while away are picked up.
        user = QxfApplication.getCurrentUser();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_modify_zw_trade_password:
                // The tracking label is the row's string and the screen's title.
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.modify_password),
                        getTitle().toString(), null);
                startActivityWithExtras(ModifyTradePasswordAuthActivity.class);
                break;
            case R.id.rl_forget_zw_trade_password:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.forget_trade_password),
                        getTitle().toString(), null);
                // The User passed here is the fallback that ForgetTradePasswordActivity reads when
                // the application has no current user.
                requestAndOpenActivity(user.mobile_phone, 3,
                        ForgetTradePasswordActivity.class, user);
                break;
            default:
        }
    }
}
