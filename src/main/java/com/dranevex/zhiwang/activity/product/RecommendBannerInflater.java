/*
 * Builds the auto-scrolling banner of a recommendation feed and lets the host start or stop its
 * scrolling. inflateView uses a no-login layout when the user is not logged in and
 * banner_style_version is not "old" (any case), and the standard layout otherwise. Each setup
 * method finds the pager, attaches a BannerPagerAdapter, configures cycling, sets the banners and
 * starts scrolling. The pager is kept in a field, so startScroll and stopScroll act on the banner
 * built last.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.BannerPagerAdapter;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.AutoScrollViewPager;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Arrays;

public class RecommendBannerInflater implements DataViewInflater<Recommend> {

    /**
     * BannerView.
     * 因为这个BannerView需要设置一个主动调用启动滚动的方法 <br/>
     * 所以把这个View在声明成全局变量
     */
    AutoScrollViewPager bannerPager;

    /**
     * The standard variant sizes the pager from the screen width and adds a page margin and zoom
     * animation on top of the cycling settings the no-login variant also sets.
     */
    private void setupBanner(View v, Recommend recommend, Context context) {
        if (v == null || recommend == null || recommend.banner_items == null
                || recommend.banner_items.length == 0) {
            return;
        }
        bannerPager = (AutoScrollViewPager) v.findViewById(R.id.viewPager_banner);

        // The cast needs the pager's parent in this layout to be a LinearLayout. The height is two
        // sevenths of the screen width minus margin_20 on each side: with 1080 px and margin_20 at
        // 60 px, (1080 - 120) * 2 / 7 = 274.28, truncated to 274.
        LinearLayout.LayoutParams bannerLp = (LinearLayout.LayoutParams) bannerPager.getLayoutParams();
        //7:2 比例 计算bannerView的高度
        bannerLp.height = (int) (((float) DisplayMetricsUtil.getScreenWidth() - (context.getResources()
                .getDimensionPixelSize(R.dimen.margin_20)) * 2) * 2f / 7f);

        LinearLayout indicatorLl = (LinearLayout) v.findViewById(R.id.linear_banner_indicator);

        BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(context, bannerPager, indicatorLl);
        bannerPager.setAdapter(bannerPagerAdapter);

        //设置自动循环滚动
        bannerPager.setCycle(true);

        //设置滚动方向
        bannerPager.setDirection(1);

        //设置自动循环间隔
        bannerPager.setInterval(2240);

        bannerPager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.margin_20));

        //设置border行为
        bannerPager.setSlideBorderMode(1);

        bannerPager.setStopScrollWhenTouch(true);

        bannerPager.setZoomAnimation(true);

        bannerPager.setScrollerCustomDuration(400);

        bannerPager.setZoomDuration(160);

        bannerPager.setZoomFactor(0.9f);

        // Banners are handed over only after the adapter is attached and configured, and scrolling
        // starts last.
        bannerPagerAdapter.setBanners(Arrays.asList(recommend.banner_items));

        //开始滚动
        bannerPager.startAutoScroll();
    }

    /**
     * The no-login variant keeps the pager's layout size, turns off rounded page corners and draws
     * its own flat indicator bars.
     */
    private void setupNoLoginBanner(View v, Recommend recommend, Context context) {
        if (v == null || recommend == null || recommend.banner_items == null
                || recommend.banner_items.length == 0) {
            return;
        }
        bannerPager = (AutoScrollViewPager) v.findViewById(R.id.viewPager_banner);
        LinearLayout indicatorLl = (LinearLayout) v.findViewById(R.id.linear_banner_indicator);

        BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(context, bannerPager, indicatorLl, new BannerPagerAdapter.IndicatorManager() {
            @Override
            public View createIndicator() {
                View indicatorView = new View(context);
                return indicatorView;
            }

            @Override
            public LinearLayout.LayoutParams createIndicatorParams(int count, int index) {
                // Each bar is margin_8 wide and dp_2 tall, with a margin_3 left gap on every bar
                // except the first. Three bars therefore take three bar widths plus two gaps.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        context.getResources().getDimensionPixelSize(R.dimen.margin_8),
                        context.getResources().getDimensionPixelSize(R.dimen.dp_2));
                if (index > 0) {
                    layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_3);
                } else {
                    layoutParams.leftMargin = 0;
                }
                return layoutParams;
            }

            @Override
            public void setIndicatorSelected(View indicatorView, boolean selected) {
                // The selected bar uses the 80 percent white colour and the others the 40 percent
                // one.
                if (selected) {
                    indicatorView.setBackgroundColor(Util.getColorSafe(context, R.color.white_with_alpha_80_percent));
                } else {
                    indicatorView.setBackgroundColor(Util.getColorSafe(context, R.color.white_with_alpha_40_percent));
                }
            }
        });
        bannerPagerAdapter.setRoundedCorners(false);
        bannerPager.setAdapter(bannerPagerAdapter);

        //设置自动循环滚动
        bannerPager.setCycle(true);

        //设置滚动方向
        bannerPager.setDirection(1);

        //设置自动循环间隔
        bannerPager.setInterval(3000);

        //设置border行为
        bannerPager.setSlideBorderMode(1);

        bannerPager.setStopScrollWhenTouch(true);

        bannerPagerAdapter.setBanners(Arrays.asList(recommend.banner_items));

        //开始滚动
        bannerPager.startAutoScroll();
    }

    @Override
    public View inflateView(Context context, ViewGroup parent, Recommend recommend) {
        if (recommend == null || recommend.banner_items == null
                || recommend.banner_items.length == 0) {
            return null;
        }

        View view;
        // Login state is read on each call, so the layout choice holds only until inflateView runs
        // again.
        if (!QxfApplication.isLogin() && !"old".equalsIgnoreCase(recommend.banner_style_version)) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_recommend_banner_nologin, null);
            // The view is inflated with no parent, so its root layout params are set here: full
            // width, with a height of 155/320 of the screen width. For example, 1080 * 155 / 320 =
            // 523.125, truncated to 523.
            int height = (int) (DisplayMetricsUtil.getScreenWidth() * 155f / 320f);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            setupNoLoginBanner(view, recommend, context);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.layout_recommend_banner, null);
            setupBanner(view, recommend, context);
        }

        return view;
    }

    /**
     * startScroll.
     */
    public void startScroll() {
        // Does nothing until inflateView has built a banner, since bannerPager is only assigned
        // inside the setup methods.
        if (bannerPager == null) {
            return;
        }
        bannerPager.startAutoScroll();
    }

    /**
     * stopScroll.
     */
    public void stopScroll() {
        // As with startScroll, a call made before any banner exists is ignored.
        if (bannerPager == null) {
            return;
        }
        bannerPager.stopAutoScroll();
    }

}
