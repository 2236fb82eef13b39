/*
 * Builds the asset summary card for the recommend list from the asset_status.total_stat items: the
 * total amount, last-day interest and total interest. An eye icon masks or shows the numbers, and
 * the choice is saved per user in shared preferences. An optional notification bar dispatches on
 * its key. Several targets first fetch asset data over HTTP and open a page only from the response
 * listener. Tapping the card elsewhere selects tab 4 of the hosting TabContainerActivity.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.asset.AssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.activity.asset.JiejiegaoAssetActivity;
import com.dranevex.zhiwang.activity.asset.ZQBAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundCombinationAssetDetailActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.AssetsRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

public class RecommendAssetInflater implements DataViewInflater<Recommend> {

    /**
     * One field shared by every card this inflater builds. inflateView reloads it from
     * preferences, and each eye tap flips and saves it.
     */
    private boolean isAssetInfoVisible;

    @Override
    public View inflateView(final Context context, ViewGroup parent, final Recommend recommend) {
        // No stats means no card: the caller gets null instead of a view.
        if (null == recommend || null == recommend.asset_status || null == recommend.asset_status.total_stat || recommend.asset_status.total_stat.length == 0) {
            return null;
        }
        View v = LayoutInflater.from(context).inflate(R.layout.layout_recommend_asset, null);
        TextView infoHintView = (TextView) v.findViewById(R.id.tv_asset_info_hint);
        final ImageView hideIcon = (ImageView) v.findViewById(R.id.img_asset_info_hide);
        final TextView amountView = (TextView) v.findViewById(R.id.tv_asset_amount);
        final TextView leftKeyView = (TextView) v.findViewById(R.id.tv_asset_info_left_key);
        final TextView leftValueView = (TextView) v.findViewById(R.id.tv_asset_info_left_value);
        final TextView leftExtraView = (TextView) v.findViewById(R.id.tv_asset_info_left_extra);
        final TextView rightKeyView = (TextView) v.findViewById(R.id.tv_asset_info_right_key);
        final TextView rightValueView = (TextView) v.findViewById(R.id.tv_asset_info_right_value);
        final TextView rightExtraView = (TextView) v.findViewById(R.id.tv_asset_info_right_extra);
        // The key is hashed with the user id, so each user keeps a separate setting. When nothing
        // is stored, the values are shown.
        isAssetInfoVisible = SharedPrefsUtil.getBooleanOrDefault(Util.md5WithUserId("is_show_asset_private_info_in_recommend"), true);
        // Keys and extras are filled whatever the visibility. Only the value texts depend on the
        // eye state, through showAssetDetails and hideAssetDetails.
        final KeyValue total_amount = KeyValueUtil.findById(recommend.asset_status.total_stat, "total_amount");
        if (total_amount != null) {
            infoHintView.setText(StringUtil.objectToString(total_amount.key));
        }
        final KeyValue lastDayInterest = KeyValueUtil.findById(recommend.asset_status.total_stat, "last_day_interest");
        if (lastDayInterest != null) {
            leftKeyView.setText(StringUtil.objectToString(lastDayInterest.key));
            leftExtraView.setText(StringUtil.objectToString(lastDayInterest.extra));
        }
        final KeyValue totalInterest = KeyValueUtil.findById(recommend.asset_status.total_stat, "total_interest");
        if (totalInterest != null) {
            rightKeyView.setText(StringUtil.objectToString(totalInterest.key));
            rightExtraView.setText(StringUtil.objectToString(totalInterest.extra));
        }
        if (isAssetInfoVisible) {
            showAssetDetails(hideIcon, amountView, leftValueView, rightValueView, total_amount, lastDayInterest, totalInterest);
        } else {
            hideAssetDetails(hideIcon, amountView, leftValueView, rightValueView);
        }

        hideIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Inverts the shared flag; the branch below then redraws and tracks according to
                // the new state.
                if (isAssetInfoVisible) {
                    isAssetInfoVisible = false;
                } else {
                    isAssetInfoVisible = true;
                }
                if (isAssetInfoVisible) {
                    showAssetDetails(hideIcon, amountView, leftValueView, rightValueView, total_amount, lastDayInterest, totalInterest);
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.string_show_assets));
                } else {
                    hideAssetDetails(hideIcon, amountView, leftValueView, rightValueView);
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.string_hide_assets));
                }
                // Saved after redrawing, so the next card built reads the state chosen here.
                SharedPrefsUtil.putBoolean(Util.md5WithUserId("is_show_asset_private_info_in_recommend"), isAssetInfoVisible);
            }
        });
        final RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.rl_notification);
        if (recommend.notification != null) {
            layout.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) layout.findViewById(R.id.img_notification_hint);
            TextView textView = (TextView) layout.findViewById(R.id.tv_notification_text);
            ImageView imageViewForward = (ImageView) layout.findViewById(R.id.img_notification_forward);
            imageView.setImageResource(R.drawable.icon_notification);
            // The notification's id is the displayed text. Its key selects the action, and its
            // value and extra are that action's parameters.
            textView.setText(StringUtil.objectToString(recommend.notification.id));
            imageViewForward.setImageResource(R.drawable.detail_arrow_yellow);
            layout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Unknown keys open nothing, but the tracking event below is still sent.
                    switch (StringUtil.objectToString(recommend.notification.key)) {
                        case "account":
                            ContextUtil.goToBalanceAccount(context);
                            break;
                        case "assets":
                            // For "assets", only the values normal and fund trigger a refresh.
                            // Both take the same path, and openAssetCategory later branches on the
                            // value.
                            if (TextUtils.equals(recommend.notification.value, "normal")) {
                                refreshAssets(context, recommend.notification);
                            } else if (TextUtils.equals(recommend.notification.value, "fund")) {
                                refreshAssets(context, recommend.notification);
                            }
                            break;
                        case "suixinbao":
                            // The refresh runs for any value, but openAssetCategory opens a page
                            // only for normal, suixinbao or fund.
                            refreshAssets(context, recommend.notification);
                            break;
                        case "h5":
                            ContextUtil.openUrl(context, recommend.notification.value);
                            break;
                        case "asset_detail":
                            // Here the value is the asset id and the extra is the asset type.
                            openAssetPage(context, recommend.notification.value, recommend.notification.extra);
                            break;
                        case "cont_invest":
                            // A non-numeric value parses to 0, which openAssetDetailById rejects
                            // without a request.
                            openAssetDetailById(context, StringUtil.parseLongOrZero(recommend.notification.value));
                            break;
                        case "product_list":
                            // Values other than normal or fund do nothing.
                            if (TextUtils.equals(recommend.notification.value, "normal")) {
                                ContextUtil.goToTabOne(context);
                            } else if (TextUtils.equals(recommend.notification.value, "fund")) {
                                ContextUtil.goToTabThree(context);
                            }

                    }
                    TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.string_assets_notification));
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabContainerActivity) context).selectTab(4);
                TrackingUtil.onEvent(context, "Button", "Click", context.getString(R.string.string_assets_area));
            }
        });
        return v;
    }

    private void showAssetDetails(ImageView hideIcon, TextView amountView, TextView leftValueView, TextView rightValueView, KeyValue total_amount, KeyValue lastDayInterest, KeyValue totalInterest) {
        hideIcon.setImageResource(R.drawable.icon_eye_open);
        if (total_amount != null) {
            // The amount is shown unformatted, while both interest values go through
            // StringFormatUtil.colorize.
            amountView.setText(total_amount.value);
        }
        if (lastDayInterest != null) {
            leftValueView.setText(StringFormatUtil.colorize(hideIcon.getContext(), lastDayInterest.value));
        }
        if (totalInterest != null) {
            rightValueView.setText(StringFormatUtil.colorize(hideIcon.getContext(), totalInterest.value));
        }
    }

    private void hideAssetDetails(ImageView hideIcon, TextView amountView, TextView leftValueView, TextView rightValueView) {
        // Only the value texts are masked, with fixed runs of asterisks; captions and extras stay
        // visible.
        hideIcon.setImageResource(R.drawable.icon_eye_close);
        amountView.setText("*******");
        leftValueView.setText("*****");
        rightValueView.setText("*****");
    }

    private void openAssetDetailById(final Context context, final long assetId) {
        if (context == null || assetId <= 0) {
            return;
        }
        // Unlike refreshAssets, there is no instanceof check here, so the context must be a
        // BaseActivity.
        BaseActivity activity = (BaseActivity) context;
        // Stops before any request when the user is not logged in.
        if (!AmountUtil.isLoggedIn()) return;
        ProgressDialog pd = DialogUtil.showProgressDialog(activity);
        CommonQxfResponseListener responseListener = new CommonQxfResponseListener(activity, pd) {
            @Override
            public void onResult(JSONObject json) {
                // Gson returns null for the empty fallback string, so a response without
                // asset_detail passes a null record on.
                AssetItemRecord assetItemRecord = new Gson()
                        .fromJson(json.optString("asset_detail", ""), AssetItemRecord.class);
                ContextUtil.openAssetDetailByType(hostActivity, assetId, assetItemRecord);
            }
        };
        AssetHttper.requestAssetNormal(StringUtil.longToString(assetId), responseListener);
    }

    // 刷新资产数据后打开对应的资产分类页
    private void refreshAssets(final Context context, final KeyValue value) {
        if (context == null || value == null || !(context instanceof BaseActivity)) return;
        BaseActivity activity = (BaseActivity) context;
        ProgressDialog pd = DialogUtil.showProgressDialog(activity);
        CommonQxfResponseListener listener = new CommonQxfResponseListener(activity, pd) {
            @Override
            public void onResult(JSONObject json) {
                // The refresh time is saved before the asset list response is parsed and the page
                // is opened.
                SharedPrefsUtil.putLong("asset_refresh_time", System.currentTimeMillis());
                AssetsRecord record = GsonUtil.getGson().fromJson(json.toString(), AssetsRecord.class);
                openAssetCategory(hostActivity, value, record);
            }
        };
        AssetHttper.requestAssetList(listener);
    }

    private void openAssetCategory(BaseActivity activity, KeyValue value, AssetsRecord record) {
        // The notification value picks the category page; any other value opens nothing after the
        // request.
        switch (value.value) {
            case "normal":
                openNormalAssets(activity, record, value.extra);
                break;
            case "suixinbao":
                ContextUtil.startSuiXBAsset(activity, "suixinbao", findCategoryAmount(record, "suixinbao"));
                break;
            case "fund":
                ContextUtil.openAssetCategory(activity, "fund", findCategoryAmount(record, "fund"));
                break;
        }
    }

    private void openNormalAssets(BaseActivity activity, AssetsRecord record, final String extra) {
        // A null or empty extra is replaced by "default" before being passed to the normal assets
        // page.
        String e = TextUtils.isEmpty(extra) ? "default" : extra;
        activity.startActivity(AssetsNormalActivity.createIntent(activity, "normal",
                findCategoryAmount(record, "normal"), e));
    }

    // 查找指定分类的总金额
    private String findCategoryAmount(AssetsRecord record, String category) {
        // Finds the item whose "category" entry has a key equal to the category, ignoring case;
        // "Fund" matches "fund". It returns that item's total_amount key, not its value, or ""
        // when no category or amount is found.
        for (AssetsRecord.CategoryItems item : record.asset_categories) {
            KeyValue categoryKv = KeyValueUtil.findById(item.category_items, "category");
            if (categoryKv != null && category.equalsIgnoreCase(categoryKv.key)) {
                KeyValue amountKv = KeyValueUtil.findById(item.category_items, "total_amount");
                if (amountKv != null) return StringUtil.objectToString(amountKv.key);
            }
        }
        return "";
    }

    // 打开资产详情页
    private void openAssetPage(Context context, String assetId, String assetType) {
        if (null == context || null == assetId || null == assetType)
            return;
        // Ids that do not parse to a positive number stop here, for example "0" or "abc".
        if (StringUtil.parseLongOrZero(assetId) <= 0) return;
        if (!(context instanceof BaseActivity)) return;
        BaseActivity activity = (BaseActivity) context;
        // Dispatches on the asset type; unmatched types do nothing. The jiejiegao page opens
        // directly, without the id or any request.
        if (TextUtils.equals(assetType, "jiejiegao")) {
            // 打开节节高资产详情
            activity.startActivity(new Intent(activity, JiejiegaoAssetActivity.class));
        } else if (TextUtils.equals(assetType, "fund")) {
            // 打开基金资产详情
            startDetailWithRecord(activity, assetId, new Intent(activity, FundAssetDetailActivity.class));
        } else if (TextUtils.equals(assetType, "zanqianbao")) {
            // 打开攒钱宝资产详情
            startDetailActivity(activity, StringUtil.parseLongOrZero(assetId), "zanqianbao", ZQBAssetDetailActivity.class);
        } else if (TextUtils.equals(assetType, "fund_combination")) {
            // 打开基金组合详情
            startDetailWithRecord(activity, assetId, new Intent(activity, FundCombinationAssetDetailActivity.class));
        } else if (TextUtils.equals(assetType, "normal")) {
            // Three of the types share startDetailWithRecord and differ only in the target
            // activity.
            startDetailWithRecord(activity, assetId, new Intent(activity, AssetDetailActivity.class));
        }
    }

    /**
     * The asset_detail JSON goes to the page unparsed as the "financing_record" extra, or "" when
     * absent.
     */
    private void startDetailWithRecord(final BaseActivity activity, String assetId, final Intent intent) {
        if (intent != null) {
            CommonQxfResponseListener responseListener =
                    new CommonQxfResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
                @Override
                public void onResult(JSONObject jo) {
                    intent.putExtra("financing_record", jo.optString("asset_detail", ""));
                    hostActivity.startActivity(intent);
                }
            };
            AssetHttper.requestAssetNormal(assetId, responseListener);
        }
    }

    /**
     * Requests the asset by id and type, then gives the page the raw "data" string and the numeric
     * asset_id.
     */
    private void startDetailActivity(final BaseActivity activity, final long assetId, final String assetType, final Class<?> detailClass) {
        ProgressDialog pd = DialogUtil.showProgressDialog(activity);
        CommonQxfResponseListener listener = new CommonQxfResponseListener(activity, pd) {
            @Override
            public void onResult(JSONObject json) {
                Intent intent = new Intent(hostActivity, detailClass);
                intent.putExtra("data", json.optString("data"));
                intent.putExtra("asset_id", assetId);
                hostActivity.startActivity(intent);
            }
        };
        AssetHttper.requestProductChannelAsset(assetId, assetType, listener);
    }
}
