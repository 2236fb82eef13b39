/*
 * Result screen shown after an appointment is cancelled. newIntent stores an optional title, and
 * onCreate applies it only when non-empty, otherwise the screen keeps its default title. The
 * injected views get a fixed success message and a GIF loaded from the app assets, and the button
 * sends the user to the asset tab.
 */
package com.dranevex.zhiwang.fragment.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.BaseResultActivity;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.activity_cancel_appointment_result)
public class CancelAppointmentResultActivity extends BaseResultActivity {
    @InjectView(R.id.iv_icon)
    private ImageView iconView;

    @InjectView(R.id.tv_result)
    private TextView resultView;

    @InjectView(R.id.btn_show_assets)
    private Button showAssetsButton;

    /**
     * title may be null or empty; onCreate then skips setTitle.
     */
    public static Intent newIntent(Context context, String title) {
        Intent intent = new Intent(context, CancelAppointmentResultActivity.class);
        intent.putExtra("activity_title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("activity_title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // The message is fixed and does not depend on the intent.
        resultView.setText("您的预约已终止");
        // goToAssetTab is inherited from BaseActivity; the click listener guards against repeated taps.
        showAssetsButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                goToAssetTab();
            }
        });

        // The success icon is an animated GIF loaded by path from the APK's assets folder through
        // Util.loadImage.
        Util.loadImage(iconView, "file:///android_asset/icon_success.gif");
    }
}
