/*
 * Shows the user's assets in one of three content views, chosen from the login state and the
 * current ManageRecord, and keeps that view in step with network refreshes. loadData and onResume
 * first show the cached record for the current user. fetchAssets then asks AssetHttper for fresh
 * data with AssetsFragment$1 as listener, and that listener calls back into notifyRefresh and
 * updateRecord through the static access methods. The fields manageRecord, product, bonusInfo,
 * sysNote, assetsMode and requesting are shared with those listeners, and refreshView must run
 * after they change so the shown view and notice match.
 */
package com.dranevex.zhiwang.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.Config;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.ViewAssetsNoLogin;
import com.dranevex.zhiwang.activity.asset.ViewAssetsNoRecord;
import com.dranevex.zhiwang.activity.asset.ViewAssetsRecord;
import com.dranevex.zhiwang.bean.AssetGroup;
import com.dranevex.zhiwang.bean.BonusInfo;
import com.dranevex.zhiwang.bean.ManageRecord;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.SysNote;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@ContentView(R.layout.fmt_assets)
public class AssetsFragment extends TabFragment {

    @ViewInject(R.id.view_container)
    LinearLayout container;

    /**
     * One view per mode is created on first use and then reused; currentView is the one attached
     * to container.
     */
    private View noLoginView, noRecordView, currentView;

    private View recordView;

    private ManageRecord manageRecord;

    // 1: 未登录, 2: 无记录, 3: 有记录
    private int assetsMode = -1;

    @ViewInject(R.id.sys_announce_layout)
    private View noticeView;

    Product product;

    BonusInfo bonusInfo;

    SysNote sysNote = null;

    /**
     * Cleared after the first updateRecord, so the first network record is always bound with
     * forceRefresh true.
     */
    private boolean firstLoad = true;

    /**
     * Set while a request is in flight so fetchAssets does not start a second one;
     * AssetsFragment$1 clears it in both callbacks.
     */
    boolean requesting = false;

    View.OnClickListener noticeClickListener = new AssetsFragment$2(this);

    /**
     * Handles a login change since the last visit: going from mode 1 to a logged-in state reloads
     * the cached record stored under the user key, and any other mode turning logged-out drops the
     * record so refreshView shows the no-login view.
     */
    private void restoreRecord() {
        if (assetsMode == 1) {
            if (computeAssetsMode() != 1) {
                manageRecord = (ManageRecord) SharedPrefsUtil.getObject(Util.userKey("asserts_record"),
                    ManageRecord.class);
                setRecordCache(true);
                refreshView(false);
            }
        } else {
            if (computeAssetsMode() == 1) {
                manageRecord = null;
                refreshView(false);
            }
        }
    }

    /**
     * The old view is removed before the new one is added, so only one mode view is attached at a
     * time; the default branch covers mode 1 and the initial -1.
     */
    private void updateContentView() {

        if (null != currentView) {
            container.removeView(currentView);
            currentView = null;
        }

        switch (assetsMode) {
        case 2:
            currentView = null != noRecordView ? noRecordView
                : (noRecordView = new ViewAssetsNoRecord(c()));
            break;
        case 3:
            currentView = null != recordView ? recordView
                : (recordView = new ViewAssetsRecord(c(), this));
            break;
        default:
        currentView = null != noLoginView ? noLoginView
            : (noLoginView = new ViewAssetsNoLogin(c()));
            break;

        }
        container.addView(currentView);
    }

    /**
     * Not logged in gives 1; logged in gives 3 when isEmptyRecord is true and 2 otherwise, so a
     * logged-in user with a null record also gets 3.
     */
    private int computeAssetsMode() {
        return QxfApplication.isLoggedIn() ? isEmptyRecord() ? 3
            : 2 : 1;
    }

    /**
     * Binds whatever record is held as a cache copy and sends code 103, onRefreshReset, to the
     * current view.
     */
    final void resetView() {
        setRecordCache(true);
        refreshView(false);
        notifyRefresh(103);
    }

    // 是否显示记录视图
    private boolean isEmptyRecord() {
        // True for a null record, any non-empty ongoing group or payback list, has_order, or
        // is_cache, so a record marked as cache always selects mode 3.
        return null == manageRecord
            || hasOngoingAssets()
            || (null != manageRecord.payback_assets && manageRecord.payback_assets.length > 0)
            || manageRecord.has_order
            || manageRecord.is_cache;
    }

    /**
     * Returns true at the first group with a non-empty assets array; a null group list or null
     * assets arrays count as empty.
     */
    private boolean hasOngoingAssets() {
        if (null != manageRecord && null != manageRecord.ongoing_assets_groups) {
            for (AssetGroup assetGroup : manageRecord.ongoing_assets_groups) {
                if (null != assetGroup.assets && assetGroup.assets.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldShowNotice() {
        // The notice bar is shown only in mode 3, so modes 1 and 2 hide it even when a note is
        // set.
        return null != sysNote && assetsMode == 3;
    }

    /**
     * 保存到持久化存储
     */
    private void savePaybackAssets() {
        if (null != manageRecord) {
            // The array is written even when it is null or empty, under the key built by
            // Util.userKey.
            SharedPrefsUtil.putObject(Util.userKey("payback_assets"), manageRecord.payback_assets);
            if (null != manageRecord.payback_assets
                && manageRecord.payback_assets.length > 0) {
                manageRecord.has_order = true;
            }
            // With the list cleared, the record that updateRecord saves next carries no payback
            // list, and the has_order set above keeps isEmptyRecord true for it.
            manageRecord.payback_assets = null;
        }
    }

    /**
     * Static bridges let AssetsFragment$1 and AssetsFragment$1$1 reach the private notifyRefresh
     * and updateRecord.
     */
    static void access$200(AssetsFragment fragment, int refreshState) {
        fragment.notifyRefresh(refreshState);
    }

    static void access$300(AssetsFragment fragment, ManageRecord record, boolean forceRefresh) {
        fragment.updateRecord(record, forceRefresh);
    }

    /**
     * Binds the record first and then the bonus image, using the bonusInfo that AssetsFragment$1
     * set before posting the record.
     */
    private void bindRecordView(ViewAssetsRecord viewAssetsRecord, boolean forceRefresh) {
        viewAssetsRecord.bindManageRecord(manageRecord, forceRefresh);
        viewAssetsRecord.loadBonusImage(bonusInfo);
    }

    private void updateRecord(ManageRecord newRecord, boolean forceRefresh) {
        ManageRecord oldRecord = manageRecord;
        manageRecord = newRecord;
        savePaybackAssets();
        // Binding is forced on the first network record, when totals or has_order changed, or when
        // the caller passed forceRefresh false; onResume passes true, so an unchanged record after
        // the first load is bound with false.
        refreshView(firstLoad || isRecordChanged(oldRecord, manageRecord) || !forceRefresh);
        firstLoad = false;
        SharedPrefsUtil.putObject(Util.userKey("asserts_record"), manageRecord);
        ((TabContainerActivity) c()).onAssetsUpdated();
    }

    @SuppressWarnings("RedundantIfStatement")
    private boolean isRecordChanged(ManageRecord oldRecord, ManageRecord newRecord) {
        // Either record being null counts as a change, and has_order counts only when it goes from
        // true to false, not the other way.
        if (null == newRecord
            || null == oldRecord
            || newRecord.total_ongoing_asset != oldRecord.total_ongoing_asset
            || newRecord.total_ongoing_interest != oldRecord.total_ongoing_interest
            || newRecord.total_payback_asset != oldRecord.total_payback_asset
            || newRecord.total_payback_interest != oldRecord.total_payback_interest
            || (!newRecord.has_order && oldRecord.has_order)) {
            return true;
        }
        return false;
    }

    /**
     * Codes are 101 start, 102 success and 103 reset; other codes, and views that do not implement
     * AssetsFragment$IRefreshListener, are ignored.
     */
    private void notifyRefresh(int refreshState) {
        if (currentView instanceof AssetsFragment$IRefreshListener) {
            AssetsFragment$IRefreshListener refreshListener = (AssetsFragment$IRefreshListener) currentView;
            switch (refreshState) {
            case 101:
                refreshListener.onRefreshStart();
                break;
            case 102:
                refreshListener.onRefreshSuccess();
                break;
            case 103:
                refreshListener.onRefreshReset();
                break;
            }
        }
    }

    /**
     * is_cache true makes isEmptyRecord true, so a cached record keeps the record view selected
     * for a logged-in user.
     */
    private void setRecordCache(boolean isCache){
        if (null != manageRecord) {
            manageRecord.is_cache = isCache;
        }
    }
    /**
     * The content view is swapped only when the mode changes, and the casts below rely on
     * updateContentView having matched currentView to assetsMode. Mode 1 has nothing to bind.
     * showNotice runs last because its visibility depends on the new mode.
     */
    private void refreshView(boolean forceRefresh) {
        if (assetsMode != computeAssetsMode()) {
            assetsMode = computeAssetsMode();
            updateContentView();
        }
        switch (assetsMode) {
            case 2:
                ViewAssetsNoRecord viewAssetsNoRecord = (ViewAssetsNoRecord) currentView;
                viewAssetsNoRecord.bindProduct(product);
                break;
            case 3:
                ViewAssetsRecord viewAssetsRecord = (ViewAssetsRecord) currentView;
                bindRecordView(viewAssetsRecord, forceRefresh);
                break;
        }

        showNotice(sysNote);
    }

    @Override
    public void loadData() {
        noticeView.setOnClickListener(noticeClickListener);
        manageRecord = (ManageRecord) SharedPrefsUtil.getObject(Util.userKey("asserts_record"),
                ManageRecord.class);
        product = (Product) SharedPrefsUtil.getCommonObject(Config.PRODUCT_INFO, Product.class);
        // The cached record and product are shown, marked as cache, before any fresh data arrives.
        setRecordCache(true);
        refreshView(false);
        b(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Here 101 is an activity request code, separate from refresh state 101, and only the
        // record view can retry the reinvest.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK
            && currentView instanceof ViewAssetsRecord) {
            ((ViewAssetsRecord) currentView).retryReinvest();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Called with a new note and also from refreshView with the stored one; an H5 or order-history
     * note gets the arrow and left-aligned text, which matches what AssetsFragment$2 acts on when
     * clicked.
     */
    public void showNotice(SysNote sysNote){
        this.sysNote = sysNote;
        if (shouldShowNotice()) {
            noticeView.findViewById(R.id.sys_anno_view).setVisibility(View.VISIBLE);
            TextView noticeText = (TextView) noticeView.findViewById(R.id.sys_notice_text);
            noticeText.setText(sysNote.message);
            ImageView rightArrow = (ImageView) noticeView.findViewById(R.id.notice_athwart_icon);
            if (!sysNote.isH5() && !sysNote.isGotoOrderHistory()) {
                rightArrow.setVisibility(View.GONE);
                noticeText.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                rightArrow.setVisibility(View.VISIBLE);
                noticeText.setGravity(Gravity.LEFT);
            }
        } else {
            noticeView.findViewById(R.id.sys_anno_view).setVisibility(View.GONE);
        }
    }

    public void fetchAssets(boolean forceRefresh, boolean showDialog) {
        // Start is sent even when a request is already running; in that case no second request is
        // made, and the running one ends the refresh.
        notifyRefresh(101);
        if (!QxfApplication.isLoggedIn()) {
            // A logged-out user's record is dropped, so resetView selects the no-login view and
            // sends code 103.
            manageRecord = null;
            resetView();
        } else if (!requesting) {
            requesting = true;
            // The progress dialog is created only when showDialog is true, and the listener keeps
            // forceRefresh for updateRecord.
            AssetHttper.getAssets(new AssetsFragment$1(this, (BaseActivity) c(),
                showDialog ? DialogUtil.showProgressDialog(c()) : null, forceRefresh));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Every item is consumed by returning true; the privilege item acts only when the record
        // has a privilege entry, and the click is tracked with bonus_tip as its label.
        if (menuId == R.id.mm_privilege_tip && null != manageRecord
            && null != manageRecord.privilege) {
            openUrl(manageRecord.privilege.url);
            TrackingUtil.onEvent(c(), "Button", "Click", manageRecord.bonus_tip);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreRecord();
        // The refresh_asset flag shows the dialog for one resume only, because it is cleared right
        // after.
        fetchAssets(true, SharedPrefsUtil.getBoolean("refresh_asset"));
        SharedPrefsUtil.putBoolean("refresh_asset", false);
    }
}
