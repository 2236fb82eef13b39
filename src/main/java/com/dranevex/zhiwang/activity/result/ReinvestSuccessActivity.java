/*
 * Shows the result of creating or upgrading a reinvestment plan from a Reinvest object and a flag
 * packed by createIntent. The flag chooses the heading, window title and getPageTitle text
 * together, so the three agree; when the flag is absent it defaults to false and the upgrade texts
 * are used. The product line and up to two step rows come from the Reinvest fields, and the
 * success icon is loaded as a GIF.
 */
package com.dranevex.zhiwang.activity.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Reinvest;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.activity_reinvest_success)
public class ReinvestSuccessActivity extends BaseResultActivity {

    @InjectView(R.id.iv_icon)
    private ImageView iconView;
    @InjectView(R.id.tv_reinvest_success_1)
    TextView step1Key;
    @InjectView(R.id.tv_reinvest_success_2)
    TextView step1Value;
    @InjectView(R.id.tv_reinvest_success_3)
    TextView step2Key;
    @InjectView(R.id.tv_reinvest_success_4)
    TextView step2Value;

    private Reinvest reinvest;
    private boolean createSuccess;

    /**
     * The extra keys written here must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, Reinvest reinvest, boolean flagCreateSuccess){
        Intent intent = new Intent(context, ReinvestSuccessActivity.class);
        intent.putExtra("cont_invest", reinvest);
        intent.putExtra("flag_state_create_success", flagCreateSuccess);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reinvest = (Reinvest) getIntent().getSerializableExtra("cont_invest");
        createSuccess = getIntent().getBooleanExtra("flag_state_create_success", false);
        updateView();

        Util.loadGif(iconView, "file:///android_asset/icon_success.gif");
    }

    /**
     * A null reinvest leaves the heading, title, product line and steps at their layout defaults.
     */
    private void updateView(){
        if (null == reinvest){
            return;
        }

        if (createSuccess){
            ((TextView)findViewById(R.id.tv_buy_success)).setText(R.string.reinvest_result_congratulation);
            setTitle(R.string.reinvest_success);
        }else{
            ((TextView)findViewById(R.id.tv_buy_success)).setText(R.string.upgrade_reinvest_success);
            setTitle(R.string.upgrade_reinvest_success);
        }

        // The product line is the plan name, then "¥" plus DecimalUtil.formatCents(amount) in
        // g_red, then 元.
        SpanStringBuilder builder = new SpanStringBuilder();
        builder.append(reinvest.name)
                .appendColor("¥" + DecimalUtil.formatCents(reinvest.amount), Util.getColorSafe(this, R.color.g_red))
                .append("元");
        ((TextView)findViewById(R.id.tv_product_info)).setText(builder.getBuilder());

        // The payback hint is hidden in every case handled here.
        findViewById(R.id.tv_payback_hint).setVisibility(View.GONE);

        // A null array hides the whole steps block; otherwise only the first two entries are bound
        // and any further entries are ignored.
        if (null == reinvest.steps){
            findViewById(R.id.rl_steps).setVisibility(View.GONE);
        }else{
            if (reinvest.steps.length > 0){
                step1Key.setText(reinvest.steps[0].key);
                step1Value.setText(reinvest.steps[0].value);
            }

            if (reinvest.steps.length > 1){
                step2Key.setText(reinvest.steps[1].key);
                step2Value.setText(reinvest.steps[1].value);
            }

        }
    }

    /**
     * Sends the user to the asset tab; the View parameter is not used.
     */
    public void onCompleteClick(View view){
        goToAssetTab();
    }

    @Override
    public String getPageTitle() {
        if (createSuccess){
            return getString(R.string.reinvest_success);
        }else{
            return getString(R.string.upgrade_reinvest_success);
        }
    }
}
