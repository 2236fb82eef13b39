/*
 * Shows one page of the welcome pager, configured by the index and first-boot flag that
 * newInstance stores in the arguments and onCreate reads back. onCreateView inflates the page and,
 * on the last page only, logs a page-start event and attaches a single-click handler. That handler
 * records a click event, opens TabContainerActivity with register_type "guide", and finishes the
 * host activity. onViewCreated runs after onCreateView has set bgView, and shows the background
 * image from WelcomeActivity.welcomePageIcons only on first boot.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.WelcomeActivity;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.HashMap;
import java.util.Map;

public class WelcomeFragment extends BaseWelComeFragment{
    /**
     * Zero-based page index; compared with WelcomeActivity.pageCount - 1 to detect the last page.
     */
    private int pageIndex;
    private ImageView bgView;
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    // 记录是否第一次启动
    private boolean isFirstBoot = false;

    /**
     * Used both as the page-start tracking label and as the "page" value of the click event.
     */
    private final String lastPageLabel = "开屏页-最后一页";
    private final String startButtonLabel = "立即开启";

    /**
     * @param index 页面下标, 从0开始
     * @return A new instance of fragment WelcomeFragment.
     */
    public static WelcomeFragment newInstance(int index, boolean isFirstBoot) {
        // The keys "index" and "is_first_boot" must match the ones onCreate reads, or the defaults
        // apply.
        WelcomeFragment fragment = new WelcomeFragment();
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
        // Without arguments, pageIndex stays 0 and isFirstBoot stays false, so the page gets no
        // background image.
        if (bundle != null) {
            pageIndex = bundle.getInt("index", 0);
            isFirstBoot = bundle.getBoolean("is_first_boot", false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        bgView = (ImageView) view.findViewById(R.id.img_welcome_bg);

        // With pageCount 3, only the fragment at index 2 gets the start handler; earlier pages
        // have no click action.
        if (pageIndex == WelcomeActivity.pageCount - 1) {
            TrackingUtil.trackPageStart(getActivity(), lastPageLabel);
            bgView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("page", lastPageLabel);
                    TrackingUtil.onEvent(getActivity(), "Click", startButtonLabel, map);
                    Intent intent = new Intent(getContext(), TabContainerActivity.class);
                    intent.putExtra("register_type", "guide");
                    startActivity(intent);
                    getActivity().finish();
                    // Called right after finish so the closing activity slides out left while the
                    // tab screen slides in from the right.
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // pageIndex is used directly as an array index, so it must be below
        // welcomePageIcons.length.
        if (isFirstBoot){
            int res = WelcomeActivity.welcomePageIcons[pageIndex];
            bgView.setImageResource(res);
        }
    }
}
