package com.dranevex.zhiwang.activity;

import android.content.Context;
import android.content.Intent;

import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;

/**
 * Shows a contract page. Agreeing on the page (callback "web_agree_protocol") closes it with
 * RESULT_OK, which the liquidate and appointment screens take as the box being ticked.
 */
@Layout(value = R.layout.activity_web)
public class P2pProtocolActivity extends WebActivity {

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, P2pProtocolActivity.class);
        intent.putExtra("url", url);
        return intent;
    }
}
