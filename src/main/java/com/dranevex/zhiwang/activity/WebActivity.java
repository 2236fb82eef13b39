/*
 * Hosts a web page. onCreate reads the title, an optional warning banner, the source marker and
 * the URL from the launching Intent, passes the URL through processUrl, and builds a WebFragment
 * for it, which getWebFragment and getWebContainerId supply to BaseWebActivity. The
 * customer-service and close-icon extras are read again on every new Intent, while the title and
 * URL are set only at creation.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.fragment.WebFragment;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

@Layout(value = R.layout.activity_web)
public class WebActivity extends BaseWebActivity {

    @InjectView(value = R.id.rl_warn)
    private View warnView;

    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarWithIcon(R.drawable.icon_back_black);
        Intent extra = getIntent();
        String title = extra.getStringExtra("activity_title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // showWarn runs before webFragment is assigned; its click handler reads the field only
        // when tapped, and by then onCreate has finished.
        showWarn(extra.getStringExtra("warn"));
        // An absent where_url_come_from extra is passed on as -1.
        int where = extra.getIntExtra("where_url_come_from",
                -1);
        this.setWhereUrlComeFrom(where);
        String url = extra.getStringExtra("url");
        url = processUrl(url);
        handleIntentExtras(extra);
        webFragment = WebFragment.newInstance(url);
    }

    @Override
    protected WebFragment getWebFragment() {
        return webFragment;
    }

    public class MenuType {
    }

    /**
     * The warn extra is JSON for a KeyValue, where key is the banner text and extra is an optional
     * URL; an empty string, a null parse result or an empty key hides the banner.
     */
    private void showWarn(String warnJson){
        if(TextUtils.isEmpty(warnJson)){
            warnView.setVisibility(View.GONE);
            return;
        }

        KeyValue desc = GsonUtil.fromJson(warnJson, KeyValue.class);
        if(desc == null || TextUtils.isEmpty(desc.key)){
            warnView.setVisibility(View.GONE);
            return;
        }
        warnView.setVisibility(View.VISIBLE);
        ((TextView)warnView.findViewById(R.id.tv_notification_text)).setText(desc.key);
        ImageView forwardBtn = (ImageView)warnView.findViewById(R.id.img_notification_forward);
        // Without a URL the banner shows but cannot be tapped and the forward arrow is hidden;
        // with a URL, a tap is tracked and loads that URL in the existing fragment.
        if(TextUtils.isEmpty(desc.extra)){
            warnView.setOnClickListener(null);
            forwardBtn.setVisibility(View.GONE);
        }else{
            forwardBtn.setVisibility(View.VISIBLE);
            warnView.setOnClickListener(v -> {
                TrackingUtil.trackClick(WebActivity.this, desc.extra);
                webFragment.loadUrl(desc.extra);
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentExtras(intent);
    }

    private void handleIntentExtras(Intent extra) {
        // Either extra may be absent, and then null is passed to the setter.
        KeyValue customerService = (KeyValue) extra.getSerializableExtra("customer_service");
        KeyValue trusteeshipCloseIcon = (KeyValue) extra.getSerializableExtra("trusteeship_url_close_icon");
        this.setCustomerService(customerService);
        this.setTrusteeshipCloseIcon(trusteeshipCloseIcon);
    }

    @Override
    protected int getWebContainerId() {
        return R.id.web_container;
    }

    public static class CallbackKeys {

    }
}
