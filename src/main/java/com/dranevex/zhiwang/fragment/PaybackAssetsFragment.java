/*
 * Shows the assets of one payback group, chosen from an array of groups passed in the fragment
 * arguments, and lists the groups as options-menu entries. initView reads the arguments, fills two
 * parallel title and type arrays, and builds the list for the group matching the requested type.
 * populateMenu can run from both onCreateOptionsMenu and initView, but it adds items only once
 * both the menu and the titles exist. Picking another group only notifies the host listener.
 * Tapping an asset opens a URL, a nested payback list, or a detail screen fetched over the
 * network.
 */
package com.dranevex.zhiwang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.asset.AssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.PaybackAssetsActivity;
import com.dranevex.zhiwang.activity.asset.ZQBPaybackDetailListActivity;
import com.dranevex.zhiwang.adapter.AssetItemAdapter;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PaybackAssetsInfo;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

@Layout(R.layout.fragment_payback_assets)
public class PaybackAssetsFragment extends BaseFragment implements AssetItemAdapter.ItemOnClickListener {

    @InjectView(R.id.lv_payback_assets)
    ListView listView;
    /**
     * Parallel arrays sized to paybackAssets, where index i is also the menu item id. Skipped
     * inputs do not advance the index, so their unused slots stay null at the tail.
     */
    private String[] groupTitles = null, groupTypes = null;
    private PaybackAssetsInfo[] paybackAssets = null;
    private PaybackAssetsInfo selectedInfo = null;
    private Menu menu = null;
    private ArrayList<AssetItemSimpleInfo> assetList;
    private String assetType;
    private PaybackAssetsActivity.OnFragmentTransitListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        populateMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void populateMenu() {
        if (menu != null && groupTitles != null) {
            for (int i = 0; i < groupTitles.length; ++i) {
                // Empty or null titles, including the unused tail slots, get no menu item, so the
                // menu can be shorter than the arrays.
                if (TextUtils.isEmpty(groupTitles[i])) //invalid title
                    continue;
                CharSequence title;
                // The entry whose type matches the current assetType, ignoring case, has its whole
                // title coloured red to mark the group on screen.
                if (assetType != null && assetType.equalsIgnoreCase(groupTypes[i])) { //selected menu item title
                    title = new SpannableString(groupTitles[i]);
                    ((SpannableString) title).setSpan(new ForegroundColorSpan(Util.getColorSafe(getContext(), R.color.g_red)), 0,
                            ((SpannableString) title).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else
                    title = groupTitles[i];
                // The array index is used as the item id so onOptionsItemSelected can map a tapped
                // item straight back to groupTypes[id].
                menu.add(Menu.NONE, i, Menu.NONE, title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids outside the arrays belong to other menu items and are passed up unhandled.
        if (groupTypes == null || id < 0 || id >= groupTypes.length)
            return super.onOptionsItemSelected(item);

        String newAssetType = groupTypes[id];
        // Re-selecting the shown type, an empty type, or having no listener does nothing here, yet
        // the item is still reported as handled.
        if (!TextUtils.isEmpty(newAssetType) && !newAssetType.equalsIgnoreCase(assetType) && listener != null)
            listener.onAssetTypeSelected(newAssetType);
        return true;
    }

    @Override
    public void initView() {
        Bundle bundle = getArguments();
        if (bundle == null)
            return;

        // Without a requested type the fragment falls back to the "payback" group.
        assetType = bundle.getString("payback_asset_type");
        if (TextUtils.isEmpty(assetType))
            assetType = "payback";
        paybackAssets = (PaybackAssetsInfo[]) bundle.getSerializable("payback_assets");
        if (paybackAssets == null)
            return;
        groupTitles = new String[paybackAssets.length];
        groupTypes = new String[paybackAssets.length];
        int i = 0;
        for (PaybackAssetsInfo info : paybackAssets) {
            if (info == null)
                continue;
            // Example: for inputs [a, pension_p2p, c] the arrays become titles [a, c, null], since
            // i advances only for kept entries.
            if (TextUtils.equals(info.group_type, "pension_p2p"))   //跳过养老金账户
                continue;
            // The group matching assetType becomes the selected one, and its list and activity
            // title are built immediately.
            if (assetType.equalsIgnoreCase(info.group_type)) {
                selectedInfo = info;
                setupList();
            }
            groupTitles[i] = info.group_title;
            groupTypes[i++] = info.group_type;
        }
        populateMenu();
    }

    private void setupList() {
        if (getActivity() != null)
            getActivity().setTitle(selectedInfo.group_title);
        // A group without assets keeps only the title, and the list gets no adapter.
        if (selectedInfo.assets == null)
            return;
        // The asset array is copied into an ArrayList for the adapter.
        assetList = new ArrayList<>(Arrays.asList(selectedInfo.assets));
        // The header is added before setAdapter, and only when the group carries detail key/value
        // pairs.
        if (selectedInfo.detail_info != null)
            listView.addHeaderView(createHeaderView(selectedInfo));
        listView.setAdapter(new AssetItemAdapter(getContext(), assetList, this, true));
    }

    private View createHeaderView(PaybackAssetsInfo info) {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.header_payback, null);
        // Each key/value pair fills its label and value only if an entry with that id is found;
        // otherwise the layout's own text stays.
        KeyValue kv = KeyValueUtil.findById(info.detail_info, "total_payback_amount");
        if (kv != null) {
            TextView titleText = ((TextView) header.findViewById(R.id.tv_total_payback_asset_title));
            titleText.setText(kv.key);
            ((TextView) header.findViewById(R.id.tv_total_payback_asset)).setText(kv.value);
        }
        kv = KeyValueUtil.findById(info.detail_info, "total_payback_interest");
        if (kv != null) {
            ((TextView) header.findViewById(R.id.tv_total_payback_interest_title)).setText(kv.key);
            ((TextView) header.findViewById(R.id.tv_total_payback_interest)).setText(kv.value);
        }
        ((TextView) header.findViewById(R.id.tv_payback_list_title)).setText(info.group_title);

        return header;
    }

    @Override
    public void onItemClick(AssetItemSimpleInfo info) {
        // Priority order: a detail URL first, then nested payback assets, and otherwise a server
        // lookup by asset id.
        if (!TextUtils.isEmpty(info.detail_url)) {
            ContextUtil.openUrl(getContext(), info.detail_url);
        } else if (info.payback_assets != null && info.payback_assets.length > 0) {
            // Nested assets travel to the next screen as a JSON string extra rather than as
            // objects.
            String assets = new Gson().toJson(info.payback_assets);
            Intent detailIntent = new Intent(getContext(), ZQBPaybackDetailListActivity.class);
            detailIntent.putExtra("payback_assets", assets);
            startActivity(detailIntent);
        } else {
            // A progress dialog is shown for the request. The hosting activity is cast to
            // BaseActivity for the response listener.
            AssetHttper.requestAssetNormal(String.valueOf(info.asset_id), new CommonQxfResponseListener((BaseActivity) getActivity(),
                    DialogUtil.showProgressDialog(getContext())) {
                @Override
                public void onDataReceived(JSONObject data) {
                    long timeStamp = data.optLong("ts");
                    // A server timestamp newer than the stored asset_ts sets refresh_asset. For
                    // example, ts 1200 against a stored 1000 sets the flag, while 900 leaves it
                    // alone.
                    if (timeStamp > SharedPrefsUtil.getLong("asset_ts"))
                        SharedPrefsUtil.putBoolean("refresh_asset", true);
                    Intent detailIntent = new Intent(PaybackAssetsFragment.this.getContext(), AssetDetailActivity.class);
                    // The asset detail is forwarded as a raw string, or as an empty string when
                    // the response lacks it.
                    detailIntent.putExtra("financing_record", data.optString("asset_detail", ""));
                    PaybackAssetsFragment.this.startActivity(detailIntent);
                }
            });
        }
    }

    @Override
    public void onContinueInvestClick(AssetItemSimpleInfo info) {
    }

    /**
     * The host activity must set this for menu selections to have any effect.
     */
    public void setOnFragmentTransitListener(PaybackAssetsActivity.OnFragmentTransitListener listener) {
        this.listener = listener;
    }

}
