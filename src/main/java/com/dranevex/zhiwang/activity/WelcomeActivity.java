/*
 * Welcome screen shown at launch. A fresh install, meaning no welcome_first_boot key and none of
 * its _1 to _5 variants, gets the guide pages from welcomePageIcons; any other visit gets the
 * update pages from welcomeUpdateIcons. The pages are WelcomeFragment or WelcomeUpdateFragment
 * instances in a ViewPager that is kept in step with a dot indicator. On a fresh install from the
 * s360, oppo or vivo channels, the pages are skipped and TabContainerActivity opens directly.
 * Every path through onCreate writes welcome_first_boot and welcome_first_boot_7, so
 * shouldShowWelcome returns false afterwards.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.fragment.BaseWelComeFragment;
import com.dranevex.zhiwang.fragment.WelcomeFragment;
import com.dranevex.zhiwang.fragment.WelcomeUpdateFragment;
import com.dranevex.zhiwang.ui.DotViewGroup;
import com.dranevex.zhiwang.util.ChannelUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

public class WelcomeActivity extends BaseActivity {

	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;
	
	private DotViewGroup dotsContainer;
	
	public static final String WELCOME_FIRST_BOOT="welcome_first_boot";
	
	/**
	 * Starts at 4, but onCreate overwrites it with the length of the chosen icon array before
	 * creating the adapter, which reads it through getCount.
	 */
	public static int pageCount = 4;

	public static int[] welcomePageIcons = {R.drawable.welcome_page};
	public static int[] welcomeUpdateIcons = {R.drawable.welcome_update_bg_last};

	private BaseWelComeFragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去除ActionBar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature and flags are requested before super.onCreate and setContentView,
		// because Android rejects requestWindowFeature once content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		dotsContainer = (DotViewGroup) this.findViewById(R.id.ll_dots_container);

		boolean isFirstBoot = isFirstLaunch();
		if (isFirstBoot) {
			boolean showPageCount = channelShowsGuide();
			if (!showPageCount) {
				Intent intent = new Intent(WelcomeActivity.this, TabContainerActivity.class);
				intent.putExtra("register_type", "guide");
				startActivity(intent);
				this.finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				// The keys are written here as well because the early return skips the writes at
				// the end of onCreate.
				SharedPrefsUtil.putInt(WELCOME_FIRST_BOOT + "_" + 7, 1);
				SharedPrefsUtil.putInt(WELCOME_FIRST_BOOT, 1);
				return;
			}
			pageCount = welcomePageIcons.length;
			dotsContainer.setVisibility(View.VISIBLE);
			dotsContainer.setCount(pageCount);
			dotsContainer.setSelected(0);
			dotsContainer.setVisibility(View.GONE);
		} else {
			pageCount = welcomeUpdateIcons.length;

			dotsContainer.setVisibility(View.GONE);
		}
		// One cache slot per page, filled lazily by SectionsPagerAdapter.getFragment.
		fragments = new BaseWelComeFragment[pageCount];

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),
				isFirstBoot);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pageIndex) {
				if (dotsContainer != null) {
					dotsContainer.setSelected(pageIndex);
				}
			}
		};

		mViewPager.addOnPageChangeListener(listener);
		// Posted so that the dots are synced with the pager's current item once the pager is
		// attached, since no page-change callback has run for the initial page.
		mViewPager.post(() -> {
			if (mViewPager != null) {
				listener.onPageSelected(mViewPager.getCurrentItem());
			}
		});
		SharedPrefsUtil.putInt(WELCOME_FIRST_BOOT + "_" + 7, 1);
		SharedPrefsUtil.putInt(WELCOME_FIRST_BOOT, 1);
	}

	/**
	 * 首次启动或尚未记录 welcome_first_boot_7 时返回 true
	 */
	public static boolean shouldShowWelcome() {
		// The non-short-circuit | evaluates both checks: a device holding welcome_first_boot_3 but
		// not _7 gives false | true = true, and onCreate then shows the update pages.
		return isFirstLaunch()
				| isWelcome7Unseen();
	}

	/**
	 * s360、oppo、vivo 渠道返回 false，直接进入首页
	 */
	private boolean channelShowsGuide() {
		String visibilityTaskFlag = ChannelUtil.getChannelName(QxfApplication.getInstance(), "dranevex");
		// Any channel name other than these three shows the guide pages.
		switch (visibilityTaskFlag){
			case "s360":
			case "oppo":
			case "vivo":
				return false;
		}
		return true;
	}

	public static boolean isFirstLaunch() {
		boolean isFirstBoot = !SharedPrefsUtil.hasKey(WELCOME_FIRST_BOOT);
		// Keys _1 to _5 count as earlier launches; _7 is not part of this test and is checked
		// separately by isWelcome7Unseen.
		for (int i = 1; i <= 5; i++) {
			isFirstBoot &= !SharedPrefsUtil.hasKey(WELCOME_FIRST_BOOT + "_" + i);
		}
		return isFirstBoot;
	}

	private static boolean isWelcome7Unseen() {
		return !SharedPrefsUtil.hasKey(WELCOME_FIRST_BOOT + "_" + 7);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		boolean isFreshInstall = false;

		@Override
		public Fragment getItem(int position) {
			return getFragment(position);
		}

		public SectionsPagerAdapter(FragmentManager fm, boolean isFreshInstall) {
			super(fm);
			this.isFreshInstall = isFreshInstall;
		}
		
		public BaseWelComeFragment getFragment(int position) {
			if (isFreshInstall) {
				// A cached fragment is reused, so each position builds its fragment once per
				// activity instance.
				if (fragments[position] == null) {
					fragments[position] = WelcomeFragment.newInstance(position,isFreshInstall);
				}
			} else {
				if (fragments[position] == null) {
					fragments[position] = WelcomeUpdateFragment.newInstance(position,isFreshInstall);
				}
			}
			
			return fragments[position];
		}

		@Override
		public int getCount() {
			return pageCount;
		}

	}
	
	// 屏蔽菜单键
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	// Consuming the menu key blocks the menu, and onCreateOptionsMenu returning false also
    	// declines to create one.
    	if(keyCode == KeyEvent.KEYCODE_MENU) {  
    		return true;
    	}  
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	protected boolean isLockExempt() {
		return true;
	}

	@Override
	public String getPageTitle() {
		return "欢迎页";
	}
}
