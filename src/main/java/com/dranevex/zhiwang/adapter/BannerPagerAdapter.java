/*
 * Feeds a looping banner carousel on an AutoScrollViewPager and keeps a row of indicator views in
 * sync with it. setBanners wraps the list with a copy of the last banner in front and the first at
 * the end, so pages 1..n are the real banners. The page listener registered in the constructor
 * maps each selected page to an indicator index. Once scrolling settles on a copy, it jumps
 * without animation to the matching real page. Indicators come from an IndicatorManager, with a
 * built-in one as the fallback, and indicator views that are removed go into a pool for reuse.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Banner;
import com.dranevex.zhiwang.ui.AutoScrollViewPager;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds up to 10 released indicator views for updateIndicators to reuse.
     */
    private android.support.v4.util.Pools.Pool<View> viewPool = new android.support.v4.util.Pools.SimplePool<>(10);
    private boolean roundedCorners = true;

    private List<Banner> banners;
    private LinearLayout indicatorContainer;

    private IndicatorManager indicatorManager;

    private AutoScrollViewPager pager;

    /**
     * Fallback indicators are plain views sized by the margin_8 and dp_2 dimensions and spaced by
     * margin_3, except the first. The selected one is drawn in color_999999 and the others in
     * color_dbdbdb.
     */
    private final IndicatorManager defaultIndicatorManager = new IndicatorManager() {
        @Override
        public View createIndicator() {
            return new View(context);
        }

        @Override
        public LinearLayout.LayoutParams createIndicatorParams(int itemCount, int index) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(context.getResources()
                    .getDimensionPixelSize(R.dimen.margin_8), context.getResources()
                    .getDimensionPixelSize(R.dimen.dp_2));
            if (index > 0) {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_3);
            } else {
                layoutParams.leftMargin = 0;
            }

            return layoutParams;
        }

        @Override
        public void setIndicatorSelected(View indicator, boolean selected) {
            if (selected) {
                indicator.setBackgroundColor(Util.getColorSafe(context, R.color.color_999999));
            } else {
                indicator.setBackgroundColor(Util.getColorSafe(context, R.color.color_dbdbdb));
            }
        }
    };

    public BannerPagerAdapter(Context context, AutoScrollViewPager pager, LinearLayout indicatorContainer) {
        this(context, pager, indicatorContainer, null);
    }

    /**
     * indicatorManager may be null; the default is substituted the first time updateIndicators
     * runs.
     */
    public BannerPagerAdapter(Context context, AutoScrollViewPager pager, LinearLayout indicatorContainer, IndicatorManager indicatorManager) {
        this.context = context;
        this.indicatorContainer = indicatorContainer;
        this.pager = pager;
        this.pager.addOnPageChangeListener(new MyOnPageChangeListener());
        this.indicatorManager = indicatorManager;
        inflater = LayoutInflater.from(context);
    }

    public void setRoundedCorners(boolean roundedCorners) {
        this.roundedCorners = roundedCorners;
    }

    @Override
    public int getCount() {
        return banners == null ? 0 : banners.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager destroy and re-create every page on
        // notifyDataSetChanged, so a new banner list replaces pages that are already shown.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(getLayoutRes(), null);
        BannerHolder holder = new BannerHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.iv_merchant_big);
        view.setTag(holder);
        loadBanner(view, position);

        container.addView(view);

        return view;
    }

    /**
     * Public so a subclass can supply another layout, which must still contain iv_merchant_big.
     */
    public int getLayoutRes() {
        return R.layout.item_banner;
    }

    /**
     * Used as the event title when a banner click is tracked.
     */
    public String getHeaderTitle() {
        return "头部banner";
    }

    private void loadBanner(View layout, int position) {
        BannerHolder holder = (BannerHolder) layout.getTag();
        final Banner banner = banners.get(position);
        if (roundedCorners) {
            // Rounded corners use the dp_6 dimension as the radius.
            Util.loadRoundedImage(holder.imageView, StringUtil.objectToString(banner.background_image_large), this.context.getResources().getDimensionPixelSize(R.dimen.dp_6));
        } else {
            Util.loadImage(holder.imageView, StringUtil.objectToString(banner.background_image_large));
        }

        layout.setOnClickListener(createClickListener(context, layout, banner));
    }

    private View.OnClickListener createClickListener(final Context context, View layout, final Banner banner) {
        // Banners of type "H5", compared case-insensitively, get a listener that opens item_url
        // and logs a "Click" event carrying target_url. Other types get null, so clicking them
        // does nothing.
        if ("H5".equalsIgnoreCase(banner.item_type)) {
            return v -> {
                ContextUtil.openUrl(context, banner.item_url);
                Map<String, String> eventListInfo = new HashMap<>();
                eventListInfo.put("target_url", banner.item_url);
                TrackingUtil.onEvent(context, "Click", getHeaderTitle(), eventListInfo);
            };
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    public void setBanners(List<Banner> banners) {
        if (this.banners != null) {
            // Clears the previous wrapped copy; the caller's list is never stored itself.
            this.banners.clear();
        }

        //the list must not be empty; the last and the first banner are added at both ends so that paging can loop.
        this.banners = new ArrayList<>();
        // For banners [A, B, C] the wrapped list becomes [C, A, B, C, A], which makes the count 5
        // with real pages at 1 to 3.
        this.banners.add(banners.get(banners.size() - 1));
        this.banners.addAll(banners);
        this.banners.add(banners.get(0));

        notifyDataSetChanged();
        // Starts on page 1, the first real banner, which matches indicator 0.
        pager.setCurrentItem(1);
        updateIndicators(0);

    }

    private void updateIndicators(int currentPosition) {

        if (indicatorContainer == null) {
            return;
        }

        if (null == indicatorManager) {
            indicatorManager = defaultIndicatorManager;
        }

        // Two less than the count because of the two wrapping copies, for example 3 indicators for
        // a count of 5.
        final int fixedItemCount = getCount() - 2;

        //only update indicators when its count is changed.
        if (fixedItemCount != indicatorContainer.getChildCount()) {
            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                View v = indicatorContainer.getChildAt(i);
                // Views go back into the pool before they are detached; once the pool is full,
                // further views are simply dropped.
                viewPool.release(v);
            }
            indicatorContainer.removeAllViews();
            for (int i = 0; i < fixedItemCount; i++) {
                View indicator = viewPool.acquire();
                if (indicator == null) {
                    indicator = indicatorManager.createIndicator();
                }
                // Layout params are set again on every view, pooled ones included, because the
                // index and count may differ from their last use.
                indicator.setLayoutParams(indicatorManager.createIndicatorParams(fixedItemCount, i));
                indicatorContainer.addView(indicator);
            }
        }

        // Runs on every call so that exactly the current index is marked selected.
        for (int i = 0; i < fixedItemCount; i++) {
            indicatorManager.setIndicatorSelected(indicatorContainer.getChildAt(i), i == currentPosition);
        }

    }

    class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private boolean pendingReset = false;
        private int lastPosition;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!pager.isRunning()) {
                pendingReset = true;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // With a count of 5, page 0 (the copy of C) maps to 3, page 4 (the copy of A) maps to
            // 1, and the indicator index is one less: 2, 0 and 1 for page 2.
            int currentPosition = position;
            if (position == 0) {
                currentPosition = banners.size() - 2;
            } else if (position == banners.size() - 1) {
                currentPosition = 1;
            }
            updateIndicators(currentPosition - 1);
            if (pendingReset) {
                pendingReset = false;
            }
            lastPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The jump waits for the idle state so the swap from a copy to its real page happens
            // without animation once the swipe has ended; page 0 goes to size - 2 and the last
            // page goes to 1.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (lastPosition == 0) {
                    pager.setCurrentItem(banners.size() - 2, false);
                } else if (lastPosition == banners.size() - 1) {
                    pager.setCurrentItem(1, false);
                }
            }
        }
    }

    class BannerHolder {
        ImageView imageView;
    }

    /**
     * Supplies indicator views, their params for a given index and count, and how the selected and
     * unselected states are drawn.
     */
    public interface IndicatorManager {
        View createIndicator();

        LinearLayout.LayoutParams createIndicatorParams(int itemCount, int index);

        void setIndicatorSelected(View indicator, boolean selected);
    }
}
