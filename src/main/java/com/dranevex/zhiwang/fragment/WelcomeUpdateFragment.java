/*
 * Shows one page of the update guide, using the same "index" and "is_first_boot" argument keys as
 * the first-boot welcome page. The background comes from WelcomeActivity.welcomeUpdateIcons, and
 * only when isFirstBoot is false, the reverse of WelcomeFragment. On the last page, a tap anywhere
 * on the container opens TabContainerActivity without extras and finishes the host activity. The
 * last page also shows the service protocol text read from SharedPrefsUtil, or hides it when none
 * is stored.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.WelcomeActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;

/**
 * 更新引导页的fragment.
 */

public class WelcomeUpdateFragment extends BaseWelComeFragment {
    private int pageIndex;
    private ImageView bgView;

    // 记录是否第一次启动
    private boolean isFirstBoot = false;

    private TextView protocolView;

    /**
     * @param index 页面下标
     * @return A new instance of fragment WelcomeUpdateFragment.
     */
    public static WelcomeUpdateFragment newInstance(int index, boolean isFirstBoot) {
        WelcomeUpdateFragment fragment = new WelcomeUpdateFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("is_first_boot", isFirstBoot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments leave pageIndex 0 and isFirstBoot false, so page 0 of the update
            // icons is shown.
            pageIndex = bundle.getInt("index", 0);
            isFirstBoot = bundle.getBoolean("is_first_boot", false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_last_welcome, container, false);

        protocolView = (TextView) view.findViewById(R.id.tv_protocol);

        bgView = (ImageView) view.findViewById(R.id.welcome_bg);
        // The image is set here in onCreateView rather than in onViewCreated, and pageIndex must
        // be a valid index into welcomeUpdateIcons.
        if (!isFirstBoot) {
            bgView.setImageResource(WelcomeActivity.welcomeUpdateIcons[pageIndex]);
        }

        if (pageIndex == WelcomeActivity.pageCount - 1) {
            // The listener sits on the whole container, not on a button, and it is not a
            // single-click listener, so rapid taps are not filtered here.
            view.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), TabContainerActivity.class));
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
            // protocolView is assigned above, before this call, which needs it to be set.
            updateProtocolText();
        }

        return view;
    }

    /**
     * Shows the protocol text with a link built by StringFormatUtil from protocol_content and the
     * h5 field, coloured with R.color.f_link. When the stored AboutUsUrls or its protocol_entity
     * is null, it hides the view with GONE so it takes no space.
     */
    private void updateProtocolText() {
        AboutUsUrls aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();
        if (aboutUsUrls != null && aboutUsUrls.protocol_entity != null) {
            protocolView.setVisibility(View.VISIBLE);
            CharSequence charSequence = StringFormatUtil.setServiceProtocolLink(protocolView, aboutUsUrls.protocol_entity.protocol_content, aboutUsUrls.protocol_entity.h5, R.color.f_link, getContext());
            protocolView.setText(charSequence);
        } else {
            protocolView.setVisibility(View.GONE);
        }
    }
}
