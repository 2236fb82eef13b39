/*
 * Shows the outcome of adding a bank card, chosen by the "result" intent extra (default 101), by
 * filling the icon, headline colour, sub-text, button label and hint visibility in updateView. The
 * confirm button opens a new copy of this screen with the next code in the cycle 101, 102, 103,
 * 101. An animated success asset is also loaded for every code other than 102 and 103.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.activity_add_card_result)
public class AddCardResultActivity extends BaseActivity {

    /**
     * result_code:101 成功
     * result_code:102 等待
     * result_code:103 失败
     */

    @InjectView(R.id.iv_icon_add_result)
    ImageView resultIcon;
    @InjectView(R.id.tv_result_desc)
    TextView resultDesc;
    @InjectView(R.id.tv_result_sub_desc)
    TextView resultSubDesc;
    @InjectView(R.id.bt_confirm)
    Button confirmButton;
    @InjectView(R.id.tv_add_result_hint)
    TextView addResultHint;
    /**
     * Holds the code for the outcome shown; it is read from the intent before any view is filled,
     * and the confirm button advances it.
     */
    private int resultCode = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resultCode = getIntent().getIntExtra("result",101);

        updateView();

        // Each tap advances the code and starts a fresh instance, so screens stack rather than
        // this one being redrawn.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddCardResultActivity.this, AddCardResultActivity.class);
                resultCode += 1;
                // Wraps past the last state: 103 becomes 104, which is turned back into 101.
                resultCode = resultCode > 103 ? 101 : resultCode;
                intent.putExtra("result",resultCode);
                startActivity(intent);
            }
        });

        // Runs after updateView, so for codes other than 102 and 103 the static icon set there is
        // replaced by the gif; a code outside 101..103 also gets the gif.
        if (resultCode != 102 && resultCode != 103) {
            Util.loadDrawable(resultIcon,"file:///android_asset/icon_success.gif");
        }

    }

    /**
     * Only 101, 102 and 103 are handled; any other code leaves every view as the layout defines
     * it. Codes 101 and 102 share the same sub-text, and 103 clears it.
     */
    private void updateView() {
        switch (resultCode){
            case 101:
                resultIcon.setImageResource(R.drawable.icon_success);
                resultDesc.setText(R.string.add_card_success);
                resultDesc.setTextColor(getResources().getColor(R.color.green_hint));
                resultSubDesc.setText("我们将赠送您5元红包，稍后可在优惠中查看");
                confirmButton.setText(R.string.complete);
                addResultHint.setVisibility(View.INVISIBLE);
                break;
            case 102:
                resultIcon.setImageResource(R.drawable.icon_wait);
                resultDesc.setText(R.string.add_card_wait);
                resultDesc.setTextColor(getResources().getColor(R.color.a_black));
                resultSubDesc.setText("我们将赠送您5元红包，稍后可在优惠中查看");
                confirmButton.setText(R.string.bt_confirm);
                addResultHint.setVisibility(View.VISIBLE);
                break;
            case 103:
                resultIcon.setImageResource(R.drawable.icon_fail);
                resultDesc.setText(R.string.add_card_fail);
                resultDesc.setTextColor(getResources().getColor(R.color.g_red));
                resultSubDesc.setText("");
                confirmButton.setText(R.string.bt_confirm);
                addResultHint.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
