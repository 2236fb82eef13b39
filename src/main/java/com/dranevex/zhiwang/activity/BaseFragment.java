package com.dranevex.zhiwang.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.inject.FragmentInjector;
import com.dranevex.tracking.TrackingAgent;
import com.dranevex.zhiwang.util.CTTrackCallbackImpl;

/**
 * Base for fragments whose views are inflated and injected by FragmentInjector. Subclasses set up
 * their views in initView().
 */
public abstract class BaseFragment extends Fragment {

    protected Dialog loadingDialog;
    private boolean viewCreated;
    protected Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return FragmentInjector.inflate(this, inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        Bundle extras = null;
        if (O00000oo() != null && O00000oo().getIntent() != null) {
            extras = O00000oo().getIntent().getExtras();
        }
        // Extras come from the intent of O00000oo(), and stay null when either is missing.
        FragmentInjector.inject(this, view, savedInstanceState, O00000Oo(), extras);

        // get handler to operate ui thread
        if (O00000oo() != null) {
            // The cast requires O00000oo() to be a BaseActivity. If it returns null, handler stays
            // null.
            handler = ((BaseActivity) O00000oo()).getHandler();
        }
        // Runs after injection and handler lookup, so initView() can use both.
        initView();
        TrackingAgent.setClickListener(new CTTrackCallbackImpl(O00000oo()));
        TrackingAgent.trackClicks(this);
    }

    /**
     * Clears the field even when the dialog is not showing.
     */
    protected void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public void showDialog(Dialog dialog) {
        // Only one dialog is tracked, so the previous one is dismissed first. A null argument
        // fails at show().
        dismissDialog();
        loadingDialog = dialog;
        loadingDialog.show();
    }

    @Override
    public void O0000oo() {
        super.O0000oo();
        // Any tracked dialog is closed here.
        dismissDialog();
    }

    public abstract void initView();

    @Override
    public void O0000oOO() {
        super.O0000oOO();
        // isViewCreated() reports false from here until onViewCreated runs again.
        viewCreated = false;
    }

    protected boolean isViewCreated() {
        return viewCreated;
    }

}
