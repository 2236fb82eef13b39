/*
 * Base fragment that hands view inflation and field injection to FragmentInjector, then passes
 * control to the subclass through initView. On view creation it injects with the saved state, the
 * fragment arguments and the host activity's intent extras, borrows the host's handler, runs
 * initView and registers click tracking. It also keeps at most one loading dialog, replacing it in
 * showDialog and dismissing it on destroy.
 */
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

public abstract class BaseFragment extends Fragment {

    protected Dialog loadingDialog;
    /**
     * True between onViewCreated and onDestroyView, so callers can tell whether the view still
     * exists.
     */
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
        if (getActivity() != null && getActivity().getIntent() != null) {
            extras = getActivity().getIntent().getExtras();
        }
        // Extras come from the intent of getActivity(), and stay null when either is missing.
        FragmentInjector.inject(this, view, savedInstanceState, getArguments(), extras);

        // get handler to operate ui thread
        if (getActivity() != null) {
            // The cast requires getActivity() to be a BaseActivity. If it returns null, handler stays
            // null.
            handler = ((BaseActivity) getActivity()).getHandler();
        }
        // Runs after injection and the handler lookup so subclass code in initView can use both.
        initView();
        TrackingAgent.setClickListener(new CTTrackCallbackImpl(getActivity()));
        TrackingAgent.trackClicks(this);
    }

    protected void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Closes any previous dialog first so only one is tracked; dialog must not be null, since show
     * is called on it directly.
     */
    public void showDialog(Dialog dialog) {
        dismissDialog();
        loadingDialog = dialog;
        loadingDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    public abstract void initView();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    protected boolean isViewCreated() {
        return viewCreated;
    }

}
