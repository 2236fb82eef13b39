/*
 * Confirmation page shown after a card is unbound, with a server-supplied tip, an animated success
 * icon and a button that closes the page. Callers build its intent through newIntent, which stores
 * the tip under the same "tips" key that setupViews reads.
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

@Layout(R.layout.activity_unbind_bank_card_success)
public class UnbindBankCardSuccessActivity extends BaseActivity {

    @InjectView(R.id.tip)
    TextView tipText;

    @InjectView(R.id.finish)
    Button finishButton;

    @InjectView(R.id.iv_unbind_success)
    private ImageView successIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        String string = getIntent().getStringExtra("tips");
        tipText.setText(string);

        // Finishing only closes this page, because the unbind form has already finished itself.
        finishButton.setOnClickListener(v -> finish());

        Util.loadGif(successIcon,"file:///android_asset/icon_success.gif"); // load gif
    }

    /**
     * Builds the intent under the same "tips" key that setupViews reads, so the two must change
     * together.
     */
    public static Intent newIntent(Context context, String tips) {
        Intent intent = new Intent(context, UnbindBankCardSuccessActivity.class);
        intent.putExtra("tips", tips);
        return intent;
    }
}
