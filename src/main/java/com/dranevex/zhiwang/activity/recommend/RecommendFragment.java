/*
 * Builds the home recommendation tab: a Recommend cached in shared preferences is rendered at
 * once, then replaced when RecommendHttper returns fresh JSON, which is parsed, rendered by
 * refreshContent and saved back to the cache. refreshContent empties the container and appends one
 * section per inflater in a fixed order. The toolbar's fade, the background image offset and the
 * message icon all follow the shared scrollY as the ZwScrollView moves. Most EventBus events only
 * set needsRefresh, which onResume consumes to clear the cache and reload; pull-to-refresh,
 * OnRefreshRecommendEvent and tapping the error layout reload directly. Banner scrolling, lesson
 * flipping and new-user-task animations start in onResume and stop in onPause.
 */
package com.dranevex.zhiwang.activity.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.MessageListActivity;
import com.dranevex.zhiwang.activity.TabFragment;
import com.dranevex.zhiwang.activity.product.NewUserTaskInflater;
import com.dranevex.zhiwang.activity.product.RecommendAboutInflater;
import com.dranevex.zhiwang.activity.product.RecommendBannerInflater;
import com.dranevex.zhiwang.activity.product.RecommendEntranceInflater;
import com.dranevex.zhiwang.activity.product.RecommendFQLessonEntranceInflater;
import com.dranevex.zhiwang.activity.product.RecommendFeaturedFirstCardInflater;
import com.dranevex.zhiwang.activity.product.RecommendFundInfoInflater;
import com.dranevex.zhiwang.activity.product.RecommendNewsInflater;
import com.dranevex.zhiwang.activity.product.RecommendNotificationInflater;
import com.dranevex.zhiwang.activity.product.RecommendPortfolioPensionInflater;
import com.dranevex.zhiwang.activity.product.RecommendProductListInflater;
import com.dranevex.zhiwang.activity.product.WithdrawNotificationInflater;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Message;
import com.dranevex.zhiwang.bean.NewUserTaskBean;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.bean.UrlTipIcon;
import com.dranevex.zhiwang.event.LoginOrOutEvent;
import com.dranevex.zhiwang.event.OnFundReassessFinishedEvent;
import com.dranevex.zhiwang.event.OnHouseUpdateEvent;
import com.dranevex.zhiwang.event.OnPensionUpdateEvent;
import com.dranevex.zhiwang.event.OnPortfolioChangeCardEvent;
import com.dranevex.zhiwang.event.OnRefreshRecommendEvent;
import com.dranevex.zhiwang.event.OnRiskTestEndEvent;
import com.dranevex.zhiwang.event.OnSaveMoneyEvent;
import com.dranevex.zhiwang.event.RefreshAssetRedPointEvent;
import com.dranevex.zhiwang.event.RefreshProductEvent;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.MessageHttper;
import com.dranevex.zhiwang.http.RecommendHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LoadingDotView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.ui.inflater.impl.CreditAdditionBottomTipsInflater;
import com.dranevex.zhiwang.ui.inflater.impl.HouseCalculateInflater;
import com.dranevex.zhiwang.ui.inflater.impl.IconListViewInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionCalculateInflater;
import com.dranevex.zhiwang.ui.inflater.impl.RegisterGuideInflater;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.MessagePreferenceUtil;
import com.dranevex.zhiwang.util.PtrRefreshLayoutManager;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 首页
 */
@Layout(R.layout.fragment_recommend)
public class RecommendFragment extends TabFragment implements View.OnClickListener {
	/**
	 * Pull-to-refresh container; refreshComplete is called on it for every outcome of
	 * loadRecommend, so the spinner never stays open.
	 */
	@InjectView(R.id.ptr_layout)
	LocalPtrRefreshLayout ptrLayout;
	/**
	 * Serves as both the full-screen loading indicator and the tap-to-retry error view;
	 * showLoadingState makes it visible only when no Recommend is available.
	 */
	@InjectView(R.id.ll_load_error)
	ViewGroup loadErrorLayout;
	/**
	 * Holds the top background image; while the toolbar is not transparent it is scrolled by the
	 * same offset as the content.
	 */
	@InjectView(R.id.fl_top_bg)
	private FrameLayout topBgLayout;
	@InjectView(R.id.scroll_view_recommend)
	private ZwScrollView scrollView;
	@InjectView(R.id.img_top_background)
	private ImageView topBackground;
	@InjectView(R.id.recommend_toolbar)
	private View toolbar;
	/**
	 * Parent of every recommendation section; refreshContent clears it and rebuilds it from
	 * scratch.
	 */
	@InjectView(R.id.linear_recommend_container)
	private LinearLayout containerLayout;
	/**
	 * Unlike the other inflaters, it is fed the current user's bonus_info rather than the
	 * Recommend.
	 */
	private WithdrawNotificationInflater withdrawNotificationInflater;
	@InjectView(R.id.iv_toolbar_vip_tag)
	private ImageView vipTagIcon;
	@InjectView(R.id.iv_toolbar_left)
	private ImageView leftIcon;
	@InjectView(R.id.img_service)
	private ImageView serviceIcon;
	@InjectView(R.id.message_toolbar_right)
	private View messageRightView;
	@InjectView(R.id.ptr_lead_img)
	private ImageView leadImage;

	/**
	 * Cast in onAttach, so the host activity must be a BaseActivity or attaching throws
	 * ClassCastException.
	 */
	private BaseActivity activity;
	/**
	 * Null until the cache or a successful load supplies it; layout mode, toolbar style and
	 * whether any section is built all depend on it.
	 */
	private Recommend recommend;
	/**
	 * Direction of the most recent scroll change, read when scrolling stops to choose which
	 * tracking event to send.
	 */
	private boolean scrollingUp;
	private RegisterGuideInflater registerGuideInflater;
	private RecommendBannerInflater bannerInflater;
	private RecommendNotificationInflater notificationInflater;
	private RecommendPortfolioPensionInflater portfolioPensionInflater;
	private RecommendFundInfoInflater fundInfoInflater;
	private IconListViewInflater iconListInflater;
	private RecommendFeaturedFirstCardInflater featuredCardInflater;
	private RecommendEntranceInflater entranceInflater;
	private RecommendAboutInflater aboutInflater;
	private RecommendProductListInflater productListInflater;
	private RecommendNewsInflater newsInflater;
	private RecommendFQLessonEntranceInflater fqLessonEntranceInflater;
	private NewUserTaskInflater newUserTaskInflater;
	private CreditAdditionBottomTipsInflater creditTipsInflater;

	/**
	 * A single white ColorDrawable whose alpha is changed in place, so whatever alpha was set last
	 * is what the toolbar shows.
	 */
	private Drawable toolbarBackground;
	/**
	 * Last vertical offset of the scroll view; isToolbarSolid, the badge colours and the toolbar
	 * alpha in refreshContent all read it.
	 */
	private int scrollY;
	/**
	 * Created lazily on the first badge that needs it, then reused.
	 */
	private Drawable messageBadgeWhite;
	private PtrRefreshLayoutManager ptrManager;
	private Drawable messageBadgeRed;
	/**
	 * Starts true so the first onResume loads from the network; events set it again to schedule
	 * another reload.
	 */
	private boolean needsRefresh = true;
	/**
	 * Toolbar background alpha in the range 0 to 255.
	 */
	private int toolbarAlpha = 0;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The toolbar drawable needs a context, so it is created here, before initView uses it.
		activity = (BaseActivity) context;
		toolbarBackground = new ColorDrawable(Util.getColorSafe(activity, R.color.white));
	}

	@Override
	public void initView() {
		// Re-reads the cache, then wires views before creating inflaters, because refreshContent
		// calls every inflater and would fail on null ones.
		recommend = SharedPrefsUtil.getRecommend();
		setupViews();
		createInflaters();
		refreshContent();
		// Shows the loader only when the cache was empty; otherwise the cached content stays
		// visible while the network load runs.
		showLoadingState(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy so no events reach a destroyed fragment.
		EventBus.getDefault().register(this);
		recommend = SharedPrefsUtil.getRecommend();
	}

	@Subscribe
	public void onEvent(RefreshProductEvent event) {
		// Only marks the data stale; however many events arrive, the next onResume reloads once.
		needsRefresh = true;
	}

	@Subscribe
	public void onEvent(LoginOrOutEvent event) {
		needsRefresh = true;
	}
	@Subscribe
	public void onEvent(OnPortfolioChangeCardEvent event) {
		needsRefresh = true;
	}
	@Subscribe
	public void onEvent(OnRefreshRecommendEvent event) {
		// Reloads right away instead of waiting for onResume, clearing the cache first so the
		// network is hit.
		RecommendHttper.clearRecommendCache();
		loadRecommend();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can be called before views are injected, so the layout may still be
		// null here.
		if (ptrLayout != null) {
			ptrLayout.setUserVisible(isVisibleToUser);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, independent of needsRefresh.
		fetchNewUserTask();
		if (needsRefresh) {
			// The flag is cleared before the load starts, so an event arriving during the load
			// schedules another reload.
			needsRefresh = false;
			RecommendHttper.clearRecommendCache();
			loadRecommend();
		}
		updateAvatar();
		// The inflaters are created in initView, so they can still be null if the fragment resumes
		// earlier.
		if (bannerInflater != null) {
			bannerInflater.startScroll();
		}
		if (fqLessonEntranceInflater != null) {
			fqLessonEntranceInflater.startFlipping();
		}
		if (newUserTaskInflater != null) {
			newUserTaskInflater.startAnimations();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the animations started in onResume while the fragment is not shown.
		if (bannerInflater != null) {
			bannerInflater.stopScroll();
		}
		if (fqLessonEntranceInflater != null) {
			fqLessonEntranceInflater.stopFlipping();
		}
		if (newUserTaskInflater != null) {
			newUserTaskInflater.stopAnimations();
		}
	}

	private void setupViews() {
		loadErrorLayout.setOnClickListener(this);
		Util.setupRefreshLayout(ptrLayout);
		Util.bindEdgeAds(serviceIcon, scrollView, ptrLayout, null);
		ptrLayout.disableWhenHorizontalMove(true);
		try {
			// Writes 0x10 into PtrFrameLayout's private mPagingTouchSlop by reflection; if the
			// field is absent or inaccessible, the error is only logged and the layout keeps its
			// own value.
			Field field = PtrFrameLayout.class.getDeclaredField("mPagingTouchSlop");
			field.setAccessible(true);
			field.set(ptrLayout, 0x00000010);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			Log.debug("NoSuchFieldException");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.debug("IllegalAccessException");
		}
		ptrManager = new PtrRefreshLayoutManager(getActivity(), ptrLayout, leadImage,
				true, new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pull-to-refresh may start only when the scroll view is at its top and the
				// library's default pull-down check also passes.
				return !PtrDefaultHandler.canChildScrollUp(scrollView)
						&& PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				// Reloads after a 100 ms delay, clearing the cache so the refresh always goes to
				// the network.
				ptrLayout.postDelayed(() -> {
					RecommendHttper.clearRecommendCache();
					loadRecommend();
					TrackingUtil.onEvent(getActivity(), "Refresh", activity.getToolbarTitleText().toString());
				}, 100);
			}
		});
		// Scroll distance over which the toolbar fades in, 200/720 of screen width; on a
		// 1080-pixel-wide screen that is 300.
		int scrollThreshold = (int) (DisplayMetricsUtil.getScreenWidth() * (200 / 720.0));
		scrollingUp = false;
		scrollView.addOnScrollChangeListener(new ZwScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// Saved so that isToolbarSolid, updateMessageBadge and refreshContent see the
				// current offset.
				RecommendFragment.this.scrollY = scrollY;
				if (isTransparentToolbar()) {
					// With a threshold of 300 and scrollY 150, alpha is 0.5 and toolbarAlpha is
					// 127; at 300 or more it is clamped to 1 and 255.
					float alpha = scrollY * 1f / scrollThreshold;
					if (alpha > 1) {
						alpha = 1f;
					}
					toolbarAlpha = (int) (alpha * 0xff);
					toolbarBackground.setAlpha(toolbarAlpha);
					leftIcon.setAlpha(alpha);
					ViewCompat.setBackground(toolbar, toolbarBackground);
					// The dark message icon is used once the page is scrolled, and the light one
					// only at offset 0.
					if (RecommendFragment.this.scrollY > 0) {
						((ImageView) toolbar.findViewById(R.id.img_message_icon)).setImageResource(R.drawable
								.ic_message_black);
					} else {
						((ImageView) toolbar.findViewById(R.id.img_message_icon)).setImageResource(R.drawable
								.icon_message2);
					}
				} else {
					// Moves the background with the content; negative offsets from overscroll are
					// ignored.
					if (scrollY >= 0 && hasBackgroundImage()) {
						topBgLayout.scrollTo(0, scrollY);
					}
					if (isToolbarSolid()) {
						ViewCompat.setBackground(toolbar, toolbarBackground);
					} else {
						ViewCompat.setBackground(toolbar, null);
					}
					updateMessageBadge();
				}
				// Equal offsets count as not scrolling up.
				if (scrollY > oldScrollY) {
					scrollingUp = true;
				} else {
					scrollingUp = false;
				}
			}

			@Override
			public void onScrollStopped() {
				if (scrollingUp) {
					TrackingUtil.onEvent(activity, "slide_up", activity.getResources().getString(R.string.string_home_page));
					if (recommend != null && recommend.isVerticalCard()) {
						TrackingUtil.onEvent(activity, "slide", "上滑");
					}
				} else {
					if (recommend != null && recommend.isVerticalCard()) {
						TrackingUtil.onEvent(activity, "slide", "下滑");
					}
				}
			}
		});
		// Sets the initial badge state before any scroll event arrives.
		updateMessageBadge();
		leftIcon.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Logged-out users are sent to login; logged-in users open their account page.
				if (!isLoggedIn()) {
					Intent intent = BaseActivity.createLoginIntent(activity);
					startActivity(intent);
				} else {
					openAccountOrLogin();
					TrackingUtil.trackClick(activity,activity.getString(R.string.my_account));
				}
			}
		});

		messageRightView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (!isLoggedIn()) {
					Intent intent = BaseActivity.createLoginIntent(activity);
					// Request code 5004 is matched in onActivityResult, which opens the message
					// list after a successful login.
					startActivityForResult(intent, 5004);
				} else {
					openMessageList();
					TrackingUtil.trackClick(activity, getString(R.string.message_center));
				}
			}
		});
	}

	@Subscribe
	public void onEvent(RefreshAssetRedPointEvent event) {
		// Red-point states are ignored when logged out or when the event carries none.
		if (isLoggedIn() && event.redPointStates != null) {
			if (iconListInflater != null) {
				iconListInflater.setNotifyLabels(event.redPointStates);
			}
		}
	}

	@Subscribe
	public void onEvent(OnRiskTestEndEvent event) {
		needsRefresh = true;
	}
	/**
	 * 基金重评测结束事件
	 */
	@Subscribe
	public void onEvent(OnFundReassessFinishedEvent event) {
		needsRefresh = true;
	}
	@Subscribe
	public void onEvent(OnSaveMoneyEvent event) {
		needsRefresh = true;
	}
	@Subscribe
	public void onEvent(OnPensionUpdateEvent event) {
		needsRefresh = true;
	}
	@Subscribe
	public void onEvent(OnHouseUpdateEvent event) {
		needsRefresh = true;
	}

	/**
	 * Fresh inflater instances are made on each initView, so no section keeps views from an
	 * earlier layout.
	 */
	private void createInflaters() {
		bannerInflater = new RecommendBannerInflater();
		registerGuideInflater = new RegisterGuideInflater();
		notificationInflater = new RecommendNotificationInflater();
		withdrawNotificationInflater = new WithdrawNotificationInflater();
		iconListInflater = new IconListViewInflater();
		fundInfoInflater = new RecommendFundInfoInflater();
		featuredCardInflater = new RecommendFeaturedFirstCardInflater();
		entranceInflater = new RecommendEntranceInflater();
		portfolioPensionInflater = new RecommendPortfolioPensionInflater();
		productListInflater = new RecommendProductListInflater();
		newUserTaskInflater = new NewUserTaskInflater();
		fqLessonEntranceInflater = new RecommendFQLessonEntranceInflater();
		aboutInflater = new RecommendAboutInflater();
		newsInflater = new RecommendNewsInflater();
		creditTipsInflater = new CreditAdditionBottomTipsInflater();
	}

	/**
	 * Toolbar, layout and badge are configured even when recommend is null; sections are added
	 * only when it is not.
	 */
	private void refreshContent() {
		updateMessageBadge();
		// In transparent mode the scroll view fills the parent beneath the toolbar overlay, and
		// the alpha is recomputed from the saved scrollY so a re-render keeps the current fade.
		if (isTransparentToolbar()) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			scrollView.setLayoutParams(params);
			int scrollThreshold = (int) (DisplayMetricsUtil.getScreenWidth() * (200 / 720.0));
			float alpha = scrollY * 1f / scrollThreshold;
			if (alpha > 1) {
				alpha = 1f;
			}
			toolbarAlpha = (int) (alpha * 0xff);
			toolbarBackground.setAlpha(toolbarAlpha);
			leftIcon.setAlpha(alpha);
			ViewCompat.setBackground(toolbar, toolbarBackground);
		} else {
			// Otherwise the scroll view sits below the toolbar and the toolbar is fully opaque.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, R.id.recommend_toolbar);
			scrollView.setLayoutParams(params);
			toolbarBackground.setAlpha(0xff);
			leftIcon.setAlpha(1f);
		}
		if (hasBackgroundImage()) {
			topBgLayout.setVisibility(View.VISIBLE);
			updateBackgroundImage();
		} else {
			topBgLayout.setVisibility(View.GONE);
		}
		if (isToolbarSolid()) {
			ViewCompat.setBackground(toolbar, toolbarBackground);
		} else {
			ViewCompat.setBackground(toolbar, null);
		}
		if (recommend == null) return;
		updateVipTag();
		// Clearing first stops a re-render from appending duplicate sections.
		containerLayout.removeAllViews();

		// Call order sets the sections' order on screen from top to bottom; the add methods below
		// rely on recommend being non-null.
		addIconList();
		addFeaturedCard();
		addNewUserTaskView();
		addRegisterGuide();
		updateServiceIcon();
		addNotificationAndBonus();
		addFeaturedProducts();
		addFqLessonEntrance();
		addEntrance();
		addPortfolioPension();
		addPortfolioCalculators(); //购房自由&养老规划计算器
		addFundInfo();
		addProductList();
		addNews();
		addAbout();
		addCreditTips();
	}

	private void updateVipTag() {
		if (recommend == null
				|| recommend.vip_level_info == null
				|| recommend.vip_level_info.vip_tags == null) {
			vipTagIcon.setVisibility(View.GONE);
			return;
		}

		// The tag with id "icon" provides the image, and tapping it opens the VIP level's extra
		// URL.
		KeyValue tag = KeyValueUtil.findById(recommend.vip_level_info.vip_tags, "icon");
		if (tag != null) {
			vipTagIcon.setVisibility(View.VISIBLE);
			Util.loadImage(vipTagIcon, tag.value);
			vipTagIcon.setOnClickListener(v -> {
				TrackingUtil.trackClick(activity, "会员标签");
				ContextUtil.openUrl(activity, recommend.vip_level_info.vip_level.extra);
			});
		} else {
			vipTagIcon.setVisibility(View.GONE);
		}
	}

	private void updateBackgroundImage() {
		if (recommend == null) return;
		KeyValue stateTopBackground = KeyValueUtil.findById(recommend.home_items, "background_image");
		if (stateTopBackground != null) {
			Util.loadImage(topBackground, stateTopBackground.value);
		}
	}

	private boolean hasBackgroundImage() {
		if (recommend == null) return false;
		return KeyValueUtil.findById(recommend.home_items, "background_image") != null;
	}

	/**
	 * True only when a background entry exists and its extra is exactly "0"; the badge and message
	 * icon then use the same styling as a solid toolbar.
	 */
	private boolean isBackgroundImageZero() {
		if (recommend == null) return false;
		KeyValue zero = KeyValueUtil.findById(recommend.home_items, "background_image");
		return zero != null && TextUtils.equals(zero.extra, "0");
	}

	private void updateAvatar() {
		if (isLoggedIn()) {
			Util.loadUserAvatar(activity, leftIcon);
		} else {
			leftIcon.setImageResource(R.drawable.icon_avatar_placeholder);
		}
	}

	private void addFqLessonEntrance() {
		View view = fqLessonEntranceInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addCreditTips() {
		View view = creditTipsInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	public void addNewUserTaskView() {
		// The view is added with a null bean and is filled in later when fetchNewUserTask calls
		// updateBean.
		containerLayout.addView(newUserTaskInflater.inflateView(getContext(), containerLayout, null));
		fetchNewUserTask();
	}

	private void fetchNewUserTask() {
		if (newUserTaskInflater == null) return;
		// Logged-in users who are not new get a null bean without any request; logged-out users
		// still request the task list.
		if (QxfApplication.isLogin() && !QxfApplication.getCurrentUser().is_new_user) {
			newUserTaskInflater.updateBean(null);
			return;
		}
		CommonHttper.requestWithParams(URLConfig.tasklistUrl,
				null, new ResponseListener(getActivity(), null) {
					@Override
					protected void onSuccess(JSONObject json) {
						// Checked again because the response arrives asynchronously.
						if (newUserTaskInflater == null) return;
						// optInt without a default gives 0 when return_code is absent, so a
						// missing code counts as success here, unlike loadRecommend, which
						// defaults to -1.
						int returnCode = json.optInt("return_code");
						if (returnCode == 0) {
							NewUserTaskBean newUserTaskBean =GsonUtil.fromJson(json.toString(), NewUserTaskBean.class);
							newUserTaskInflater.updateBean(newUserTaskBean);
						} else {
							newUserTaskInflater.updateBean(null);
						}
					}

					@Override
					protected boolean interceptError(VolleyError error) {
						return false;
					}
				});
	}

	private void addFeaturedCard() {
		// Places the banner inflater's view directly after the icon list.
		View view = bannerInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addIconList() {
		// The icon grid is shown only when the toolbar is not transparent.
		if (isTransparentToolbar()) return;
		View v = iconListInflater.createIconListView(activity, containerLayout, recommend, (view, position) -> {
			// Indexes outside fast_entrance are ignored.
			if (position < 0 || position >= recommend.fast_entrance.length) {
				return;
			}
			UrlTipIcon entrance = recommend.fast_entrance[position];
			if (entrance == null) return;
			String notifyType = StringUtil.objectToString(entrance.notify_type);
			String iconName = StringUtil.objectToString(entrance.tip);
			TrackingUtil.trackClick(activity, iconName);
			// The red point is marked read before navigating, whatever the entrance does next.
			AssetRedPointUtil.markRedPointRead(notifyType);
			// With no URL, only the "appointment" notify type opens a page; any other type does
			// nothing.
			if (TextUtils.isEmpty(entrance.url)) {
				if (TextUtils.equals(notifyType, "appointment")) {
					activity.openAppointmentPage();
					return;
				}
				return;
			}
			ContextUtil.openUrl(activity, entrance.url);
		});

		if (v != null) {
			containerLayout.addView(v);
		}
	}

	private void addRegisterGuide() {
		// The guide entry may be null, and it is passed to the inflater either way.
		KeyValue guide = KeyValueUtil.findById(recommend.infos, "register_guide");
		View view = registerGuideInflater.inflateView(activity, containerLayout, guide);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void updateServiceIcon() {
		// Hides the floating icon and drops its listener when there is no data to drive it.
		if (recommend == null || recommend.infos == null) {
			serviceIcon.setVisibility(View.GONE);
			serviceIcon.setOnClickListener(null);
			return;
		}
		KeyValue serviceGuide = KeyValueUtil.findById(recommend.infos, "service_guide");
		if (serviceGuide != null) {
			serviceIcon.setVisibility(View.VISIBLE);
			Util.loadImage(serviceIcon, serviceGuide.extra);
			serviceIcon.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					// The entry's key holds either an HTTP URL, which is opened and tracked with
					// target_url, or else a value passed on to callPhone.
					if (StringUtil.isHttpUrl(serviceGuide.key)) {
						HashMap<String, String> pros = new HashMap<>();
						pros.put("target_url",	serviceGuide.key);
						TrackingUtil.onEvent(getContext(), "Click", StringUtil.concatNonEmpty(
								getString(R.string.recommend), "-", getString(R.string.float_icon)), pros);

						ContextUtil.openUrl(activity, serviceGuide.key);
					} else {
						TrackingUtil.trackClick(activity, getString(R.string.contact_customer_icon));
						IntentUtil.callPhone(activity, serviceGuide.key);
					}
				}
			});
		} else {
			serviceIcon.setVisibility(View.GONE);
			serviceIcon.setOnClickListener(null);
		}
	}

	private void addNotificationAndBonus() {
		// The withdraw notice is built from user data, only for a logged-in user with bonus_info,
		// and sits above the general notification.
		if (QxfApplication.isLogin() && QxfApplication.getCurrentUser() != null && QxfApplication.getCurrentUser().bonus_info != null) {
			KeyValue[] bonusInfo = QxfApplication.getCurrentUser().bonus_info;
			View withdrawNotificationView = withdrawNotificationInflater.inflateView(activity, containerLayout, bonusInfo);
			if (withdrawNotificationView != null) {
				containerLayout.addView(withdrawNotificationView);
			}
		}

		View notificationView = notificationInflater.inflateView(activity, containerLayout, recommend);
		if (notificationView != null) {
			containerLayout.addView(notificationView);
		}
	}

	private void addPortfolioCalculators() {
		if (recommend.portfolio_plan == null || recommend.portfolio_plan.planning_types == null) {
			return;
		}

		// Each matching planning type adds one calculator in list order, so a repeated type adds a
		// repeated calculator.
		for (String type : recommend.portfolio_plan.planning_types) {
			if ("portfolio_pension".equalsIgnoreCase(type)) {
				containerLayout.addView(new PensionCalculateInflater().inflateView(getContext()));
			}
			if ("portfolio_house".equalsIgnoreCase(type)) {
				containerLayout.addView(new HouseCalculateInflater().createView(getContext()));
			}
		}
	}

	private void addEntrance() {
		View view = entranceInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addFeaturedProducts() {
		// Skipped when products is null or empty.
		if (recommend.products == null || recommend.products.length < 1) return;
		View view = featuredCardInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addPortfolioPension() {
		View view = portfolioPensionInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addFundInfo() {
		View view = fundInfoInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addProductList() {
		View view = productListInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addAbout() {
		View view = aboutInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}

	private void addNews() {
		View view = newsInflater.inflateView(activity, containerLayout, recommend);
		if (view != null) {
			containerLayout.addView(view);
		}
	}


	/**
	 * 网络请求，获取推荐页数据
	 */
	private void loadRecommend() {
		// The refresh manager's second-floor request is made before each load.
		if (ptrManager != null) {
			ptrManager.requestSecondFloor();
		}
		// Messages are fetched alongside the recommendation data, and only for logged-in users.
		loadMessages();

		RecommendHttper.loadRecommend(new ResponseListener(activity, null) {
			@Override
			protected void onSuccess(JSONObject json) {
				// Ends the pull-to-refresh on both branches.
				ptrLayout.refreshComplete();
				// A missing return_code becomes -1 and is treated as failure.
				final int returnCode = json.optInt("return_code", -1);
				if (returnCode == 0) {
					showLoadingState(false);
					// Parsed and rendered first, then saved so the next launch can show this data
					// immediately.
					recommend = GsonUtil.fromJson(json.toString(), Recommend.class);
					refreshContent();
					SharedPrefsUtil.saveRecommend(recommend);
				} else {
					// Shows the error tip; this has an effect only while the full-screen error
					// layout is visible.
					updateLoadTip(false);

					// A toast appears only when return_message is present, non-empty and the code
					// is not 3.
					if (json.isNull("return_message")) return;
					String msg = json.optString("return_message");
					if (!TextUtils.isEmpty(msg) && activity != null && returnCode!= 3) {
						RecommendFragment.this.activity.showToast(msg, Toast.LENGTH_SHORT);
					}
				}
			}

			@Override
			protected boolean interceptError(VolleyError error) {
				// Network failures end the refresh and show the error tip, just as server errors
				// do.
				ptrLayout.refreshComplete();
				updateLoadTip(false);
				return false;
			}
		});
	}

	private void loadMessages() {
		if (!QxfApplication.isLogin())return;
		MessageHttper.markMessageRead(MessagePreferenceUtil.getNotificationId(), new ResponseListener(getActivity(), null) {
			@Override
			public void onSuccess(JSONObject json) {
				ArrayList<Message> messageList = (ArrayList<Message>) GsonUtil.fromJsonType(json.optString("notifications"),
						new TypeToken<ArrayList<Message>>() {}.getType());
				KeyValue pensionAd = GsonUtil.fromJson(json.optString("pension_ad"), KeyValue.class);
				if (messageList != null) {
					MessagePreferenceUtil.saveMessages(messageList);
					// New notifications add to the stored unread count: 3 stored plus 2 received
					// gives 5.
					MessagePreferenceUtil.saveUnreadCount(messageList.size() + MessagePreferenceUtil.getUnreadCount());
				}
				// The pension ad is saved even when the response has none.
				MessagePreferenceUtil.savePensionAd(pensionAd);
				updateMessageBadge();
			}

			@Override
			public boolean interceptError(VolleyError error) {
				return true;
			}
		});
	}

	private void openMessageList() {
		// A progress dialog is handed to the listener, and the message list opens on both success
		// and error.
		MessageHttper.markMessageRead(MessagePreferenceUtil.getNotificationId(),
				new ResponseListener(getActivity(), DialogUtil.showProgressDialog(getActivity())) {
			@Override
			public void onSuccess(JSONObject json) {
				// Messages are cached only on return code 0; the list is opened regardless.
				if (json.optInt("return_code", -1) == 0) {
					ArrayList<Message> messageList = (ArrayList<Message>) GsonUtil.fromJsonType(json.optString("notifications"),
							new TypeToken<ArrayList<Message>>() {}.getType());
					KeyValue pensionAd = GsonUtil.fromJson(json.optString("pension_ad"), KeyValue.class);
					MessagePreferenceUtil.saveMessages(messageList);
					MessagePreferenceUtil.savePensionAd(pensionAd);
				}

				Intent intent = new Intent(activity, MessageListActivity.class);
				activity.startActivity(intent);
				// The unread number is hidden once the list has been opened.
				hideMessageNum();
			}

			@Override
			public boolean interceptError(VolleyError error) {
				Intent intent = new Intent(activity, MessageListActivity.class);
				activity.startActivity(intent);
				hideMessageNum();
				return true;
			}
		});
	}

	private void updateLoadTip(boolean loading) {
		// Does nothing while the error layout is hidden, for example when cached content is shown.
		if (loadErrorLayout.getVisibility() == View.VISIBLE) {
			TextView tip = (TextView) loadErrorLayout.findViewById(R.id.tv_load_tip);
			LoadingDotView dotView = (LoadingDotView) loadErrorLayout.findViewById(R.id.ld_loading);
			// Loading shows the dots and loading text; otherwise the error icon and error text
			// replace them.
			if (loading) {
				dotView.setVisibility(View.VISIBLE);
				dotView.startWithDelay(200);
				loadErrorLayout.findViewById(R.id.iv_icon).setVisibility(View.GONE);
				tip.setText(R.string.loading_hint);
				tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
						.font_22));
			} else {
				loadErrorLayout.findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
				dotView.stopAnimation();
				dotView.setVisibility(View.INVISIBLE);
				tip.setText(R.string.load_error_hint);
				tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
						.font_16));
			}
		}
	}

	/**
	 * 显示页面数据加载状态
	 *
	 * @param isShowLoading true且无缓存数据时显示加载动画；否则隐藏加载动画，显示推荐页面
	 */
	private void showLoadingState(boolean isShowLoading) {
		// The loader appears only when there is no data; with 3 dot children the duration is 900
		// ms, and it starts after a 1000 ms delay.
		if (isShowLoading && recommend == null) {
			loadErrorLayout.setVisibility(View.VISIBLE);
			LoadingDotView dotView = (LoadingDotView) loadErrorLayout.findViewById(R.id.ld_loading);
			dotView.setVisibility(View.VISIBLE);
			dotView.setDuration(dotView.getChildCount() * 300);
			dotView.startWithDelay(1000);
		} else {
			loadErrorLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshTab() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_load_error) {
			retryLoad();
		}
	}

	private void retryLoad() {
		// Clears the cache, reloads, then switches the tip to its loading state.
		RecommendHttper.clearRecommendCache();
		loadRecommend();
		updateLoadTip(true);
	}

	private boolean isLoggedIn() {
		return QxfApplication.isLogin();
	}

	private void hideMessageNum() {
		((TextView) toolbar.findViewById(R.id.tv_message_num)).setVisibility(View.INVISIBLE);
	}

	private void updateMessageBadge() {
		//update unread message badge
		int unreadCount = 0;
		// Logged-out users always get a count of 0, so the badge is hidden.
		if (QxfApplication.isLogin()) {
			unreadCount = MessagePreferenceUtil.getUnreadCount();
		}
		TextView view = (TextView) toolbar.findViewById(R.id.tv_message_num);

		// In transparent mode the dark icon depends on scrollY alone; otherwise it follows the
		// solid-toolbar or zero-background state.
		boolean isScrolledDown = isTransparentToolbar() ? scrollY > 0 : (isToolbarSolid() || isBackgroundImageZero());
		int msgIconId = isScrolledDown ? R.drawable.ic_message_black : R.drawable.icon_message2;

		((ImageView) toolbar.findViewById(R.id.img_message_icon)).setImageResource(msgIconId);

		if (unreadCount == 0) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
			// Red badge with white text on solid or zero backgrounds, white badge with red text
			// over an image.
			if (isToolbarSolid() || isBackgroundImageZero()) {
				if (messageBadgeRed == null) {
					messageBadgeRed = android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.red_solid_circle);
				}
				ViewCompat.setBackground(view, messageBadgeRed);
				view.setTextColor(Util.getColorSafe(activity, R.color.white));
			} else {
				if (messageBadgeWhite == null) {
					messageBadgeWhite = android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.white_solid_circle);
				}
				ViewCompat.setBackground(view, messageBadgeWhite);
				view.setTextColor(Util.getColorSafe(activity, R.color.g_red));
			}

			// Counts above 99 show an ellipsis: 120 shows "···" while 99 shows "99".
			if (unreadCount > 99) {
				view.setText("···");
			} else {
				view.setText(StringUtil.intToString(unreadCount));
			}
		}
	}


	/**
	 * toolbar是否有底色
	 *
	 * @return true:有底色；false：无底色
	 */
	private boolean isToolbarSolid() {
		// Solid when there is no background image, or as soon as the page is scrolled at all.
		return !hasBackgroundImage() || scrollY > 0;
	}

	/**
	 * toolbar是否透明（没有底色）
	 *
	 * @return true:透明（无底色）；false：非透明
	 */
	private boolean isTransparentToolbar() {
		// With recommend null, isOldBannerStyle is false, so a logged-out user with no data gets
		// the transparent style.
		return !isLoggedIn() && !isOldBannerStyle();
	}

	private boolean isOldBannerStyle() {
		return recommend != null && "old".equalsIgnoreCase(recommend.banner_style_version);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 5004 with RESULT_OK opens the message list; every other result goes to the
		// superclass.
		if (requestCode == 5004 && resultCode == Activity.RESULT_OK) {
			openMessageList();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
