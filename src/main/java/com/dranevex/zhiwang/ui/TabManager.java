/*
 * Builds a row of tab indicators and switches between one fragment per tab in a container view.
 * The constructor forces the indicator container horizontal, empties it and removes every fragment
 * the activity's fragment manager already holds. addTab inflates an indicator, inserts it at the
 * given index and adds its fragment at once. Clicking an indicator calls selectTab, which shows
 * that fragment, hides the rest, marks the indicator selected and notifies the listener. Fragments
 * are indexed in the order they were added while indicators go to the index argument, so the two
 * line up only when tabs are added as 0, 1, 2 and so on.
 */
package com.dranevex.zhiwang.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

import java.util.ArrayList;
import java.util.List;

public class TabManager {
    private FragmentActivity activity;
    /**
     * Tab指示器的容器，使用TabManager就不需要自己去布置tab
     */
    private LinearLayout tabContainer;
    /**
     * tab对应的fragment显示在哪个container中
     */
    private int containerId;
    /**
     * Position in this list is the tab index used by showTab and setTabSelected.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Starts at 0, so a click on tab 0 before any selectTab call is ignored by the click handler.
     */
    private int selectedIndex;
    private OnTabChangeListener listener;

    /**
     * @param fragmentActivity
     * @param containerView    需要显示TabIndicator的视图
     * @param containerId      需要用来显示Fragment的视图
     */
    public TabManager(FragmentActivity fragmentActivity, LinearLayout containerView,
                      int containerId, OnTabChangeListener listener) {
        activity = fragmentActivity;
        tabContainer = containerView;
        this.containerId = containerId;
        this.listener = listener;
        // Indicators are laid out side by side, so a vertical container is switched to horizontal.
        if (tabContainer.getOrientation() == LinearLayout.VERTICAL) {
            tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        }
        tabContainer.removeAllViews();
        //第一次时，如果有Fragment存在就全部删除，然后再往各个tab中添加各自对应的fragment
        removeExistingFragments();
    }

    private void removeExistingFragments() {
        if (activity == null) {
            return;
        }
        // Guarded against null as well as empty before opening a transaction.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : fragments) {
                transaction.remove(fragment);
            }
            // commit is asynchronous, so these removals run later on the main thread, not before
            // the constructor returns.
            transaction.commit();
        }
    }

    public TabManager addTab(final int index, String title, int icon, Fragment fragment, String tag) {
        // The container is passed for layout params only; attaching is deferred so the view can be
        // inserted at a chosen index.
        View tabView = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, tabContainer, false);
        bindTab(tabView, index, title, icon);
        // An index larger than the current indicator count makes addView throw.
        tabContainer.addView(tabView, index);
        // commitNow attaches the fragment immediately; every added fragment stays visible until
        // the first selectTab hides the others.
        activity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag).commitNow();
        fragments.add(fragment);
        return this;
    }

    private void bindTab(View tabView, final int position, String title, int icon) {
        TextView tabTitle = tabView.findViewById(R.id.title);
        tabTitle.setText(title);
        ImageView tabIcon = tabView.findViewById(R.id.icon);
        tabIcon.setImageResource(icon);
        // A click on the already selected tab does nothing.
        tabView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (selectedIndex != position) {
                    selectTab(position);
                }
            }
        });
    }

    private void showTab(int index) {
        selectedIndex = index;
        // One transaction shows the chosen fragment and hides all others; commitAllowingStateLoss
        // lets it run even after the activity saved its state.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // An index with no indicator view makes getTabView return null, and that tab is
            // skipped.
            setTabSelected(i, i == index);
            if (i == index) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    private void setTabSelected(int index, boolean selected) {
        View tabView = getTabView(index);
        if (tabView == null) {
            return;
        }
        TextView tabTitle = tabView.findViewById(R.id.title);
        ImageView tabIcon = tabView.findViewById(R.id.icon);
        tabTitle.setSelected(selected);
        tabIcon.setSelected(selected);
    }

    /**
     * The index is not range-checked: a value outside the fragment list hides every fragment,
     * selects no indicator, and still reaches the listener.
     */
    public void selectTab(int index) {
        showTab(index);
        if (listener != null) {
            listener.onTabChanged(index);
        }
    }

    public View getTabView(int index) {
        // Returns null for any index outside the attached indicators.
        if (index < 0 || index >= tabContainer.getChildCount()) {
            return null;
        }
        return tabContainer.getChildAt(index);
    }

    public interface OnTabChangeListener {
        void onTabChanged(int index);
    }
}
