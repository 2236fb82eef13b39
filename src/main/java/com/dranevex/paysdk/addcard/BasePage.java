/*
 * Base for the pages hosted inside EasePayActivity. The host calls attach(), then forwards its
 * lifecycle and activity results to the abstract methods. The protected helpers hand results,
 * navigation, finishing and view lookup to the attached activity, so attach() must run first or
 * they throw NullPointerException. The loading dialog is created on first use and reused.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.view.View;

import com.dranevex.paysdk.activity.EasePayActivity;
import com.dranevex.paysdk.ui.LoadingDialog;

public abstract class BasePage {
    protected EasePayActivity activity;
	protected LoadingDialog loadingDialog;
    
    public abstract void onCreate();
	
	public abstract void onResume();
	
	public abstract void onDestroy();

	public abstract void onActivityResult(int resultCode, Intent data);
	
	/**
	 * Calls are idempotent: the same dialog is reused and is not shown twice.
	 */
	protected final void showLoading() {
        if (!activity.isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(activity);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }
    protected final void hideLoading() {
        if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    
    protected final void setResultCode(int resultCode) {
        activity.setResult(resultCode);
    }
    protected final void setResultWithIntent(int resultCode, Intent data) {
        activity.setResult(resultCode, data);
    }
    protected final void startIntent(Intent intent) {
        activity.startActivity(intent);
    }
    protected final void startIntentForResult(Intent intent) {
        // Every page uses request code 20001, so results are told apart only by resultCode and
        // data.
        activity.startActivityForResult(intent, 20001);
    }
    protected final void finishActivity() {
        activity.finish();
    }
    protected final boolean isActivityFinishing() {
        return activity.isFinishing();
    }

    public final void attach(EasePayActivity easePayActivity) {
        activity=easePayActivity;
    }

    public final View findViewById(int id) {
        // The lookup goes through the window, which holds the view passed to setContentView.
        return activity.getWindow().findViewById(id);
    }
    
    public final void setContentView(View view) {
        activity.setContentView(view);
    }

}
