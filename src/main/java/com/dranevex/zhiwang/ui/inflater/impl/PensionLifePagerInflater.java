/*
 * Shows pension programs as a horizontal ViewPager of PensionLifeFragment cards with a dot
 * indicator, the neighbouring cards scaled down and peeking in from the sides. bind builds one
 * fragment per program from its infos and details, installs a new adapter, and reports the current
 * position to the Callback. currentPosition carries the selection across binds: on the first bind
 * it is taken from the program whose title entry is flagged "1", and after that from the last page
 * selected.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.pension.PensionLifeFragment;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionLifeBean;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.ui.DotViewGroup;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class PensionLifePagerInflater {
    /**
     * Size of a card one full page away from centre; it is also used to compute how far the
     * neighbouring cards overlap.
     */
    private final float minScale = 0.8f;

    private PensionLifeFragment[] fragments;
    /**
     * -1 means no position chosen yet; the first bind sets it to 0 or more, and page selections
     * update it so later binds restore the same page.
     */
    private int currentPosition = -1;
    private final int pageMargin = QxfApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.margin_15);
    /**
     * Scale drops linearly with distance from centre: position 0 gives 1.0, ±0.5 gives 0.9 and ±1
     * gives 0.8.
     */
    private ViewPager.PageTransformer pageTransformer = (page, position) -> {
        float scale = 1 - Math.abs(position) * (1 - minScale);
        page.setScaleX(scale);
        page.setScaleY(scale);
    };
    private Callback callback;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Card width in pixels, used only to compute the negative page margin.
     */
    int pageWidth = QxfApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.dp_315);

    public PensionLifePagerInflater(Callback callback) {
        super();
        this.callback = callback;
    }

    public void bind(View view, PensionProgram[] pensions) {
        if (pensions == null || pensions.length == 0) {
            return;
        }
        // The initial position is only computed on the first bind; if no title is flagged "1",
        // Math.max turns the -1 into 0.
        if (currentPosition == -1) {
            findInitialPosition(pensions);
            currentPosition = Math.max(currentPosition, 0);
        }
        if (callback != null) {
            // Callback hears the starting position here, because setCurrentItem runs before the
            // page listener is added and so produces no onPageSelected for it.
            callback.onSelected(currentPosition);
        }

        // New fragments and beans are built on every bind and handed to a new adapter, which
        // replaces the old pages.
        fragments = new PensionLifeFragment[pensions.length];
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.life_view_pager);
        final DotViewGroup dots = (DotViewGroup) view.findViewById(R.id.ll_dots);
        final PensionLifeBean[] beans = new PensionLifeBean[pensions.length];

        for (int i = 0; i < pensions.length; i++) {
            fragments[i] = new PensionLifeFragment();

            PensionLifeBean bean = beans[i] = new PensionLifeBean();
            KeyValue title = KeyValueUtil.findById(pensions[i].infos, "title");
            if (title != null) {
                bean.title = title.key;
            }
            bean.monthly_return = pensions[i].monthly_return;
            bean.total_need = pensions[i].total_need;
            // Every infos entry with id "detail", ignoring case, becomes a row of the card.
            bean.items = KeyValueUtil.filterByIdIgnoreCase(pensions[i].infos, "detail");
            bean.amount_limit = KeyValueUtil.findById(pensions[i].details, "amount_limit");

            fragments[i].setPensionLifeBean(bean);
        }

        // The previous bind's listener is removed so a rebind doesn't register two listeners on
        // the same ViewPager.
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        // The cast requires the view's context to be a BaseActivity so its support FragmentManager
        // can host the pages.
        viewPager.setAdapter(new CFragmentAdapter(((BaseActivity) view.getContext()).getSupportFragmentManager()));
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOffscreenPageLimit(2);  //防止destroy，滑动过程中两边透出部分

        // Margin = -(pageWidth × 0.2 / 2) + pageMargin; for example, a 315 px page with a 15 px
        // margin gives -31.5 + 15 = -16.5, which the int cast truncates to -16, so neighbouring
        // cards overlap the centre card.
        viewPager.setPageMargin((int) (0 - pageWidth * (1 - minScale) / 2 + pageMargin));           //负边距，使两侧条目露出
        viewPager.setPageTransformer(false, pageTransformer);       //居中放大
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                // The initial item is set before this listener is added, so every callback here is tracked.
                TrackingUtil.trackClick(view.getContext(), beans[i].title);

                // Dots, stored position and Callback all follow the page the user selects.
                dots.setSelected(i);
                currentPosition = i;
                if (callback != null) {
                    callback.onSelected(i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        dots.setCount(pensions.length);
        dots.setSelected(currentPosition);
    }

    /**
     * Scans programs in order and keeps the last one whose title extra is "1"; a program with no
     * infos or no title entry ends the scan, keeping whatever was found before it.
     */
    private void findInitialPosition(PensionProgram[] pensions) {
        if (pensions == null || pensions.length == 0) {
            return;
        }
        for (int i = 0; i < pensions.length; i++) {
            if (pensions[i].infos == null) {
                return;
            }
            KeyValue title = KeyValueUtil.findById(pensions[i].infos, "title");
            if (title == null) {
                return;
            }
            if ("1".equals(title.extra)) {
                currentPosition = i;
            }
        }
    }

    /**
     * getCount and getItem read the outer fragments field, which each bind replaces together with
     * the adapter.
     */
    private class CFragmentAdapter extends FragmentStatePagerAdapter {

        private CFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }
    }

    public interface Callback {
        void onSelected(int position);
    }
}
