/*
 * Hosts every SDK screen in one Activity: onCreate reads the "activity_proxy" string extra, picks
 * the matching BasePage subclass, attaches this activity to it, and then forwards onCreate,
 * onResume, onActivityResult and onDestroy to that page. Screens open one another by starting this
 * same activity with a different extra, as PayResultCallback does with "pay_result".
 */
package com.dranevex.paysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dranevex.paysdk.addcard.AddBankCardProxy;
import com.dranevex.paysdk.addcard.AgreementProxy;
import com.dranevex.paysdk.addcard.BankListProxy;
import com.dranevex.paysdk.addcard.BasePage;
import com.dranevex.paysdk.addcard.MainPayProxy;
import com.dranevex.paysdk.addcard.PayResultProxy;
import com.dranevex.paysdk.addcard.TestCardListProxy;
import com.dranevex.paysdk.util.DebugLog;

/**
 * 支付中心 activity
 */
public class EasePayActivity extends Activity{
    /**
     * Set once in onCreate. The other lifecycle forwards expect it to be assigned already.
     */
    private BasePage page;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the result code and data reach the page. The request code is dropped, so a page
        // cannot tell apart several launches it made.
        page.onActivityResult(resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        DebugLog.logError("返回键");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String s = getIntent().getStringExtra("activity_proxy");
        if(s.equals("add_bank_card")){
            page = new AddBankCardProxy();
        }else if(s.equals("pay_result")) {
            page = new PayResultProxy();
        }else if(s.equals("main_pay")){
            page = new MainPayProxy();
        }else if(s.equals("bank_list")){
            page = new BankListProxy();
        }else if(s.equals("web_view")){
            page = new AgreementProxy();
        }else if(s.equals("test_card_list")){
            page = new TestCardListProxy();
        }else{
            page = new MainPayProxy();
        }
        // attach runs before onCreate so the page already has its activity when it builds its
        // views.
        page.attach(this);
        page.onCreate();
    }

    @Override
    protected void onDestroy() {
        // The page is torn down before the activity's own onDestroy runs.
        page.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Passing 0 for both animations turns off the transition, so moving between pages hosted
        // here shows no slide or fade.
        overridePendingTransition(0, 0);
    }

}
