package com.dranevex.zhiwang.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ShareContent;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.fragment.WebFragment;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.CookieUtil;
import com.dranevex.zhiwang.util.GsonUtil;

/**
 * A screen that hosts a WebFragment: it puts the subclass's fragment into its container, carries
 * the app session into the page's cookies, and turns what the page asks for (title, right button,
 * share content) into the toolbar.
 */
public abstract class BaseWebActivity extends BaseShareActivity implements WebFragment.OnWebListener {

    private static final int MENU_SHARE = 1;
    private static final int MENU_RIGHT_BUTTON = 2;
    private static final int MENU_CUSTOMER_SERVICE = 3;
    private static final int MENU_CLOSE = 4;

    /** Where the url came from (the where_url_come_from extra); -1 when not given. */
    protected int urlSource = -1;
    private KeyValue customerService;
    private KeyValue trusteeshipCloseIcon;
    private KeyValue rightButtonItem;
    private ShareContent pageShareContent;

    protected abstract WebFragment getWebFragment();

    protected abstract int getWebContainerId();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses create their fragment in onCreate; it is added once, here.
        if (savedInstanceState == null && getWebFragment() != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(getWebContainerId(), getWebFragment())
                    .commit();
        }
    }

    public void setWhereUrlComeFrom(int where) {
        this.urlSource = where;
    }

    public void setUrlSource(int where) {
        setWhereUrlComeFrom(where);
    }

    /** The url to load: the app session is written into the web cookies for it first. */
    public String processUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            CookieUtil.syncCookies(url);
        }
        return url;
    }

    public String resolveUrl(String url) {
        return processUrl(url);
    }

    public void setCustomerService(KeyValue customerService) {
        this.customerService = customerService;
        invalidateOptionsMenu();
    }

    public void setTrusteeshipCloseIcon(KeyValue closeIcon) {
        this.trusteeshipCloseIcon = closeIcon;
        invalidateOptionsMenu();
    }

    /** Called for the fragment's WebView before its page loads; subclasses add their own set-up. */
    public void initWebView(WebView webView) {
    }

    @Override
    public void onWebViewReady(WebView webView) {
        initWebView(webView);
    }

    @Override
    public void onRightButtonItem(KeyValue keyValue) {
        rightButtonItem = keyValue;
        invalidateOptionsMenu();
    }

    @Override
    public void onTitleChanged(String newTitle) {
        if (TextUtils.isEmpty(getIntent().getStringExtra("activity_title"))) {
            setTitle(newTitle);
        }
    }

    /** The page's zhiwangShare() result: the page can then be shared from the toolbar. */
    @Override
    public void onJsCallback(String content) {
        pageShareContent = GsonUtil.fromJson(content, ShareContent.class);
        invalidateOptionsMenu();
    }

    @Override
    public void onPageLoaded() {
    }

    @Override
    public void onPageStarted() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (rightButtonItem != null && !TextUtils.isEmpty(rightButtonItem.key)) {
            menu.add(0, MENU_RIGHT_BUTTON, 0, rightButtonItem.key).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (pageShareContent != null) {
            menu.add(0, MENU_SHARE, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (customerService != null && !TextUtils.isEmpty(customerService.key)) {
            menu.add(0, MENU_CUSTOMER_SERVICE, 0, customerService.key).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (trusteeshipCloseIcon != null) {
            menu.add(0, MENU_CLOSE, 0, TextUtils.isEmpty(trusteeshipCloseIcon.key) ? getString(R.string.string_close) : trusteeshipCloseIcon.key)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RIGHT_BUTTON:
                ContextUtil.openUrl(this, rightButtonItem.value);
                return true;
            case MENU_SHARE:
                ShareDialog dialog = new ShareDialog(this);
                dialog.setOnShareListener((d, type) -> {
                    d.dismiss();
                    shareContent(type, pageShareContent);
                });
                dialog.show();
                return true;
            case MENU_CUSTOMER_SERVICE:
                ContextUtil.openUrl(this, customerService.value);
                return true;
            case MENU_CLOSE:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
