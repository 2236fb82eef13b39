/*
 * Lists labelled value rows for a pension asset. Highlighted rows use larger, darker text. Other
 * rows whose unit holds a positive number become clickable and open either a fund asset detail
 * screen, after fetching the record, or a product page. Each call to setPensionDetailData rebuilds
 * every row from the list it is given and hides the view when the list is empty.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.fund.FundAssetDetailActivity;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PensionDetailView extends LinearLayout {

    private final String detailStyle = "1";// extra value of a highlighted row

    public PensionDetailView(Context context) {
        this(context, null);
    }

    public PensionDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PensionDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.white);
        int padding = getResources().getDimensionPixelOffset(R.dimen.margin_12);
        setPadding(0, padding, 0, padding);
    }

    /**
     * Old rows are removed before the empty check, so an empty or null list clears and hides the
     * view.
     */
    public void setPensionDetailData(List<KeyValue> data) {
        removeAllViews();
        if (data == null || data.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        for (KeyValue keyValue : data) {
            View view = createDetailRow(keyValue);
            if (view != null) {
                addView(view);
            }
        }
    }

    private View createDetailRow(KeyValue keyValue) {
        if (keyValue == null) {
            return null;
        }

        // Inflated without a parent, so any layout parameters on the row layout's root are ignored
        // and addView applies LinearLayout defaults.
        View rawView = LayoutInflater.from(getContext()).inflate(R.layout.view_pension_detail, null);

        final TextView tvDetailLeft = (TextView) rawView.findViewById(R.id.tv_detail_left);
        final TextView tvDetailRight = (TextView) rawView.findViewById(R.id.tv_detail_right);

        tvDetailLeft.setText(keyValue.key);
        tvDetailRight.setText(keyValue.value);

        if (TextUtils.equals(detailStyle, keyValue.extra)) {
            tvDetailLeft.setTextColor(Util.getColorSafe(getContext(), R.color.color_363636));
            tvDetailRight.setTextColor(Util.getColorSafe(getContext(), R.color.color_363636));
            tvDetailLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_15));
            tvDetailRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_15));
        } else {
            tvDetailLeft.setTextColor(Util.getColorSafe(getContext(), R.color.color_999999));
            tvDetailRight.setTextColor(Util.getColorSafe(getContext(), R.color.color_999999));
            tvDetailLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_13));
            tvDetailRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_13));

            // Rows are clickable only when unit parses to a number above zero; for example "0" or
            // non-numeric text leaves the row plain. The hosting context must be a BaseActivity
            // for the click handler's casts.
            if (!TextUtils.isEmpty(keyValue.unit) && StringUtil.parseLongOrZero(keyValue.unit) > 0) {
                tvDetailRight.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        Util.getDrawableCompat(getContext(), R.drawable.forward), null);
                tvDetailRight.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.margin_10));
                rawView.setOnClickListener(view -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("page", StringUtil.concatNonEmpty(tvDetailLeft.getText(), "-资产详情"));
                    TrackingUtil.onEvent(getContext(), "Click",
                            StringUtil.concatNonEmpty(tvDetailLeft.getText(), "-详情"), map);

                    // Rows with icon "fund" pass unit as the record id; all others pass it to
                    // openProductWithoutBuyButton as a numeric product id.
                    if (TextUtils.equals(keyValue.icon, "fund")) {
                        //先请求真实数据再跳转
                        openFundAsset((BaseActivity) getContext(), keyValue.unit);
                    } else {
                        ((BaseActivity) view.getContext()).openProductWithoutBuyButton(StringUtil.parseLongOrZero(keyValue.unit));
                    }
                });
            }
        }
        return rawView;
    }

    /**
     * Requests the asset record with a progress dialog shown. A return_code of 0 opens the fund
     * asset detail screen; any other code shows the server message when there is one.
     */
    private void openFundAsset(BaseActivity activity, String recordId) {
        final BaseActivity context = activity;
        AssetHttper.requestAssetNormal(recordId,
                new ResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        int returnCode = response.optInt("return_code");
                        String message = response.optString("return_message");
                        if (returnCode == 0) {
                            long ts = response.optLong("ts");
                            long oldTs = SharedPrefsUtil.getLong("asset_ts");
                            // A server timestamp newer than the stored asset_ts sets the
                            // refresh_asset flag in shared preferences.
                            if (ts > oldTs) {
                                SharedPrefsUtil.putBoolean("refresh_asset", true);
                            }
                            AssetItemRecord record = GsonUtil.fromJson(
                                    response.optString("asset_detail", ""),
                                    AssetItemRecord.class);
                            TrackingUtil.trackClick(context, "我的组合持仓-" + record.asset_title);
                            // The screen receives the raw asset_detail JSON string; the parsed
                            // record is used only for the tracking title.
                            Intent intent = new Intent(context, FundAssetDetailActivity.class);
                            intent.putExtra("hide_entrance", "hide");
                            intent.putExtra("financing_record",
                                    response.optString("asset_detail", ""));
                            context.startActivity(intent);
                        } else if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }
}
