/*
 * Final screen of the reserved phone change. It shows the message passed under "tips", plays a
 * bundled success GIF and closes when the finish button is tapped. It returns nothing, because the
 * form that starts it finishes right after launching it.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.Util;

/**
 * 修改预留成功
 */
@Layout(R.layout.activity_modify_reserved_phone_success)
public class ModifyReservedPhoneSuccessActivity extends BaseActivity {

    @InjectView(R.id.tip_modify_successfully)
    TextView tipText;

    @InjectView(R.id.iv_modify_success)
    private ImageView successImage;


    @InjectView(R.id.finish)
    Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        // A missing extra yields null, which the TextView shows as empty text.
        String msg = getIntent().getStringExtra("tips");
        tipText.setText(msg);
        finishButton.setOnClickListener(v -> finish());

        Util.loadGif(successImage, "file:///android_asset/icon_success.gif");
    }

    /**
     * The message travels under the "tips" key, which setupViews reads back. The form
     * passes the server's "tip" field here.
     */
    public static Intent newIntent(Context context, String msg) {

        Intent intent = new Intent(context, ModifyReservedPhoneSuccessActivity.class);
        intent.putExtra("tips", msg);
        return intent;
    }
}
