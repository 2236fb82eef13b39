package com.dranevex.zhiwang.activity.lock;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dranevex.zhiwang.R;

/**
 * Fingerprint check asked for by the account protection settings (turning the fingerprint lock on
 * or off): the same check as the lock on return, returning RESULT_OK on success; back returns
 * RESULT_CANCELED instead of leaving the app, and there is no switch to another account.
 */
@TargetApi(Build.VERSION_CODES.M)
public class InputFingerprintActivity extends VerifyFingerprintActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.fingerprint_change_account).setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
