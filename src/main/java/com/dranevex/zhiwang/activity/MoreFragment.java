/*
 * Builds a settings-style tab page of rows (account, coupons, discounts, invitations, feedback,
 * about us, version, service) plus two icons, each given a ForwardLayout label and icon with this
 * fragment as its click listener. onClick switches on the view id: the account row opens the login
 * flow or refreshes the user before opening the account screen, and the URL rows open links from
 * AboutUsUrls, read from SharedPrefsUtil or fetched from the config request. refreshFeedbackBadge
 * fetches feedback newer than the stored max id and shows a badge tagged with its owner's user id.
 * hideStaleFeedbackBadge clears that badge after the user changes.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.aa;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity.ShowNewVersionListener;
import com.dranevex.zhiwang.activity.more.AboutUsActivity;
import com.dranevex.zhiwang.activity.more.FeedbackActivity;
import com.dranevex.zhiwang.activity.more.InviteFriendActivity;
import com.dranevex.zhiwang.activity.more.MyAccountActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.Feedback;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ConfigHttper;
import com.dranevex.zhiwang.http.FeedbackHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ForwardLayout;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SNGAFeedbackWrap;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;

@ContentView(2130903156)
public class MoreFragment extends TabFragment implements OnClickListener, ShowNewVersionListener {
	@ViewInject(2131493352)
	RelativeLayout accountLayout;
	@ViewInject(2131493353)
	RelativeLayout couponLayout;
	@ViewInject(2131493354)
	RelativeLayout discountLayout;
	@ViewInject(2131493356)
	RelativeLayout aboutUsLayout;
	@ViewInject(2131493364)
	RelativeLayout feedbackLayout;
	@ViewInject(2131493355)
	RelativeLayout inviteLayout;
	@ViewInject(2131493357)
	RelativeLayout versionLayout;
	@ViewInject(2131493365)
	RelativeLayout serviceLayout;
	@ViewInject(2131493361)
	TextView newVersionText;
	@ViewInject(2131493366)
	ImageView aboutIcon;
	@ViewInject(2131493367)
	ImageView partnerIcon;

	/**
	 * Host activity, assigned in a(View, Bundle) and used as context for dialogs and navigation.
	 */
	BaseActivity activity;
	/**
	 * Cached link set: loaded from SharedPrefsUtil in setupRows and replaced, then saved, after
	 * each successful config fetch.
	 */
	AboutUsUrls aboutUsUrls;

	@Override
	public void initViews() {
		setupRows();
	}

	private void setupRows() {
		// Reads the cached links first so onClick can decide whether a config fetch is needed.
		aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();
		accountLayout.setOnClickListener(this);
		ForwardLayout child = ForwardLayout.createWithoutArrow(accountLayout, a(2131099895));
		int color = d().getColor(2131427394);
		child.setColoredContent(getAccountStatusText(), color);
		child.setIcon(2130837726);

		couponLayout.setOnClickListener(this);
		ForwardLayout.createWithDefaultMargin(couponLayout, d().getString(2131099779)).setIcon(
				2130837710);
		discountLayout.setOnClickListener(this);
		ForwardLayout.createWithoutArrow(discountLayout, d().getString(2131099800)).setIcon(
				2130837709);
		inviteLayout.setOnClickListener(this);
		ForwardLayout.createWithDefaultMargin(inviteLayout, a(2131099867)).setIcon(2130837717);
		feedbackLayout.setOnClickListener(this);
		ForwardLayout child2 = ForwardLayout.createWithoutArrow(feedbackLayout, a(2131099826));
		child2.setColoredContent(a(2131099827),
				d().getColor(2131427354));
		child2.setIcon(2130837666);

		aboutUsLayout.setOnClickListener(this);
		ForwardLayout.createWithoutArrow(aboutUsLayout, a(2131099705)).setIcon(2130837688);
		versionLayout.setOnClickListener(this);
		ForwardLayout child4 = ForwardLayout.createWithDefaultMargin(versionLayout, a(2131100008));
		child4.setContent("v2.3.0.1");
		child4.setIcon(2130837705);
		serviceLayout.setOnClickListener(this);
		aboutIcon.setOnClickListener(this);
		partnerIcon.setOnClickListener(this);

		((TabContainerActivity) c()).setShowNewVersionListener((ShowNewVersionListener) this);
	}

	/**
	 * Returns the first unmet account step in a fixed priority order: not logged in, then gesture
	 * lock off, then trade password, then risk test, else an empty string. For example, a
	 * logged-in user with the gesture lock on, has_trade_password false and need_trade_password
	 * true gets the trade-password text.
	 */
	public String getAccountStatusText() {
		String result = "";
		if (!QxfApplication.isLoggedIn()) {
			result = "未登录";
		} else {
			User user = QxfApplication.getUser();
			// The gesture flag is stored per user, so user 42 reads the key "open_gesture42".
			if (!SharedPrefsUtil.getBoolean("open_gesture" + QxfApplication.getUser().user_id)) {
				result = "未设置手势密码";
			} else if (!user.has_trade_password && user.need_trade_password) {
				result = "未设置交易密码";
			} else if (!user.has_risk_test) {
				result = "未完成风险评测";
			}
		}
		return result;
	}

	/**
	 * Refreshes the user from the server and stores it before opening MyAccountActivity, so that
	 * screen reads current data; the account screen opens only when the request succeeds.
	 */
	public void fetchUserAndOpenAccount() {
		ProgressDialog progressDialog = DialogUtil.createProgressDialog(activity);
		UserHttper.requestUserInfo(new CommonQxfResponseListener(activity, progressDialog) {
			@Override
			public void onSuccess(JSONObject root) {
				JSONObject user = root.optJSONObject("user");
				QxfApplication.setUser(new Gson().fromJson(user.toString(), User.class));// 将用户信息保存到QxfApplication中
				activity.openActivity(MyAccountActivity.class);
			}
		});
	}

	/**
	 * Logged-in users get the account screen; others are sent to InputPhoneActivity, with the
	 * next_target extra passed along.
	 */
	private void openAccountOrLogin() {
		if (QxfApplication.isLoggedIn()) {
			fetchUserAndOpenAccount();
		} else {
			Intent intent = new Intent(activity, InputPhoneActivity.class);
			intent.putExtra("next_target", 1001);
			a(intent);
		}
	}

	/**
	 * flag is the clicked view id and later picks the URL in openUrlById. A request is made when
	 * no links are cached or isFetch is true; otherwise the cached link opens at once.
	 */
	private void openUrlOrFetch(final int flag, boolean isFetch) {
		if (aboutUsUrls == null || isFetch) {
			ProgressDialog progressDialog = DialogUtil.createProgressDialog(c());
			ConfigHttper.requestConfig(new CommonQxfResponseListener((BaseActivity) c(), progressDialog) {
				@Override
				public void onSuccess(JSONObject root) {
					// The whole response root is parsed as AboutUsUrls, persisted, and only then
					// opened, so the link opened always comes from the new data.
					aboutUsUrls = new Gson().fromJson(root.toString(), AboutUsUrls.class);
					SharedPrefsUtil.saveAboutUsUrls(aboutUsUrls);
					openUrlById(flag);
				}
			});
		} else {
			openUrlById(flag);
		}
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		// Assigned before delegating to the superclass so code reached from that call already has
		// the activity.
		activity = (BaseActivity) c();
		super.a(view, savedInstanceState);
	}

	@Override
	public void setNewVersionVisible(boolean isVisible) {
		// Does nothing while the label is not bound.
		if (newVersionText != null) {
			if (isVisible) {
				newVersionText.setVisibility(View.VISIBLE);
			} else {
				newVersionText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void k() {
		super.k();
		// Rebuilds the account row's status text so a login, logout or finished setup step shows
		// without recreating the fragment.
		ForwardLayout child = ForwardLayout.createWithoutArrow(accountLayout, a(2131099895));
		int color = d().getColor(2131427394);
		child.setColoredContent(getAccountStatusText(), color);

		// Runs after the account text so the badge check uses the same current user.
		hideStaleFeedbackBadge();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case 2131493352:
				openAccountOrLogin();
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099895) + "-" + getAccountStatusText());
				break;

			case 2131493353:
				// An empty or missing cached coupon URL forces a fresh config fetch instead of
				// opening a blank link; the discount and icon cases below follow the same rule.
				if (aboutUsUrls != null && !TextUtils.isEmpty(aboutUsUrls.coupon_code_url)) {
					openUrlOrFetch(2131493353, false);
				} else {
					openUrlOrFetch(2131493353, true);
				}
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099779));
				break;

			case 2131493354:
				if (aboutUsUrls != null && !TextUtils.isEmpty(aboutUsUrls.discount_activities_url)) {
					openUrlOrFetch(2131493354, false);
				} else {
					openUrlOrFetch(2131493354, true);
				}
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099800));
				break;

			case 2131493356:
				activity.openActivity(AboutUsActivity.class);
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099705));
				break;

			case 2131493364:
				// 隐藏红点
				setBadgeVisibility(feedbackLayout, View.GONE);
				// 打开反馈页面
				Intent intent = new Intent(c(), FeedbackActivity.class);
				a(intent);
				break;

			case 2131493355:
				activity.openActivity(InviteFriendActivity.class);
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099866));
				break;

			case 2131493357:
				// This local shadows the activity field; the cast assumes the host is a
				// TabContainerActivity.
				TabContainerActivity activity = (TabContainerActivity) this.activity;
				activity.updateChecker.checkUpdate();
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131100008));
				break;

			case 2131493366:
				if (aboutUsUrls != null && !TextUtils.isEmpty(aboutUsUrls.about_zhiwang_url)) {
					openUrlOrFetch(2131493366, false);
				} else {
					openUrlOrFetch(2131493366, true);
				}
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099706));
				break;

			case 2131493367:
				if (aboutUsUrls != null && !TextUtils.isEmpty(aboutUsUrls.our_partner_url)) {
					openUrlOrFetch(2131493367, false);
				} else {
					openUrlOrFetch(2131493367, true);
				}
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099912));
				break;

			// These two ids only log a tracking event and open nothing.
			case 2131492998:
			case 2131493365:
				TrackingUtil.onEvent(c(), "Button", "Click", c().getString(2131099973));
				break;

			default:
				break;
		}
	}

	// 根据控件ID打开对应的URL
	private void openUrlById(final int flag) {
		switch (flag) {
			case 2131493353:
				openUrl(aboutUsUrls.coupon_code_url);
				break;

			case 2131493354:
				openUrl(aboutUsUrls.discount_activities_url);
				break;

			case 2131493366:
				openUrl(aboutUsUrls.about_zhiwang_url);
				break;

			case 2131493367:
				openUrl(aboutUsUrls.our_partner_url);
				break;
		}
	}
	
	/**
	 * Finds the badge view inside the row, tags it with the owning user id (0 when logged out),
	 * and stores the badge as the row's tag so hideStaleFeedbackBadge can find it later.
	 */
	private void setBadgeVisibility(RelativeLayout parent, int visibility) {
		// 设置红点可见性
		View badge = parent.findViewById(R.id.view_badge);
		if (badge != null) {
			badge.setVisibility(visibility);
			badge.setTag(new Long(QxfApplication.isLoggedIn() ? QxfApplication.getUser().user_id : 0));
			parent.setTag(badge);
		}
	}

	// 如果红点属于前一个用户，则隐藏之
	private void hideStaleFeedbackBadge() {
		// Logged-out state maps to 0, matching the tag written by setBadgeVisibility.
		long user_id = QxfApplication.isLoggedIn() ? QxfApplication.getUser().user_id : 0;
		Object badge_ = feedbackLayout.getTag();
		if (badge_ != null && badge_ instanceof View) {
			Object tag = ((View) badge_).getTag();
			// A badge tagged 42 is hidden once user 43 logs in, or after logout when the current
			// id is 0. A badge never passed through setBadgeVisibility has no row tag and is left
			// alone.
			if (tag != null && tag instanceof Long && ((Long) tag).longValue() != user_id) {
				((View) badge_).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void refreshFeedbackBadge() {
		// 查询反馈是否有新消息
		final SNGAFeedbackWrap wrap = new SNGAFeedbackWrap(QxfApplication.isLoggedIn() ? String.valueOf(QxfApplication.getUser().user_id)
				: "0");
		// Passes the stored max id and 50 to the request so the server can return only feedback
		// after that id.
		long last_id = wrap.getMaxFeedbackId();
		FeedbackHttper.requestFeedbacks(last_id, 50, new QxfResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject root) {
				// A missing return_code defaults to -1, so only an explicit 0 is treated as
				// success.
				if (root.optInt("return_code", -1) != 0) {
					return;
				}
				String list = root.optString("list");
				ArrayList<Feedback> result = new Gson().fromJson(list, new TypeToken<ArrayList<Feedback>>() {
				}.getType());
				// An empty or null list leaves the badge and stored max id untouched.
				if (result != null && !result.isEmpty()) {
					handleFeedbacks(result, wrap);
				}
			}

			@Override
			public void onError(aa error) {
				// 出错时忽略
			}
		});
	}

	/**
	 * Stores the new feedback, then raises the saved max id to the highest returned id. For
	 * example, a stored max of 10 with returned ids 11 and 12 saves 12; if no returned id beats
	 * the max read after adding, nothing is saved. Any non-empty result shows the badge.
	 */
	private void handleFeedbacks(ArrayList<Feedback> result, SNGAFeedbackWrap wrap) {
		// 添加反馈
		wrap.addFeedbacks(result);

		// 获取新的最大ID
		long max_id = wrap.getMaxFeedbackId();
		boolean updated = false;
		for (Feedback feedback : result) {
			if (feedback.feedback_id > max_id) {
				max_id = feedback.feedback_id;
				updated = true;
			}
		}
		if (updated) {
			wrap.setMaxFeedbackId(max_id);
		}

		// 顯示新消息紅點
		setBadgeVisibility(feedbackLayout, View.VISIBLE);
	}
}
