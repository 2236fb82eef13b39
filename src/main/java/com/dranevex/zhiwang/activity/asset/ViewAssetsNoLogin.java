/*
 * Inflates the logged-out assets layout into itself, sized to fill its parent, and opens the login
 * screen when its login button is tapped. The constructing context is kept and used to start that
 * screen.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;

/**
 * 未登录的资产页面
 */
public class ViewAssetsNoLogin extends LinearLayout implements View.OnClickListener {

    private Button loginButton;
    /**
     * Kept from the constructor so the click handler can start the login intent.
     */
    private Context context;

    public ViewAssetsNoLogin(Context context) {
        this(context, null);
    }



    public ViewAssetsNoLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching the inflated layout to this view (true) is what lets findViewById on the next
        // lines locate btn_login.
        inflater.inflate(R.layout.view_assets_nologin, this, true);

        this.context = context;
        loginButton = (Button)findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

    }

    private void openPhoneInput(){
        Intent intent = BaseActivity.createLoginIntent(context);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                openPhoneInput();
                break;
        }
    }
}
