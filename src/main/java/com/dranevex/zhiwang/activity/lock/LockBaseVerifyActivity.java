package com.dranevex.zhiwang.activity.lock;

import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;

/**
 * Base of the lock screens that verify the user on return to the app.
 */
public abstract class LockBaseVerifyActivity extends BaseActivity {

    /**
     * The unlock succeeded: the lock screen closes and the screen under it shows again.
     */
    protected void finishUnlock() {
        finish();
    }

    /**
     * Logs the user out on the server; the listener clears the local session.
     */
    protected void logout(CommonQxfResponseListener listener) {
        UserHttper.logout(listener);
    }
}
