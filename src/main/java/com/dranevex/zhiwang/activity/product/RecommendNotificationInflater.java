/*
 * Builds the header notification strip for a recommend page and turns a tap on it into navigation
 * chosen by the notification's key and value. inflateView gives the EntranceView only the
 * notification id and dispatches clicks. Most asset targets go through helpers that show a
 * progress dialog, call an AssetHttper endpoint and open a screen from the response.
 * loadAssetsRecord stores the list timestamp under "asset_ts", and the single-asset requests
 * compare their own "ts" with it to decide whether to set the "refresh_asset" flag. Each built
 * view records one Show event, and each tap records two Click events whatever the key was.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.AssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.activity.asset.JiejiegaoAssetActivity;
import com.dranevex.zhiwang.activity.asset.ZQBAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.StockAndBondAssetDetailActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.AssetsRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.ui.EntranceView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

public class RecommendNotificationInflater implements DataViewInflater<Recommend> {

	@Override
	public View inflateView(final Context context, ViewGroup viewGroup, Recommend data) {
		// Without a notification there is nothing to show, so null is returned and no Show event
		// is recorded.
		if(null == data || null == data.notification) {
			return null;
		}

		View view = LayoutInflater.from(context).inflate(R.layout.inflater_recommend_notification, viewGroup, false);

		EntranceView vEntranceView = (EntranceView)view.findViewById(R.id.view_notification_entrance);

		final KeyValue notification = data.notification;

		// The entrance gets a fresh KeyValue whose key is the notification id. The notification's
		// key, value and extra stay on the captured object and drive the click.
		KeyValue keyValue = new KeyValue();
		keyValue.key = notification.id;
		// Square brackets are stripped from the id before tracking suffixes are added, e.g.
		// "[home_tip]" becomes "home_tip".
		final String trackingId = keyValue.key.replace("[", "").replace("]", "");
		vEntranceView.setEntranceData(keyValue, new EntranceView.OnEntranceClickListener() {
			@Override
			public void onEntranceClick(View view, KeyValue data) {
				// Keys not listed here open nothing, but they still reach the tracking calls
				// below.
				switch (notification.key){
					case "cont_invest":
						openAssetById(context, StringUtil.parseLongOrZero(notification.value));
						break;
					case "assets":
						// Only the values "normal" and "fund" load the asset list; any other value
						// does nothing in this branch.
						if(TextUtils.equals(notification.value, "normal")) {
							loadAssetsRecord(context, notification);
						}else if(TextUtils.equals(notification.value,"fund")){
							loadAssetsRecord(context,notification);
						}
						break;
					case "product_list":
						// "normal" and "fund" go to different tabs; any other value leaves the
						// page as it is.
						if(TextUtils.equals(notification.value, "normal")) {
							ContextUtil.goToTabOne(context);
						}else if(TextUtils.equals(notification.value,"fund")){
							ContextUtil.goToTabThree(context);
						}
						break;
					case "h5":
						ContextUtil.openUrl(context,notification.value);
						break;
					case "asset_detail":
						RecommendNotificationInflater.this.openAssetDetail(context,notification.value,notification.extra);
						break;
					// The response is routed by notification.value in openAssetsByType, not by
					// this key, so a screen opens only if the value is "normal", "suixinbao" or
					// "fund".
					case "suixinbao":
						loadAssetsRecord(context, notification);
						break;
					case "account":
						ContextUtil.goToBalanceAccount(context);
						break;
				}
				// Both events share the stripped id and differ only in suffix, so one tap is
				// counted under two names.
				TrackingUtil.onEvent(context, "Click", StringUtil.concatNonEmpty(trackingId, "-快捷入口"));
				TrackingUtil.onEvent(context, "Click", StringUtil.concatNonEmpty(trackingId, "-头部区域提示条"));
			}
		}, R.drawable.icon_broadcast);

		TrackingUtil.onEvent(context, "Show", StringUtil.concatNonEmpty(trackingId, "-头部区域提示条"));

		return view;
	}
	/**
	 * Non-positive ids, including the zero that parseLongOrZero yields, return before any request
	 * or dialog. Otherwise the response's "asset_detail" JSON is parsed into an AssetItemRecord,
	 * and ContextUtil picks the detail screen for it.
	 */
	private void openAssetById(Context context, final long assetId) {
		if (context == null || assetId <= 0) {
			return;
		}
		final BaseActivity activity = (BaseActivity)context;
		AssetHttper.requestAssetNormal(StringUtil.longToString(assetId), new CommonQxfResponseListener(activity, DialogUtil.showProgressDialog(activity)) {

			@Override
			public void onDataReceived(JSONObject jsonObject) {
				// 设置刷新标记为 true
				if (jsonObject.optLong("ts") > SharedPrefsUtil.getLong("asset_ts")) {
					SharedPrefsUtil.putBoolean("refresh_asset", true);
				}

				Gson gson = GsonUtil.getGson();
				String data = jsonObject.optString("asset_detail", "");
				AssetItemRecord assetItemRecord = gson.fromJson(data, AssetItemRecord.class);

				ContextUtil.openAssetDetailByType(activity, assetId, assetItemRecord);
			}
		});
	}
	/**
	 * The context must be a BaseActivity because the listener and progress dialog are bound to it.
	 * On success the server timestamp and local refresh time are stored first, then the parsed
	 * AssetsRecord opens a screen, and then it is cached under a key from Util.md5WithUserId.
	 */
	private void loadAssetsRecord(final Context context, final KeyValue data) {
		if (null == context || null == data || !(context instanceof BaseActivity)) {
			return;
		}

		BaseActivity activity = (BaseActivity) context;

		AssetHttper.requestAssetList(new CommonQxfResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
			@Override
			public void onDataReceived(JSONObject jsonObject) {
				SharedPrefsUtil.putLong("asset_ts", jsonObject.optLong("ts"));
				SharedPrefsUtil.putLong("asset_refresh_time", System.currentTimeMillis());

				Gson gson = GsonUtil.getGson();
				AssetsRecord assetsRecord = gson.fromJson(jsonObject.toString(), AssetsRecord.class);
				openAssetsByType((BaseActivity) context, data, assetsRecord);
				SharedPrefsUtil.putObject(Util.md5WithUserId("asserts_record"), assetsRecord);
			}
		});
	}
	/**
	 * Dispatches on the notification value, passing each branch the matching category total from
	 * the fresh record; unknown values open nothing.
	 */
	private void openAssetsByType(BaseActivity activity, KeyValue data, AssetsRecord assetsRecord) {
		switch (data.value) {
			case "normal":
				openNormalAssets(activity, assetsRecord,data.extra);
				break;

			case "suixinbao":
				ContextUtil.startSuiXBAsset(activity, "suixinbao", findCategoryTotal(assetsRecord, "suixinbao"));
				break;

			case "fund":
				ContextUtil.openAssetCategory(activity, "fund", findCategoryTotal(assetsRecord, "fund"));
				break;
		}
	}
	private void openNormalAssets(final BaseActivity activity, AssetsRecord assetsRecord,String tab) {
		// A null or empty tab falls back to "default".
		String assetTab = TextUtils.isEmpty(tab) ? "default" : tab;
		activity.startActivity(AssetsNormalActivity.createIntent(activity, "normal",
				findCategoryTotal(assetsRecord, "normal"),assetTab));
	}
	/**
	 * Scans categories in order and returns, as a string, the total_amount key of the first one
	 * whose "category" item matches value ignoring case. A match without total_amount is skipped,
	 * and "" is returned when nothing matches. Example: value "fund" against a category keyed
	 * "FUND" with total_amount "1200.00" gives "1200.00".
	 */
	private String findCategoryTotal(AssetsRecord assetsRecord, String value) {
		String ret = "";

		for (AssetsRecord.CategoryItems categoryItem : assetsRecord.asset_categories) {
			KeyValue category = KeyValueUtil.findById(categoryItem.category_items, "category");

			if (null != category && value.equalsIgnoreCase(category.key)) {
				KeyValue total = KeyValueUtil.findById(categoryItem.category_items, "total_amount");
				if (null != total) {
					ret = StringUtil.objectToString(total.key);
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * assetId must parse to a positive id and asset_type must be one of the listed types, otherwise
	 * nothing opens. "jiejiegao" opens its screen without a request or the id.
	 */
	private void openAssetDetail(Context context,String assetId,String asset_type){
		// The id is parsed here only to validate it. fund, fund_combination and normal pass the
		// original string on to the request, while zanqianbao parses it again and passes the
		// number.
		if(context == null || assetId == null || asset_type == null || StringUtil.parseLongOrZero(assetId) <= 0
				|| !(context instanceof BaseActivity)){
			return;
		}
		final BaseActivity activity = (BaseActivity)context;
		Intent intent;
		if(TextUtils.equals(asset_type,"jiejiegao")){
			intent = new Intent(activity, JiejiegaoAssetActivity.class);
			activity.startActivity(intent);
		}
		else if(TextUtils.equals(asset_type,"fund")){
			intent = new Intent(activity, FundAssetDetailActivity.class);
			startAssetDetailIntent(activity,assetId,intent);
		}
		else if(TextUtils.equals(asset_type, "zanqianbao")){
			long asset = StringUtil.parseLongOrZero(assetId);
			openAssetWithClass(activity, asset, "zanqianbao", ZQBAssetDetailActivity.class);
		}
		else if(TextUtils.equals(asset_type,"fund_combination")){
			intent = new Intent(activity, StockAndBondAssetDetailActivity.class);
			startAssetDetailIntent(activity,assetId,intent);
		}
		else if(TextUtils.equals(asset_type,"normal")) {
			intent = new Intent(activity, AssetDetailActivity.class);
			startAssetDetailIntent(activity,assetId,intent);
		}
	}
	/**
	 * The caller builds the intent, and it is launched only after the response arrives. It carries
	 * the raw "asset_detail" JSON, or "" when that field is absent, as "financing_record". The
	 * same ts comparison as in openAssetById may raise the refresh flag.
	 */
	private void startAssetDetailIntent(final BaseActivity activity, String asset, final Intent intent) {
		if(intent == null) return;
		AssetHttper.requestAssetNormal(asset, new CommonQxfResponseListener(activity, DialogUtil.showProgressDialog(activity)) {

			@Override
			public void onDataReceived(JSONObject jsonObject) {
				// 设置刷新标记为 true
				if (jsonObject.optLong("ts") > SharedPrefsUtil.getLong("asset_ts")) {
					SharedPrefsUtil.putBoolean("refresh_asset", true);
				}

				intent.putExtra("financing_record", jsonObject.optString("asset_detail", ""));
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * getDetailUri goes unchanged to requestProductChannelAsset. The given class is then started
	 * with the response's "data" string and the numeric id as "asset_id".
	 */
	private void openAssetWithClass(final BaseActivity activity, final long assetId, String getDetailUri, final Class<?> cls) {
		AssetHttper.requestProductChannelAsset(assetId, getDetailUri, new CommonQxfResponseListener(activity,
				DialogUtil.showProgressDialog(activity)) {

			@Override
			public void onDataReceived(JSONObject jsonObject) {
				Intent intent = new Intent(activity, cls);
				intent.putExtra("data", jsonObject.optString("data"));
				intent.putExtra("asset_id", assetId);
				activity.startActivity(intent);
			}
		});
	}

}
