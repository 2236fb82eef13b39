/*
 * Offers the list of redeem choices for one asset. The intent carries the options as a JSON
 * string, which is parsed into an array and turned into one inflated row per option. Each row with
 * a redeem_type is tagged with its id and made clickable. A click on "fund" opens
 * HouseRedeemActivity and a click on "p2p" opens InitialCapitalRedeemActivity; both get the asset
 * id from this screen's intent and the option found again by that id.
 */
package com.dranevex.zhiwang.activity.house;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.RedeemOption;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(R.layout.activity_housing_redeem_entrance)
public class HouseRedeemEntranceActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.ll_redeem)
    LinearLayout redeemContainer;

    private RedeemOption[] redeemOptions;

    @Override
    public CharSequence getToolbarTitleText() {
        // The toolbar title is the redeem prefix followed by the asset_title extra.
        return "赎回" + getIntent().getStringExtra("asset_title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntentExtras();
        buildOptionViews();
    }

    public static Intent createIntent(Context context, String housingRedeem, long assetId, String assetTitle) {
        Intent intent = new Intent(context, HouseRedeemEntranceActivity.class);
        intent.putExtra("housing_redeem", housingRedeem);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("asset_title", assetTitle);
        return intent;
    }

    private void parseIntentExtras() {
        String redeemStr = getIntent().getStringExtra("housing_redeem");
        // buildOptionViews treats a null or empty result as nothing to show.
        redeemOptions = GsonUtil.fromJson(redeemStr, RedeemOption[].class);
    }

    private void buildOptionViews() {
        if (redeemOptions == null || redeemOptions.length == 0) {
            return;
        }
        // Clears whatever the container already holds before adding rows; this is skipped entirely
        // when there are no options.
        redeemContainer.removeAllViews();
        for (int i = 0; i < redeemOptions.length; i++) {
            View view = createOptionView(redeemOptions[i], redeemContainer);
            // Null options produce no row, so the container may end up with fewer rows than
            // options.
            if (view != null) {
                redeemContainer.addView(view);
            }
        }
    }

    private View createOptionView(RedeemOption redeemOption, ViewGroup parent) {
        if (redeemOption == null) {
            return null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.item_redeem_entrance, parent, false);
        // Only rows with a redeem_type get text, a tag and this listener, so onClick always sees a
        // String tag.
        if (redeemOption.redeem_type != null) {
            ((TextView) view.findViewById(R.id.item_key)).setText(redeemOption.redeem_type.key);
            ((TextView) view.findViewById(R.id.item_value)).setText(redeemOption.redeem_type.value);
            view.setTag(redeemOption.redeem_type.id);
            view.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Ids other than the two handled leave intent null, and nothing is started.
        switch ((String) v.getTag()) {
            case "fund":
                TrackingUtil.trackClick(this, "赎回基金");
                intent = HouseRedeemActivity.createIntent(this, getIntent().getLongExtra("asset_id", 0), findOption("fund"));
                break;
            case "p2p":
                TrackingUtil.trackClick(this, "释放首笔投资");
                intent = InitialCapitalRedeemActivity.createIntent(this, getIntent().getLongExtra("asset_id", 0),findOption("p2p"));
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Returns the first option whose redeem_type id equals the given id, or null. With duplicate
     * ids, the later options are never chosen.
     */
    private RedeemOption findOption(String redeemType) {
        if (redeemOptions == null || redeemOptions.length == 0) {
            return null;
        }
        for (int i = 0; i < redeemOptions.length; i++) {
            KeyValue k = redeemOptions[i].redeem_type;
            if (k != null && TextUtils.equals(redeemType, k.id)) {
                return redeemOptions[i];
            }
        }
        return null;
    }
}
