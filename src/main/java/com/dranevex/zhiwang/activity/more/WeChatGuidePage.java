/*
 * Shows a static WeChat guide layout with one action-bar item. The item is retitled to the
 * open-WeChat string and made visible. Tapping it launches the WeChat app through the WXUtil API
 * and records a tracking event named after the item's title.
 */
package com.dranevex.zhiwang.activity.more;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.WXUtil;

public class WeChatGuidePage extends BaseShareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_guide);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_one_item, menu);
        menu.getItem(0).setTitle(getString(R.string.open_wechat));
        menu.getItem(0).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_item_one) {
            WXUtil.createWXAPI(this).openWXApp();
            TrackingUtil.onEvent(this, "Button", "Click", item.getTitle().toString());
        }
        // Every item, including the handled one, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
