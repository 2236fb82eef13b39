/*
 * Adds a second floor to a pull-to-refresh layout. requestSecondFloor fetches the second-floor
 * info for the home or asset page, and updateSecondFloor swaps the header, toggles two-level
 * pulling and shows or hides the leading image. A UI handler records how far each pull went. On
 * release, onRefreshBegin compares that position with the layout's two-level offset and either
 * runs the caller's PtrHandler or opens the second floor, which goes to item_url or shows an icon
 * dialog. Shared preferences keyed per user remember which item_url has had its leading image and
 * dialog seen, so each is shown once per url.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.SecondFloorInfo;
import com.dranevex.zhiwang.dialog.SpecialTabAlertDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.ui.LocalPtrHeader;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.SecondFloorHeader;

import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PtrRefreshLayoutManager {

    /**
     * Compared with SecondFloorInfo.item_type: an equal type makes the second floor open item_url
     * directly, and any other type goes through preloadIconThenShow. It is static, so every
     * manager instance shares it.
     */
    private static int secondFloorItemType;

    private Activity activity;
    private ImageView leadingImage;
    private LocalPtrRefreshLayout ptrLayout;
    private View header;
    private SecondFloorInfo secondFloorInfo;
    private boolean homePage;//true：首页，false：资产页
    private PtrHandler ptrHandler;
    private String backgroundUrl;
    /**
     * Written only by the UI handler in the constructor and read in onRefreshBegin. It keeps the
     * last touch position, so one pull's value lasts until the next pull.
     */
    private int releasePos;

    public PtrRefreshLayoutManager(
            Activity activity,
            LocalPtrRefreshLayout ptrLayout,
            ImageView leadingImage, boolean isHome, PtrHandler ptrHandler) {
        this.activity = activity;
        this.ptrLayout = ptrLayout;
        // Starts with the layout's own header. updateSecondFloor swaps in a SecondFloorHeader only
        // when second-floor info arrives for a logged-in user.
        // That header is already the layout's header view (setting it again would add the view
        // twice); every header swap below sets the new one as header view and UI handler.
        this.header = ptrLayout.getHeader();
        ptrLayout.addPtrUIHandler((PtrUIHandler)header);
        // Where the last pull was released: past getOffsetToTwoLevelRefresh it reaches the second
        // floor instead of refreshing.
        ptrLayout.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {
            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {
            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {
            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {
            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
                if (isUnderTouch) {
                    // Only positions under the finger are kept, so the header springing back after
                    // release does not overwrite where the user let go. Example: released at 300
                    // with a two-level offset of 250, releasePos stays 300 while the header
                    // settles.
                    releasePos = indicator.getCurrentPosY();
                }
            }
        });
        this.leadingImage = leadingImage;
        this.homePage = isHome;
        this.ptrHandler = ptrHandler;
        Util.setupRefreshLayout(ptrLayout);
        Util.setupRefreshLayout(ptrLayout);
        // The layout always gets this wrapper. The caller's ptrHandler, which may be null, is only
        // consulted from inside it, with PtrDefaultHandler's default check as the fallback.
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A position equal to the offset counts as past it, so the caller's refresh is
                // skipped for that pull.
                if (releasePos >= ptrLayout.getOffsetToTwoLevelRefresh()) {
                    onTwoLevelRefreshBegin(frame);
                    return;
                }
                if(ptrHandler != null) {
                    ptrHandler.onRefreshBegin(frame);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                //seems that content.getTop() always return top relative to parent, but not
                //the origin top of content's parent
                //so if content.getTop() > 0, the header view is scrolling down
                //otherwise the header view is scrolling up
                if(content.getTop() > 0 && leadingImage != null && leadingImage.getVisibility() == View.VISIBLE) {
                    hideLeadingImage();
                    if(secondFloorInfo != null) {
                        if (!TextUtils.isEmpty(secondFloorInfo.item_url)) {
                            SharedPrefsUtil.putString(Util.md5WithUserId(	homePage ?
                                    "second_floor_url_home_leading_img" : "second_floor_url_asset_leading_img"),
                                    secondFloorInfo.item_url);
                        }
                    }
                }
                return ptrHandler != null ? ptrHandler.checkCanDoRefresh(frame, content, header) :
                        super.checkCanDoRefresh(frame, content, header);
            }

            /** The second floor is reached: its page opens. */
            private void onSecondFloor(PtrFrameLayout frame) {
                hideLeadingImage();
                // Only an item whose item_type equals secondFloorItemType opens item_url. Any
                // other item ends the refresh instead.
                if(secondFloorInfo != null && secondFloorInfo.item_url != null
                        && secondFloorInfo.item_type == secondFloorItemType) {
                    HashMap<String, String> parms = new HashMap<>();
                    parms.put("target_url", secondFloorInfo.item_url);
                    TrackingUtil.onEvent(
                            activity, "",
                            "Show", "",
                            "\u4e8c\u697c", parms);
                    ContextUtil.openUrl(activity, secondFloorInfo.item_url);

                    if (null != activity) {
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } else {
                    // With no matching item no page opens, so the refresh must be ended here or
                    // the header stays in its refreshing state.
                    ptrLayout.refreshComplete();
                }
            }

            /** Released past the second-floor offset. */
            private void onTwoLevelRefreshBegin(PtrFrameLayout frame) {
                //如果二楼信息请求失败或者未登录
                if(secondFloorInfo == null || !QxfApplication.isLogin()) {
                    // Ends the pull at once, without calling the caller's refresh.
                    frame.refreshComplete();
                    return;
                }
                if(secondFloorInfo.item_type == secondFloorItemType) {
                    onSecondFloor(frame);
                } else {
                    preloadIconThenShow();
                }
                // This runs after preloadIconThenShow has read the same key, so the first release
                // for a url still sees the old value and shows the dialog. From then on the stored
                // url matches, and later releases just refresh.
                if(secondFloorInfo != null && !TextUtils.isEmpty(secondFloorInfo.item_url)) {
                    SharedPrefsUtil.putString(Util.md5WithUserId(	homePage ?
                            "second_floor_url_home" : "second_floor_url_asset"), secondFloorInfo.item_url);
                }
            }
        });

    }

    /**
     * Called with each request result, and with null on any failure. With info and a login it
     * installs a SecondFloorHeader once, enables two-level pulling and sets the title, background
     * and leading image. Otherwise it hides the leading image and restores the plain header. The
     * instanceof checks make repeated calls with the same kind of result leave the header alone.
     */
    private void updateSecondFloor(SecondFloorInfo info) {
        secondFloorInfo = info;
        if(info != null && QxfApplication.isLogin()) {
            if(!(header instanceof SecondFloorHeader)) {
                ptrLayout.removePtrUIHandler((PtrUIHandler)header);
                header = new SecondFloorHeader(activity);
                ptrLayout.setHeaderView(header);
                ptrLayout.addPtrUIHandler((PtrUIHandler)header);
            }
            String compareUrl = SharedPrefsUtil.getString(Util.md5WithUserId(	homePage ?
                    "second_floor_url_home_leading_img" : "second_floor_url_asset_leading_img"));
            // With no leading gif, or when checkCanDoRefresh already recorded this url as the
            // image was pulled away, the image stays hidden.
            if(info.leading_gif == null || TextUtils.equals(compareUrl, info.item_url)) {
                hideLeadingImage();
            } else {
                leadingImage.setVisibility(View.VISIBLE);
                Util.loadGif(leadingImage, info.leading_gif);
                TrackingUtil.onEvent(activity, "Show", "\u4e8c\u697c\u5f15\u5bfc\u7ec4\u4ef6\u4e00");
            }
            ptrLayout.setPullToTwoLevelRefresh(true);
            // A matching item type disables image-down pulling and puts a background image in the
            // header; any other type enables it.
            if(info.item_type == secondFloorItemType) {
                ptrLayout.setPullToImageDown(false);
                // The background is fetched again only when its url changed or the header has no
                // drawable, for example after a fresh SecondFloorHeader was installed with the
                // same backgroundUrl. A failed fetch leaves the drawable null, so the next update
                // retries.
                if(info.background_url != null
                        && (!TextUtils.equals(backgroundUrl, info.background_url)
                        || ((SecondFloorHeader)header).getSecondFloorBackgroundDrawable() == null)) {
                    backgroundUrl = info.background_url;
                    Util.fetchImage(info.background_url, new BaseImageListener() {

                        @Override
                        protected void onImageLoaded(Bitmap bitmap) {
                            ((SecondFloorHeader)header).setSecondFloorBackground(bitmap);
                        }

                        @Override
                        protected void onImageFailed() {
                        }
                    });
                }
            } else {
                ptrLayout.setPullToImageDown(true);
            }
            ((SecondFloorHeader)header).setTitleText(info.leading_word);
        } else {
            hideLeadingImage();
            //如果当前不是普通header，切换回普通header
            if(!(header instanceof LocalPtrHeader)) {
                ptrLayout.setPullToTwoLevelRefresh(false);
                ptrLayout.setPullToImageDown(false);
                ptrLayout.removePtrUIHandler((PtrUIHandler)header);
                header = ptrLayout.getHeader();
                ptrLayout.setHeaderView(header);
                ptrLayout.addPtrUIHandler((PtrUIHandler)header);
            }
            // Only a logged-in user with no second floor clears both stored urls, so the leading
            // image and dialog can show again later. Logged-out calls keep the stored urls.
            if(info == null && QxfApplication.isLogin()) {
                SharedPrefsUtil.putString(Util.md5WithUserId(	homePage ?
                        "second_floor_url_home_leading_img" : "second_floor_url_asset_leading_img"), "");
                SharedPrefsUtil.putString(Util.md5WithUserId(	homePage ?
                        "second_floor_url_home" : "second_floor_url_asset"), "");
            }
        }
    }

    private void hideLeadingImage() {
        if(leadingImage != null && leadingImage.getVisibility() == View.VISIBLE) {
            leadingImage.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for this page's second-floor info. A return_code of 0 parses
     * second_floor_info; any other code and any network error pass null to updateSecondFloor. The
     * activity must be a BaseActivity, because the listener casts it.
     */
    public void requestSecondFloor() {
        Map<String, String> params = new HashMap<>();
        params.put("show_position", homePage ? "homepage" : "my_asset");
        CommonHttper.requestWithParams(URLConfig.zhiwangSecondFloorUrl, params, new BaseQxfResponseListener((BaseActivity)activity, null){

            @Override
            protected void onSuccess(JSONObject obj) {
                super.onSuccess(obj);
                if(obj.optInt("return_code") == 0) {
                    secondFloorInfo = GsonUtil.fromJson(obj.optString("second_floor_info"), SecondFloorInfo.class);
                    updateSecondFloor(secondFloorInfo);
                } else {
                    secondFloorInfo = null;
                    updateSecondFloor(null);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                secondFloorInfo = null;
                updateSecondFloor(null);
                return super.interceptError(error);
            }
        });
    }

    /**
     * 预加载图片，如果是以前加载过的，直接刷新；如果是没加载过的，先加载图片，成功了再弹dialog和刷新
     */
    private void preloadIconThenShow() {
        // True when the url stored on the last two-level release equals this item_url. Example:
        // stored url A and item_url A, so the pull goes to the caller's refresh instead of the
        // dialog.
        boolean isDialogShown = TextUtils.equals(SharedPrefsUtil.getString(Util.md5WithUserId(	homePage ?
                "second_floor_url_home" : "second_floor_url_asset")), secondFloorInfo.item_url);
        //如果已经展示过一次弹窗，则直接刷新
        if(isDialogShown) {
            // With no caller handler there is nothing to refresh, so the pull is ended.
            if(ptrHandler != null) {
                ptrHandler.onRefreshBegin(ptrLayout);
            } else {
                ptrLayout.refreshComplete();
            }
            return;
        }
        // No icon means no dialog; the pull just ends.
        if(secondFloorInfo.icon_url != null) {
            Util.fetchImage(secondFloorInfo.icon_url, new BaseImageListener() {

                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    showSecondFloorDialog(activity, bitmap, secondFloorInfo.item_url);
                    // Both image outcomes end with ptrLayout.refreshComplete(), the same call the pull
                    // handler makes when there is no second floor.
                    ptrLayout.refreshComplete();
                    hideLeadingImage();
                }

                @Override
                protected void onImageFailed() {
                    ptrLayout.refreshComplete();
                }
            });
        } else {
            ptrLayout.refreshComplete();
        }
    }

    /**
     * Tapping the dialog image logs a click and opens itemUrl. Gravity and window animation are
     * set on the window before the final show().
     */
    private void showSecondFloorDialog(final Activity activity, Bitmap secondIconBitmap, final String itemUrl) {
        final SpecialTabAlertDialog alert = new SpecialTabAlertDialog(activity);
        alert.show(secondIconBitmap,
                view -> {
                    TrackingUtil.onEvent(activity, "Click", "\u4e8c\u697c\u56fe\u7247");
                    ContextUtil.openUrl(activity, itemUrl);
                },
                null);
        Window dialogWindow = alert.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setWindowAnimations(R.style.DialogAnimation);
        }
        alert.show();
        TrackingUtil.onEvent(activity, "Show", "\u4e8c\u697c\u56fe\u7247");
    }
}
