/*
 * Holds the user on a two-second screen with a circular progress and a seconds countdown, then
 * passes the purchase parameters from the intent to the buy page. Three paths call proceedToBuy.
 * One is onCreate when the product has no credit-info item. Another is the progress view's end
 * callback, and the last is onResume once 2000 ms have passed since initTimer. The last two run
 * only while isOnlyVisible holds, which onStart and onStop maintain through startedCount. Because
 * startActivity is overridden to finish, leaving for the buy page also closes this screen.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BuyParams;
import com.dranevex.zhiwang.bean.DeliveryAddressInfoBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.CircleProgress;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Util;

import java.lang.ref.WeakReference;

@Layout(R.layout.activity_credit_ensure)
public class CreditEnsureActivity extends BaseActivity {

    @InjectView(R.id.circle_progress)
    private CircleProgress progressView;
    @InjectView(R.id.tv_time_left)
    private TextView timeLeftText;
    @InjectView(R.id.tv_time_unit)
    private TextView timeUnitText;
    @InjectView(R.id.view_divider)
    private View dividerView;

    private Product product;
    private long assetId;
    private int planId;
    private DeliveryAddressInfoBean deliveryAddress;
    private boolean firstBuy;

    private KeyValue creditInfo;

    /**
     * Starts at 2 to match the 2000 ms checks; onResume shows the current value. MyHandler takes
     * one off per second.
     */
    private int countdown = 2;
    private MyHandler handler;
    /**
     * Set in initTimer; both the key block and the onResume fallback measure 2000 ms from it.
     */
    private long startTime;
    /**
     * Makes the progress animation and the first tick start on the first onResume only, not on
     * every return to the foreground.
     */
    private boolean progressStarted;
    /**
     * Incremented in onStart and decremented in onStop, so it is 1 while the screen is started and
     * 0 while stopped.
     */
    private int startedCount;

    public static Intent createIntent(Context context,
                                      Product product,
                                      long assetId,
                                      int planId,
                                      DeliveryAddressInfoBean address,
                                      boolean firstBuy) {
        Intent intent = new Intent(context, CreditEnsureActivity.class);
        intent.putExtra("product", product);
        intent.putExtra("asset_id", assetId);
        intent.putExtra("plan_id", planId);
        intent.putExtra("deliver_address_info", address);
        intent.putExtra("is_first_buy", firstBuy);
        return intent;
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        Intent intent = getIntent();
        product = (Product) intent.getSerializableExtra("product");
        assetId = intent.getLongExtra("asset_id", 0);
        planId = intent.getIntExtra("plan_id", 0);
        deliveryAddress = (DeliveryAddressInfoBean) intent.getSerializableExtra("deliver_address_info");
        firstBuy = intent.getBooleanExtra("is_first_buy", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();
        // With no product there is nothing to buy, so the screen closes without setting up the
        // listener or the timer.
        if(product == null){
            finish();
        }else {
            loadCreditInfo();
            // The credit info is looked up on product. Without it the purchase starts at
            // once, before the timer is set.
            if(creditInfo == null){//no credit info, proceed to buy directly
                proceedToBuy();
            }
            progressView.setOnProgressListener(new CircleProgress.OnProgressListener() {
                @Override
                public void onProgressStart() {

                }

                @Override
                public void onProgressEnd() {
                    dividerView.setBackgroundColor(Util.getColorSafe(CreditEnsureActivity.this, R.color.color_98f0f2));
                    if(isOnlyVisible()) proceedToBuy();
                }
            });
            initTimer();
        }
    }

    private void loadCreditInfo(){
        // Looks up the intro item with id credit_info among the product's intro items; the result
        // is null when absent.
        creditInfo = KeyValueUtil.findById(product.product_intro_items, "credit_info");
    }

    private void proceedToBuy(){
        BuyParams params = new BuyParams();
        params.product = product;
        params.productId = product.product_id;
        params.assetId = assetId;
        params.zqbPlanId = planId;
        params.addressInfoBean = deliveryAddress;
        goToBuyPage(params, firstBuy);
    }

    private void initTimer(){
        handler = new MyHandler(this);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startedCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        timeLeftText.setText(String.valueOf(countdown));
        timeUnitText.setText("sec");
        if(!progressStarted) {
            progressView.setProgress(100);
            progressStarted = true;
            handler.sendEmptyMessageDelayed(1, 1000);
        }
        // Handles a return after the progress ended while this screen was stopped. In that case
        // onProgressEnd skipped proceedToBuy, so the time elapsed since startTime decides instead.
        if(isOnlyVisible() && System.currentTimeMillis() - startTime >= 2000){
            proceedToBuy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        startedCount--;
    }

    @Override
    public void startActivity(Intent i) {
        super.startActivity(i);
        // Any activity launched through this method also closes this screen, so it is not left on
        // the back stack.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows every key, including back, for the first 2000 ms.
        if(System.currentTimeMillis() - startTime <= 2000){
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Static, with a weak reference, so pending tick messages do not keep the activity alive; a
     * tick arriving after collection does nothing.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CreditEnsureActivity> activityRef;

        public MyHandler(CreditEnsureActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {
                    CreditEnsureActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.countdown--;
                        activity.timeLeftText.setText(String.valueOf(activity.countdown));
                        // Reschedules only while time remains. Starting from 2, the ticks at one
                        // and two seconds show 1 and then 0, and the second tick ends the chain.
                        if (activity.countdown > 0) {
                            activity.handler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    break;
                }
            }

        }

    }

    private boolean isOnlyVisible(){
        // True only between onStart and onStop, so the two guarded paths do not fire while the
        // screen is stopped.
        return startedCount == 1;
    }

}
