/*
 * Shows the SDK agreement text. onCreate sets an AgreementWebView as the content, loads a fixed
 * agreement HTML page into its WebView, and finishes the activity when the view with id 538251297
 * is clicked.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dranevex.paysdk.ui.AgreementWebView;

public final class AgreementProxy extends BasePage implements View.OnClickListener {

  private WebView webView;

  public AgreementProxy() {
  }

  @Override
  public final void onActivityResult(int resultCode, Intent intent) {
  }

  @Override
  public final void onCreate() {
    setContentView(new AgreementWebView(activity));

    findViewById(538251297).setOnClickListener(this);

    webView = (WebView) findViewById(538251350);
    webView.loadUrl("https://portal.example/portal/pub/html/sdkAgreement.html");
  }

  @Override
  public final void onResume() {
  }

  @Override
  public final void onDestroy() {
  }

  @Override
  public final void onClick(View view) {
    // Only that one view id is handled. Clicks from any other view do nothing.
    switch (view.getId()) {
      case 538251297:
        finishActivity();
        break;
    }
  }
}
