/*
 * Base class for the main-tab fragments: subclasses must supply refreshTab, and they may override
 * handleSysNote, which does nothing by default. openAccountOrLogin sends a logged-in user to the
 * account page only after a fresh user-info request has replaced the current user. Otherwise it
 * opens the login screen with extras that name the account page as the next target.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.activity.more.MyAccountActivity;
import com.dranevex.zhiwang.bean.SysNote;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;

import org.json.JSONObject;

/**
 * 主Tab页面父Fragment
 * 所有主Tab页的子页面都要继承自本Fragment
 *
 */
public abstract class TabFragment extends BaseFragment{

    /**
     * 刷新Tab
     */
    public abstract void refreshTab();


    /**
     * 添加Tab处理SysNote的方法,子类重写即可
     */
    public void handleSysNote(SysNote note){
    };

    /**
     * 跳转至我的账户页面
     *
     * 如果未登陆跳转到登陆页面
     */
    protected void openAccountOrLogin(){
        BaseActivity activity = (BaseActivity)getActivity();
        // getActivity is null when the fragment is not attached, so nothing is opened then.
        if (activity == null) return;

        if (QxfApplication.isLogin()) {
            loadUserThenOpenAccount(activity);
        } else {
            Intent intent = BaseActivity.createLoginIntent(activity);
            intent.putExtra("next_target", "go_my_account");
            intent.putExtra("where_url_come_from", 1);
            startActivity(intent);
        }
    }

    /**
     * 刷新用户信息，然后跳转至个人首页
     */
    private void loadUserThenOpenAccount(BaseActivity activity){
        final ProgressDialog dialog = DialogUtil.showProgressDialog(getActivity());
        UserHttper.requestUserInfo(new CommonQxfResponseListener((BaseActivity)getActivity(), dialog) {
            @Override
            public void onDataReceived(JSONObject result) {
                // The response's "user" object replaces the application's current user before
                // MyAccountActivity starts, so that page reads the refreshed data.
                QxfApplication.setCurrentUser(GsonUtil.fromJson(result.optJSONObject("user").toString(), User.class));
                startActivity(new Intent(getActivity(), MyAccountActivity.class));
            }
        });
    }
}
