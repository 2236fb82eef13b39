/*
 * Shows the final welcome page, with a tip, a loading animation and a close control that moves on
 * to the tab container screen. The index given to newInstance travels through the fragment
 * arguments and is read back in onCreate. restartAnimation and stopAnimation drive the loading
 * view, which exists only after onCreateView has run.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.ui.DynamicRotatingCircleAnimView;

public class LastWelcomeFragment extends BaseWelComeFragment {
    private int index;
    private DynamicRotatingCircleAnimView loadingView;
    private TextView tipView;

    /**
     * Keeping index in the arguments bundle, not only in a field, lets it survive the system
     * recreating the fragment.
     */
    public static LastWelcomeFragment newInstance(int index) {
        LastWelcomeFragment instance = new LastWelcomeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without newInstance, and index then
        // stays 0.
        if(getArguments() != null){
            index = getArguments().getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_last_welcome, container, false);
        tipView = (TextView) view.findViewById(R.id.welcome_data_tip);
        loadingView = (DynamicRotatingCircleAnimView) view.findViewById(R.id.welcome_data_loading);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextIntent = new Intent(getContext(), TabContainerActivity.class);
                startActivity(nextIntent);
                // Finishing the host activity means back does not return to the welcome pages. The
                // transition override right after gives the switch a slide-in-from-right
                // animation.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.in_from_right_animation,
                        R.anim.out_to_left_animation);
            }
        });
        return view;
    }

    /**
     * loadingView is null until onCreateView runs, so calling this or stopAnimation earlier throws
     * NullPointerException.
     */
    public void restartAnimation() {
        stopAnimation();
        loadingView.start();
    }

    public void stopAnimation() {
        loadingView.stop();
    }
}
